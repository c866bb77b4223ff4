/*
 * Builds one client patient from an HL7 v3 patient in two passes: first the grouped ids taken from
 * the patient and its other ids, then demographics from the extracted person. Each demographic
 * field takes the first usable entry only (name, address, e-mail, phone), and later entries never
 * overwrite it. With no person, the result carries only ids.
 */
package com.lanbelor.ehr.base.mapper.patient;

import com.lanbelor.ehr.base.mapper.xds.interfaces.EhrXdsDocValidatorI;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

/**
 * Maps HL7 v3 patients (the patient role of any PRPA_MT2013xx model, e.g. of a PDQ v3 answer) to
 * the client DTOs (EhrPatientClientDto with its EhrPIDClientDto ids). Birth dates are HL7 dates
 * (yyyyMMdd) on the client side, as in {@link EhrPatientMapper}.
 */
public abstract class EhrPatientMapperV3
{
	/**
	 * Maps the ids of the patient and of its other ids (asOtherIDs; root = assigning authority,
	 * assigning authority name = namespace), the first name, gender, birth date, first address,
	 * marital status and the telecoms (tel: home phone, mailto: home e-mail).
	 *
	 * @param validator not used for patients, may be null
	 * @param domainFilter only ids of this assigning authority (root); null: all ids
	 * @param flagPI mark each id as person id (PI)
	 * @param flagXDS mark each id as affinity domain id (XDS)
	 * @return the client patient; null for null
	 */
	public static EhrPatientClientDto mapV3Pat(Patient pat, EhrXdsDocValidatorI validator, String domainFilter, ArchiveLogMessage log, boolean flagPI,
			boolean flagXDS)
	{
		if (pat == null)
			return null;
		EhrPatientClientDto c = new EhrPatientClientDto();
		// Ids without an extension are skipped, since the extension becomes the patient id; the
		// filter compares the root.
		for (II id : PatientExtractor.extractGroupedIDs(pat))
		{
			if (id.getExtension() == null || (domainFilter != null && !domainFilter.equals(id.getRoot())))
				continue;
			EhrPIDClientDto p = new EhrPIDClientDto();
			p.setPatientID(id.getExtension());
			EhrDomainClientDto d = new EhrDomainClientDto();
			d.setAuthUniversalID(id.getRoot());
			// The root is treated as an OID, so the universal id type is always "ISO".
			d.setAuthUniversalIDType("ISO");
			d.setNamespaceID(id.getAssigningAuthorityName());
			p.setDomain(d);
			// The flags are independent, so an id can be marked PI, XDS, both or neither.
			if (flagPI)
				p.setFlagPI();
			if (flagXDS)
				p.setFlagXDS();
			c.addPid(p);
		}
		// Without a person only the ids are filled in, and all demographic fields stay null.
		Person<? extends OtherIDs> person = PatientExtractor.extractPerson(pat);
		if (person != null)
		{
			for (PN pn : person.getName())
			{
				EntityNameHolder h = new EntityNameHolder(pn);
				// Names with neither family nor given parts are skipped; the first name that has
				// either one is used, and the loop then stops.
				if (h.getFamily().isEmpty() && h.getGiven().isEmpty())
					continue;
				c.setFamilyName(h.getFamily().isEmpty() ? null : h.getFamily().get(0).getValue());
				c.setGivenName(h.getGiven().isEmpty() ? null : h.getGiven().get(0).getValue());
				break;
			}
			if (person.getAdministrativeGenderCode() != null)
				c.setSex(person.getAdministrativeGenderCode().getCode());
			String birth = person.getBirthTime() == null ? null : person.getBirthTime().getValue();
			// HL7 timestamps are cut to the date: "19800315120000+0100" becomes "19800315", while
			// a value of up to 8 characters such as "198003" is kept as it is.
			c.setBirthdate(birth == null || birth.length() <= 8 ? birth : birth.substring(0, 8));
			if (!person.getAddr().isEmpty())
			{
				AD ad = person.getAddr().get(0);
				AddressHolder h = new AddressHolder(ad);
				String street = h.getStreetAddressLine();
				// A street line is preferred; otherwise name and house number are joined, so "Main
				// Street" and "12" give "Main Street 12", and a name alone stays "Main Street".
				if (street == null && h.getStreetName() != null)
					street = h.getStreetName() + (h.getHouseNumber() != null ? " " + h.getHouseNumber() : "");
				c.setStreetAddress(street);
				c.setCity(h.getCity());
				c.setState(h.getState());
				c.setZip(h.getPostalCode());
				c.setCountry(h.getCountry());
			}
			if (person.getMaritalStatusCode() != null)
				c.setMaritalStatus(person.getMaritalStatusCode().getCode());
			// The first mailto: value sets the e-mail, and the first other value sets the phone
			// with only a "tel:" prefix removed; "tel:+4112" gives "+4112" and "fax:99" stays
			// "fax:99".
			for (TEL tel : person.getTelecom())
			{
				String v = tel.getValue();
				if (v == null)
					continue;
				if (v.startsWith("mailto:"))
				{
					if (c.getEmailHome() == null)
						c.setEmailHome(v.substring(7));
				}
				else if (c.getHomePhone() == null)
					c.setHomePhone(v.startsWith("tel:") ? v.substring(4) : v);
			}
		}
		// The check comes first so the id list is only turned into a string when fine logging is
		// on.
		if (log != null && log.shouldLogFine())
			log.addFine("EhrPatientMapperV3.mapV3Pat: " + c.getFamilyName() + "^" + c.getGivenName() + ", ids " + c.getPid());
		return c;
	}
}
