/*
 * Adds unprefixed counterparts of the CdaBaseContent helpers, plus builders for composite CDA
 * parts, all appending through XmlCreator below a given parent. The composite builders nest.
 * createAuthor and createInformant append their wrapper and then call createAssignedEntity, which
 * writes id, address, telecom, person and organization, the last through createOrganization and
 * createAddr, both ending in _addr. Child elements appear in the order of the calls, so reordering
 * calls inside a builder changes the element order the CDA schema checks. Required parts such as
 * id, time and telecom fall back to a nullFlavor element, and multi-valued user and organization
 * attributes are cut to their first entry by first.
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.Address;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the parts of a CDA document (header, bodies): helpers that write CDA elements below an
 * element of the document. The elements are created without namespace prefix; the document's
 * root element declares the CDA namespace as default namespace (see ClinicalDocument). Values that
 * are not set are left out; where the schema requires an element, a null flavor stands for the
 * missing value.
 */
public abstract class CdaBaseSection extends CdaBaseContent
{
	/**
	 * Sets the attribute if there is a value.
	 */
	protected void addAttribute(Element elem, String strName, String strValue)
	{
		// Skips a null element as well as an empty value, so it can follow helpers that return
		// null without a check.
		if (elem != null && hasText(strValue))
			XmlCreator.addAttribute(elem, strName, strValue);
	}

	protected Element appendElement(Element elemParent, String strName)
	{
		return XmlCreator.appendElement(elemParent, strName);
	}

	/**
	 * Appends an element with the text (an empty element without text).
	 */
	protected Element appendElement(Element elemParent, String strName, String strContent)
	{
		return XmlCreator.appendElement(elemParent, strName, strContent);
	}

	/**
	 * Appends an element with the attribute (without it if there is no value).
	 */
	protected Element appendElement(Element elemParent, String strName, String strAttribute, String strValue)
	{
		// The element is always appended and only its attribute depends on the value, unlike
		// appendElementOnlyWithAttribute, which then writes nothing.
		Element e = XmlCreator.appendElement(elemParent, strName);
		addAttribute(e, strAttribute, strValue);
		return e;
	}

	/**
	 * @return the element with the attribute, null (nothing written) if there is no value
	 */
	protected Element appendElementOnlyWithAttribute(Element elemParent, String strName, String strAttribute, String strValue)
	{
		return hasText(strValue) ? appendElement(elemParent, strName, strAttribute, strValue) : null;
	}

	/**
	 * @return the element with the text, null (nothing written) if there is no text
	 */
	protected Element appendElementOnlyWithContent(Element elemParent, String strName, String strContent)
	{
		return hasText(strContent) ? XmlCreator.appendElement(elemParent, strName, strContent) : null;
	}

	/**
	 * Appends an element with the attribute, or with the null flavor when there is no value.
	 */
	protected Element appendRequiredElement(Element elemParent, String strName, String strAttribute, String strValue, EnumNullFlavor enumNullFlavor)
	{
		// Unlike appendRequiredElementNS, the fallback goes through setNullFlavor, so with a null
		// flavor of null the bare element is still appended, without attribute.
		if (hasText(strValue))
			return appendElement(elemParent, strName, strAttribute, strValue);
		return setNullFlavor(XmlCreator.appendElement(elemParent, strName), enumNullFlavor);
	}

	/**
	 * Returns the element it got, changed only when a flavor is given, so calls can be chained on
	 * a freshly appended element.
	 */
	protected Element setNullFlavor(Element elem, EnumNullFlavor enumNullFlavor)
	{
		if (enumNullFlavor != null)
			XmlCreator.addAttribute(elem, "nullFlavor", enumNullFlavor.toString());
		return elem;
	}

	/**
	 * Appends a coded element; for none (or one without code) an element with the null flavor, or
	 * nothing without a null flavor.
	 */
	protected Element createConceptDescriptor(Element elemParent, String strName, ConceptDescriptor objCode, EnumNullFlavor enumNullFlavor)
	{
		// Same rule as createConceptDescriptorNS without namespace, with the null-flavor element
		// built through setNullFlavor.
		if (objCode != null && objCode.hasValue())
		{
			Element e = XmlCreator.appendElement(elemParent, strName);
			fillConceptDescriptor(e, objCode);
			return e;
		}
		if (enumNullFlavor == null)
			return null;
		return setNullFlavor(XmlCreator.appendElement(elemParent, strName), enumNullFlavor);
	}

	protected Element createConceptDescriptor(Element elemParent, String strName, ConceptDescriptor objCode)
	{
		return createConceptDescriptor(elemParent, strName, objCode, null);
	}

	/**
	 * Appends a coded element for a code of a value set (display name and code system from the
	 * value set of the language).
	 *
	 * @throws Exception the code is not in the value set
	 */
	protected Element createConceptDescriptor(Element elemParent, String strName, CodeSystemDef objCodeSystem, SchemeSet.SchemeSets objSchemeSet,
			String strLanguageCode, String strCode, EnumNullFlavor enumNullFlavor) throws Exception
	{
		// The value set is looked up only when the code has text. An empty code goes straight to
		// the null-flavor branch, and a failed lookup throws before anything is appended.
		ConceptDescriptor cd = hasText(strCode) ? CdaUtilities.createConceptDescriptor(objCodeSystem, objSchemeSet, strLanguageCode, strCode) : null;
		return createConceptDescriptor(elemParent, strName, cd, enumNullFlavor);
	}

	protected Element createConceptDescriptor(Element elemParent, String strName, CodeSystemDef objCodeSystem, SchemeSet.SchemeSets objSchemeSet,
			String strLanguageCode, String strCode) throws Exception
	{
		return createConceptDescriptor(elemParent, strName, objCodeSystem, objSchemeSet, strLanguageCode, strCode, null);
	}

	/**
	 * Appends an identifier element; for none (or one without root) an element with the null
	 * flavor, or nothing without a null flavor.
	 */
	protected Element createIdentifier(Element elemParent, String strName, Identifier objId, EnumNullFlavor enumNullFlavor)
	{
		// Same rule as createIdentifierNS without namespace: root always, extension only with
		// text, and a null flavor or nothing when there is no value.
		if (objId != null && objId.hasValue())
		{
			Element e = XmlCreator.appendElement(elemParent, strName);
			e.setAttribute("root", objId.getRoot());
			if (hasText(objId.getExtension()))
				e.setAttribute("extension", objId.getExtension());
			return e;
		}
		if (enumNullFlavor == null)
			return null;
		return setNullFlavor(XmlCreator.appendElement(elemParent, strName), enumNullFlavor);
	}

	protected Element createIdentifier(Element elemParent, String strName, Identifier objId)
	{
		return createIdentifier(elemParent, strName, objId, null);
	}

	protected void createTemplateIds(Element elemParent, List<Identifier> objTemplateIdList)
	{
		// Each template id goes through the overload without null flavor, so ids without value
		// leave no element.
		if (objTemplateIdList != null)
			for (Identifier id : objTemplateIdList)
				createIdentifier(elemParent, "templateId", id);
	}

	/**
	 * Appends &lt;telecom value="prefix+value" use=".."/&gt; if there is a value.
	 */
	protected Element setTelecom(Element elemParent, String strPrefix, String strValue, String strUse)
	{
		// An empty value writes nothing and returns null; createAssignedEntity uses that null to
		// decide whether a null-flavor telecom is needed.
		if (!hasText(strValue))
			return null;
		// The prefix is added only once: 0123 with prefix tel: gives tel:0123, and tel:0123 stays
		// as it is.
		String v = strValue.startsWith(strPrefix) ? strValue : strPrefix + strValue;
		Element e = appendElement(elemParent, "telecom", "value", v);
		addAttribute(e, "use", strUse);
		return e;
	}

	protected Element setTelecomNullFlavor(Element elemParent, EnumNullFlavor enumNullFlavor)
	{
		return setNullFlavor(XmlCreator.appendElement(elemParent, "telecom"), enumNullFlavor);
	}

	/**
	 * Appends &lt;effectiveTime&gt; with &lt;low&gt; and &lt;high&gt; (the null flavor for the
	 * whole when there is no start).
	 */
	protected Element createEffectiveTime(Element elemParent, Date datFrom, Date datTo, EnumNullFlavor enumNullFlavor)
	{
		// The element is appended before the check, so a missing start still leaves an
		// effectiveTime carrying the null flavor, or nothing. An end date without a start is then
		// dropped.
		Element e = appendElement(elemParent, "effectiveTime");
		if (datFrom == null)
			return setNullFlavor(e, enumNullFlavor);
		appendElement(e, "low", "value", DateTimeUtilities.getDateTime(datFrom));
		// high is written only when both dates are present; a start alone gives an open range with
		// just low.
		if (datTo != null)
			appendElement(e, "high", "value", DateTimeUtilities.getDateTime(datTo));
		return e;
	}

	/**
	 * Appends the patient's name (&lt;given&gt;, &lt;family&gt;).
	 */
	protected Element createName(Element elemParent, EhrPatientClientDto objPatient)
	{
		Element e = appendElement(elemParent, "name");
		// Only when both parts are missing does the name get nullFlavor Unknown; with one part
		// present, only that child is written.
		if (!hasText(objPatient.getGivenName()) && !hasText(objPatient.getFamilyName()))
			return setNullFlavor(e, EnumNullFlavor.Unknown);
		appendElementOnlyWithContent(e, "given", objPatient.getGivenName());
		appendElementOnlyWithContent(e, "family", objPatient.getFamilyName());
		return e;
	}

	/**
	 * Appends the patient's home address (&lt;addr use="H"&gt;), nothing if no part is set.
	 *
	 * @param strLanguageCode language of the document (the address parts are written as given)
	 */
	protected Element createAddr(Element elemParent, EhrPatientClientDto objPatient, String strLanguageCode)
	{
		// The patient's address always gets use H.
		return _addr(elemParent, "H", objPatient.getStreetAddress(), objPatient.getCity(), objPatient.getZip(), objPatient.getState(), objPatient.getCountry());
	}

	/**
	 * Appends the organization's work address, nothing if no part is known.
	 */
	protected Element createAddr(Element elemParent, IOrganization objOrganization)
	{
		// Only a SpiritOrganisationClientDto has address parts here; any other IOrganization, and
		// null, yields no address.
		if (!(objOrganization instanceof SpiritOrganisationClientDto))
			return null;
		SpiritOrganisationClientDto o = (SpiritOrganisationClientDto) objOrganization;
		// Each part is the first entry of its array, and the address gets use WP.
		return _addr(elemParent, "WP", first(o.getStreet()), first(o.getLocality()), first(o.getPostalCode()), first(o.getState()), first(o.getCountry()));
	}

	protected Element createAddr(Element elemParent, Address objAddr)
	{
		if (objAddr == null)
			return null;
		return _addr(elemParent, objAddr.getUse(), objAddr.getStreetAddressLine(), objAddr.getCity(), objAddr.getPostalCode(), objAddr.getState(), objAddr.getCountry());
	}

	private Element _addr(Element elemParent, String strUse, String strStreet, String strCity, String strPostalCode, String strState, String strCountry)
	{
		// With all five parts empty, nothing is appended and null is returned. Children are
		// written as street, city, state, postalCode, country, so state comes before postalCode
		// although the parameters list it after.
		if (!hasText(strStreet) && !hasText(strCity) && !hasText(strPostalCode) && !hasText(strState) && !hasText(strCountry))
			return null;
		Element e = appendElement(elemParent, "addr");
		addAttribute(e, "use", strUse);
		appendElementOnlyWithContent(e, "streetAddressLine", strStreet);
		appendElementOnlyWithContent(e, "city", strCity);
		appendElementOnlyWithContent(e, "state", strState);
		appendElementOnlyWithContent(e, "postalCode", strPostalCode);
		appendElementOnlyWithContent(e, "country", strCountry);
		return e;
	}

	/**
	 * Appends an organization: id (OID and extension), name, telecom, address.
	 */
	protected void createOrganization(Element elemOrganization, IOrganization objOrganization)
	{
		// The id is always appended. An OID like urn:oid:1.2.3 becomes root 1.2.3 with the OID
		// extension, and a null organization or empty OID gives an id with nullFlavor
		// NoInformation.
		Identifier id = null;
		if (objOrganization != null && hasText(objOrganization.getOid()))
			id = new Identifier(objOrganization.getOid().replace("urn:oid:", ""), objOrganization.getOidExt());
		createIdentifier(elemOrganization, "id", id, EnumNullFlavor.NoInformation);
		// A null organization ends here with only the null-flavor id.
		if (objOrganization == null)
			return;
		appendElementOnlyWithContent(elemOrganization, "name", objOrganization.getOrganisationName());
		String[] tel = objOrganization.getTelephoneNumber();
		// Only the first telephone number is written; the email follows as a second telecom, both
		// with use WP.
		if (tel != null && tel.length > 0)
			setTelecom(elemOrganization, "tel:", tel[0], "WP");
		setTelecom(elemOrganization, "mailto:", objOrganization.getEmail(), "WP");
		createAddr(elemOrganization, objOrganization);
	}

	/**
	 * Appends what a person's role element holds: id (the user id under the OID of the login
	 * organization), address, telecom, the person (element strPersonElem: name with prefix, given
	 * and family name) and, if strOrganizationElem is given, the login organization.
	 */
	protected void createAssignedEntity(Element elemParent, String strPersonElem, String strOrganizationElem, MedicalPerson objMedicalPerson)
	{
		SpiritUserClientDto u = objMedicalPerson == null ? null : objMedicalPerson.getPerson();
		// Without a person, only the null-flavor id is written, even if person and organization
		// element names are given.
		if (u == null)
		{
			createIdentifier(elemParent, "id", null, EnumNullFlavor.NoInformation);
			return;
		}
		SpiritOrganisationClientDto org = u.getLoginOrganisation();
		Identifier id = null;
		// The root is the login organization's OID without its urn:oid: prefix, or a newly
		// generated OID when there is none. The first uid is the extension, and no uid gives a
		// null-flavor id.
		if (hasText(first(u.getUid())))
			id = new Identifier(org != null && hasText(org.getOid()) ? org.getOid().replace("urn:oid:", "") : CdaUtilities.generateOID(), first(u.getUid()));
		createIdentifier(elemParent, "id", id, EnumNullFlavor.NoInformation);
		_addr(elemParent, "WP", first(u.getStreet()), first(u.getLocality()), first(u.getPostalCode()), first(u.getState()), first(u.getCountry()));
		// The telecom calls return null when nothing was written; only when neither phone nor mail
		// exists is a single telecom with nullFlavor NoInformation appended.
		boolean tel = setTelecom(elemParent, "tel:", first(u.getTelephoneNumber()), "WP") != null;
		boolean mail = setTelecom(elemParent, "mailto:", first(u.getMail()), "WP") != null;
		if (!tel && !mail)
			setTelecomNullFlavor(elemParent, EnumNullFlavor.NoInformation);
		// The person element is written only when an element name is given; createAuthor and
		// createInformant pass assignedPerson.
		if (hasText(strPersonElem))
		{
			Element p = appendElement(elemParent, strPersonElem);
			Element n = appendElement(p, "name");
			appendElementOnlyWithContent(n, "prefix", first(u.getTitle()));
			appendElementOnlyWithContent(n, "given", first(u.getGivenName()));
			appendElementOnlyWithContent(n, "family", first(u.getSurname()));
			// With no prefix, given or family name, the first cn value is used as family name, so
			// a user with only cn still gets a named person.
			if (!n.hasChildNodes())
				appendElementOnlyWithContent(n, "family", first(u.getCn()));
		}
		// The organization needs both an element name and a login organization; without either of
		// them it is left out.
		if (hasText(strOrganizationElem) && org != null)
			createOrganization(appendElement(elemParent, strOrganizationElem), org);
	}

	/**
	 * Appends &lt;author&gt; with time, function code and the assigned author.
	 */
	protected void createAuthor(Element elemParent, MedicalPerson objAuthor)
	{
		// A null author appends nothing at all.
		if (objAuthor == null)
			return;
		Element a = appendElement(elemParent, "author");
		addAttribute(a, "typeCode", objAuthor.getTypeCode());
		createTemplateIds(a, objAuthor.getTemplateIdList());
		createConceptDescriptor(a, "functionCode", objAuthor.getFunctionCode());
		// The time is required: when the formatted effective time has no text, time gets
		// nullFlavor NoInformation.
		appendRequiredElement(a, "time", "value", DateTimeUtilities.getDateTime(objAuthor.getEffectiveTime()), EnumNullFlavor.NoInformation);
		// classCode defaults to ASSIGNED when the author gives none.
		Element aa = appendElement(a, "assignedAuthor", "classCode", hasText(objAuthor.getClassCode()) ? objAuthor.getClassCode() : "ASSIGNED");
		createAssignedEntity(aa, "assignedPerson", "representedOrganization", objAuthor);
	}

	/**
	 * Appends &lt;author&gt; for a device: time, id, model and software name, organization.
	 */
	protected void createAuthoringDevice(Element elemParent, Device objDevice)
	{
		if (objDevice == null)
			return;
		Element a = appendElement(elemParent, "author");
		createTemplateIds(a, objDevice.getTemplateIdList());
		appendRequiredElement(a, "time", "value", DateTimeUtilities.getDateTime(objDevice.getEffectiveTime()), EnumNullFlavor.NoInformation);
		// Unlike createAuthor, the classCode is always ASSIGNED, and the id is written here inside
		// assignedAuthor, before the device element.
		Element aa = appendElement(a, "assignedAuthor", "classCode", "ASSIGNED");
		createIdentifier(aa, "id", objDevice.getId(), EnumNullFlavor.NoInformation);
		Element d = appendElement(aa, "assignedAuthoringDevice");
		appendElementOnlyWithContent(d, "manufacturerModelName", objDevice.getManufacturerModelName());
		appendElementOnlyWithContent(d, "softwareName", objDevice.getSoftwareName());
		// The represented organization is written only when the device has one, and after the
		// device element.
		if (objDevice.getRepresentedOrganization() != null)
			createOrganization(appendElement(aa, "representedOrganization"), objDevice.getRepresentedOrganization());
	}

	/**
	 * Appends &lt;informant&gt; with the assigned entity.
	 */
	protected void createInformant(Element elemParent, MedicalPerson objInformant)
	{
		// A null informant appends nothing. Otherwise template ids precede assignedEntity, which
		// is filled by the same code as an author's assignedAuthor.
		if (objInformant == null)
			return;
		Element i = appendElement(elemParent, "informant");
		createTemplateIds(i, objInformant.getTemplateIdList());
		Element ae = appendElement(i, "assignedEntity");
		createAssignedEntity(ae, "assignedPerson", "representedOrganization", objInformant);
	}

	protected static String first(String[] values)
	{
		// Null and empty arrays give null, which the callers treat as no value; entries after the
		// first are ignored.
		return (values == null || values.length == 0) ? null : values[0];
	}
}
