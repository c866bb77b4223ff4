/*
 * Holds one patient ID with its assigning authority, built from an HL7 CX string, from a PIX entry
 * or from explicit values. It is rendered back as an XDS patient ID, a source patient ID, an EHR
 * client DTO or short text. When no universal ID is known, the namespace is stored as domainId, so
 * consumers can read domainId alone. toShortString and PixQID.getDomain drop a domain equal to the
 * namespace, and the XDS-form outputs write a missing domain type as ISO.
 */
package com.lanbelor.adapter.util;

import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;

import java.io.Serializable;

/**
 * A patient ID with its assigning authority as in an HL7 CX value
 * <code>patId^^^nameSpace&amp;domainId&amp;domainType^patIdType</code>: the domain is the
 * universal ID (an OID), the namespace its short name, the domain type the universal ID type
 * (ISO) and the patient ID type e.g. PI or NI.
 */
public class Hl7PatId implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String patId;
	private String domainId;
	private String domainType;
	private String nameSpace;
	/**
	 * Set only by the constructor: the PID-3 repetition for PIX answers and 0 elsewhere.
	 * feedLocalToPix prefers the lowest value.
	 */
	private int idIndex;
	private String patIdType;

	public Hl7PatId()
	{
	}

	/**
	 * @param idIndex the position of the ID in the list it was read from (e.g. the PID-3
	 *            repetition)
	 */
	public Hl7PatId(String patId, String domainId, String domainType, String nameSpace, int idIndex, String patIdType)
	{
		this.patId = patId;
		this.domainId = domainId;
		this.domainType = domainType;
		this.nameSpace = nameSpace;
		this.idIndex = idIndex;
		this.patIdType = patIdType;
	}

	/**
	 * @param xdsPatId a CX value, e.g. "4711^^^&amp;1.2.3&amp;ISO" or "4711^^^HOSP&amp;1.2.3&amp;ISO^PI"
	 * @return the ID; without universal ID the namespace is the domain
	 * @throws Exception for a value without ID or assigning authority
	 */
	public static Hl7PatId createHl7PatIdFromXdsPatID(String xdsPatId) throws Exception
	{
		if (xdsPatId == null)
			throw new Exception("Hl7PatId: XDS patient ID is null");
		// Splitting with limit -1 keeps empty components, so 4711^^^&1.2.3&ISO gives 4711, empty,
		// empty and &1.2.3&ISO. The authority splits into namespace empty (then null), domain
		// 1.2.3 and type ISO. 4711^^^HOSP gets HOSP as both namespace and domain.
		String[] c = xdsPatId.trim().split("\\^", -1);
		// split always returns at least one element, so c[0] can be read first. An empty ID, fewer
		// than four components or an empty authority throws.
		if (c[0].length() == 0 || c.length < 4 || c[3].length() == 0)
			throw new Exception("Hl7PatId: not a patient ID with assigning authority (id^^^ns&domain&type): '" + xdsPatId + "'");
		String[] a = c[3].split("&", -1);
		String ns = a[0].length() == 0 ? null : a[0];
		String dom = a.length > 1 && a[1].length() > 0 ? a[1] : ns;
		String type = a.length > 2 && a[2].length() > 0 ? a[2] : null;
		String idType = c.length > 4 && c[4].length() > 0 ? c[4] : null;
		return new Hl7PatId(c[0], dom, type, ns, 0, idType);
	}

	/** @return the ID of a PIX entry (namespace, universal ID and type of its identity domain) */
	public static Hl7PatId createHl7PatIdFromPix(PixDto pix)
	{
		IdentityDomainDto d = pix.getIdentityDom();
		String ns = d == null ? null : d.getAuthNamespaceID();
		String uid = d == null ? null : d.getAuthUniversalID();
		// The universal ID falls back to the namespace. A PIX entry without an identity domain
		// gives null namespace, domain and type.
		return new Hl7PatId(pix.getPatientID(), uid == null || uid.length() == 0 ? ns : uid, d == null ? null : d.getAuthUniversalIDType(), ns, 0,
				pix.getPatientIDType());
	}

	/**
	 * @param what names the value in the exception text
	 * @throws Exception unless the value is an XDS patient ID: id^^^&amp;OID&amp;ISO
	 */
	public static void validateXdsPID(String xdsPatId, String what) throws Exception
	{
		Hl7PatId p = createHl7PatIdFromXdsPatID(xdsPatId);
		// The domain must be a dotted numeric OID starting with 0, 1 or 2 with no leading zeros.
		// 1.2.3 passes, while 1.02, 3.1 or a bare 1 fail. A namespace-only ID fails here too,
		// since its domain is the namespace.
		if (p.getDomainId() == null || !p.getDomainId().matches("[0-2](\\.(0|[1-9][0-9]*))+"))
			throw new Exception("Hl7PatId: " + what + " '" + xdsPatId + "' has no OID as assigning authority");
		if (!"ISO".equals(p.getDomainType()))
			throw new Exception("Hl7PatId: " + what + " '" + xdsPatId + "' has no universal ID type ISO");
	}

	/** @return the XDS patient ID: patId^^^&amp;domainId&amp;ISO */
	public String createXdsPatId()
	{
		return patId + "^^^&" + domainId + "&" + (domainType == null ? "ISO" : domainType);
	}

	/** @return the source patient ID with namespace: patId^^^nameSpace&amp;domainId&amp;ISO */
	public String createXdsSourcePatId()
	{
		return createXdsSourcePatId(true);
	}

	/**
	 * @param withNameSpace false gives the same value as createXdsPatId
	 */
	public String createXdsSourcePatId(boolean withNameSpace)
	{
		// Example: patId 4711, namespace HOSP, domain 1.2.3 and type null give
		// 4711^^^HOSP&1.2.3&ISO; with withNameSpace false the result is 4711^^^&1.2.3&ISO.
		return patId + "^^^" + (withNameSpace && nameSpace != null ? nameSpace : "") + "&" + domainId + "&" + (domainType == null ? "ISO" : domainType);
	}

	/** @return the ID as client data object of the EHR (ID, ID type and its domain), without flags */
	public EhrPIDClientDto createPix()
	{
		EhrPIDClientDto pid = new EhrPIDClientDto();
		pid.setPatientID(patId);
		pid.setPatientIDType(patIdType);
		EhrDomainClientDto dom = new EhrDomainClientDto();
		dom.setAuthUniversalID(domainId);
		dom.setAuthUniversalIDType(domainType == null ? "ISO" : domainType);
		dom.setNamespaceID(nameSpace);
		pid.setDomain(dom);
		return pid;
	}

	/** @return the XDS form if the domain is known, else the plain ID */
	public String createBestPatId()
	{
		// createXdsPatId would write a null domain as text, so a missing domain falls back to the
		// bare ID.
		return domainId == null ? patId : createXdsPatId();
	}

	public String toShortString()
	{
		// The domain is left out when it only repeats the namespace, so a namespace-only ID prints
		// as 4711^^^HOSP&&. Unlike the XDS forms, a missing type stays empty here.
		String uid = domainId == null || domainId.equals(nameSpace) ? "" : domainId;
		return patId + "^^^" + (nameSpace == null ? "" : nameSpace) + "&" + uid + "&" + (domainType == null ? "" : domainType)
				+ (patIdType == null ? "" : "^" + patIdType);
	}

	public String toString()
	{
		return "Hl7PatId[" + toShortString() + ", idx " + idIndex + "]";
	}

	public String getPatId()
	{
		return patId;
	}

	public void setPatId(String patId)
	{
		this.patId = patId;
	}

	public String getDomainId()
	{
		return domainId;
	}

	public void setDomainId(String domainId)
	{
		this.domainId = domainId;
	}

	public String getDomainType()
	{
		return domainType;
	}

	public void setDomainType(String domainType)
	{
		this.domainType = domainType;
	}

	public String getNameSpace()
	{
		return nameSpace;
	}

	public void setNameSpace(String nameSpace)
	{
		this.nameSpace = nameSpace;
	}

	public int getIdIndex()
	{
		return idIndex;
	}

	public String getPatIdType()
	{
		return patIdType;
	}

	public void setPatIdType(String patIdType)
	{
		this.patIdType = patIdType;
	}
}
