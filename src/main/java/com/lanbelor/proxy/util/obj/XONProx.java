/*
 * Splits an HL7 v2 XON value at "^" once, in the constructor. It keeps the name, XON.3, the
 * universal ID of XON.6 and XON.10, each trimmed and null when empty. getXDSCompleteOrgID then
 * joins the assigning authority and the identifier into one ID, falling back to the raw value.
 */
package com.lanbelor.proxy.util.obj;

/**
 * An HL7 v2 XON value (extended composite name and identification number for organizations) as
 * XDS uses it for authorInstitution and intendedRecipient, for example
 * "Some Hospital^^^^^&amp;1.2.3.4&amp;ISO^^^^45" or "Some Hospital^^^^^^^^^1.2.3.9.1789.45".
 * Components: XON.1 organization name, XON.3 ID number (older form), XON.6 assigning authority
 * (subcomponents namespace&amp;universal ID&amp;universal ID type), XON.10 organization identifier.
 */
public class XONProx {

	private final String xon;
	private final String organizationName;
	private final String idNumber;
	private final String assigningAuthority;
	private final String organizationIdentifier;

	public XONProx(String xon) {
		this.xon = xon;
		// The -1 limit keeps empty trailing components; a null value is split as "", so every
		// component reads as null.
		String[] c = (xon == null ? "" : xon).split("\\^", -1);
		this.organizationName = comp(c, 0);
		this.idNumber = comp(c, 2);
		String aa = comp(c, 5);
		String aaUid = null;
		if (aa != null) {
			String[] s = aa.split("&", -1);
			aaUid = s.length > 1 && s[1].trim().length() > 0 ? s[1].trim() : null;
		}
		this.assigningAuthority = aaUid;
		this.organizationIdentifier = comp(c, 9);
	}

	private static String comp(String[] c, int i) {
		if (c.length <= i) return null;
		String v = c[i].trim();
		return v.length() == 0 ? null : v;
	}

	/** @return XON.1, null when empty */
	public String getOrganizationName() {
		return organizationName;
	}

	/** @return XON.10, else the older XON.3; null when both are empty */
	public String getOrganizationIdentifier() {
		return organizationIdentifier != null ? organizationIdentifier : idNumber;
	}

	/** @return the universal ID of XON.6, null when empty */
	public String getAssigningAuthority() {
		return assigningAuthority;
	}

	/**
	 * The organization ID in its complete XDS form: the organization identifier, qualified with
	 * the assigning authority OID when XON.6 gives one ("&lt;authority&gt;.&lt;identifier&gt;").
	 * Without any identifier the whole XON value is returned.
	 */
	public String getXDSCompleteOrgID() {
		String id = getOrganizationIdentifier();
		if (id == null) return xon;
		if (assigningAuthority == null || id.startsWith(assigningAuthority + ".")) return id;
		return assigningAuthority + "." + id;
	}

	@Override
	public String toString() {
		return xon;
	}
}
