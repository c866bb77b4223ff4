/*
 * Converts between HAPI segments and patient data objects in both directions. Reading goes through
 * get, which returns null for a missing field, an absent repetition or a blank value, so every
 * setter receives either real text or null. Writing goes through put, which skips null and blank
 * values, so no empty components are created. mapPID2Patient and mapMRG2Patient fill a PatientDto
 * through the shared mapName and issuer helpers. mapPID2PixPatient and mapPixPatient2PID are
 * mirror images over the same PID fields, with one PixDto per PID-3 repetition.
 */
package com.melvitro.hl7.mapping;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.dto.patient.LanguageDto;
import com.melvitro.dto.patient.PatientDmgDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;

/**
 * Maps HL7 v2 patient segments (any version) to the archive and PIX data objects:
 * <ul>
 * <li>PID-3 (first repetition; PID-2 if PID-3 is empty): patient ID CX.1, issuer CX.4 (namespace,
 * else universal ID)</li>
 * <li>PID-5: family^given^middle^suffix^prefix, PID-7 birth date, PID-8 sex</li>
 * <li>demographics: PID-6 mother's maiden name, PID-11 address, PID-13/14 home and business phone,
 * PID-15 language, PID-16 marital status</li>
 * </ul>
 */
public class HL72DTO
{
	/**
	 * @return the patient of the PID segment with its demographics (none if the segment carries no
	 *         demographic field)
	 */
	public static PatientDto mapPID2Patient(Segment msh, Segment pid) throws Exception
	{
		if (pid == null)
			throw new HL7Exception("HL72DTO: no PID segment");
		PatientDto p = new PatientDto();
		// Component 1 of the first PID-3 repetition decides which field supplies both the ID and
		// the issuer. For example, a PID with PID-3 blank and PID-2 "4711" reads both from field
		// 2.
		int idField = empty(get(pid, 3, 0, 1, 1)) ? 2 : 3;
		p.setPatID(get(pid, idField, 0, 1, 1));
		p.setIssuerOfPatID(issuer(pid, idField, 0));
		mapName(p, pid, 5);
		p.setBirthdate(DateConverter.hl7Date2Date(get(pid, 7, 0, 1, 1)));
		p.setSex(get(pid, 8, 0, 1, 1));
		// The check runs after name, birth date and sex are mapped, so a missing ID still throws
		// and the partly filled object is discarded.
		if (empty(p.getPatID()))
			throw new HL7Exception("HL72DTO: no patient ID in PID-3 / PID-2");

		PatientDmgDto dmg = new PatientDmgDto();
		// The boolean |= does not short-circuit, so every set call runs; with || the first field
		// found would stop the later ones from being copied.
		boolean hasDmg = false;
		hasDmg |= set(dmg, 1, get(pid, 6, 0, 1, 1));
		hasDmg |= set(dmg, 2, get(pid, 11, 0, 1, 1));
		// PID-11 components 3 to 6 go to city, state, zip and country; component 2 is not read.
		hasDmg |= set(dmg, 3, get(pid, 11, 0, 3, 1));
		hasDmg |= set(dmg, 4, get(pid, 11, 0, 4, 1));
		hasDmg |= set(dmg, 5, get(pid, 11, 0, 5, 1));
		hasDmg |= set(dmg, 6, get(pid, 11, 0, 6, 1));
		hasDmg |= set(dmg, 7, get(pid, 13, 0, 1, 1));
		hasDmg |= set(dmg, 8, get(pid, 14, 0, 1, 1));
		hasDmg |= set(dmg, 9, get(pid, 16, 0, 1, 1));
		String lang = get(pid, 15, 0, 1, 1);
		// A language is added only when PID-15.1 is present; its meaning and coding scheme may
		// then be null.
		if (!empty(lang))
		{
			LanguageDto l = new LanguageDto();
			l.setCodeValue(lang);
			l.setCodeMeaning(get(pid, 15, 0, 2, 1));
			l.setCodingScheme(get(pid, 15, 0, 3, 1));
			dmg.addLanguage(l);
			hasDmg = true;
		}
		// The demographics object is attached only if at least one field was set, so callers see
		// null rather than an empty object.
		if (hasDmg)
			p.setPatientDmgDto(dmg);
		return p;
	}

	/**
	 * @return the prior patient of a merge: MRG-1 (ID and issuer), MRG-7 (name)
	 */
	public static PatientDto mapMRG2Patient(Segment msh, Segment mrg) throws Exception
	{
		if (mrg == null)
			throw new HL7Exception("HL72DTO: no MRG segment");
		PatientDto p = new PatientDto();
		p.setPatID(get(mrg, 1, 0, 1, 1));
		p.setIssuerOfPatID(issuer(mrg, 1, 0));
		mapName(p, mrg, 7);
		if (empty(p.getPatID()))
			throw new HL7Exception("HL72DTO: no prior patient ID in MRG-1");
		return p;
	}

	/**
	 * @return the PIX patient of the PID segment: one PixDto per PID-3 repetition (CX.1 ID, CX.5
	 *         type, CX.4 assigning authority), name, birth date, sex, address and phone
	 */
	public static PixPatientDto mapPID2PixPatient(Segment msh, Segment pid) throws Exception
	{
		if (pid == null)
			throw new HL7Exception("HL72DTO: no PID segment");
		PixPatientDto p = new PixPatientDto();
		// A PID with no PID-3 repetitions yields a PIX patient with no PixDto entries.
		int reps = pid.getField(3).length;
		for (int i = 0; i < reps; i++)
		{
			PixDto pix = new PixDto();
			pix.setPatientID((get(pid, 3, i, 1, 1)));
			pix.setPatientIDType((get(pid, 3, i, 5, 1)));
			String ns = get(pid, 3, i, 4, 1);
			String uid = get(pid, 3, i, 4, 2);
			// A domain object is created only when CX.4.1 or CX.4.2 has a value; a CX.4.3 on its
			// own is dropped.
			if (!empty(ns) || !empty(uid))
			{
				IdentityDomainDto dom = new IdentityDomainDto();
				dom.setAuthNamespaceID((ns));
				dom.setAuthUniversalID((uid));
				dom.setAuthUniversalIDType((get(pid, 3, i, 4, 3)));
				pix.setIdentityDom(dom);
			}
			p.addPix(pix);
		}
		p.setFamilyName((get(pid, 5, 0, 1, 1)));
		p.setGivenName((get(pid, 5, 0, 2, 1)));
		p.setMiddleName((get(pid, 5, 0, 3, 1)));
		p.setNameSuffix((get(pid, 5, 0, 4, 1)));
		p.setNamePrefix((get(pid, 5, 0, 5, 1)));
		p.setBirthdate(DateConverter.hl7Date2Date(get(pid, 7, 0, 1, 1)));
		p.setSex((get(pid, 8, 0, 1, 1)));
		p.setStreetAddress((get(pid, 11, 0, 1, 1)));
		p.setCity((get(pid, 11, 0, 3, 1)));
		p.setState((get(pid, 11, 0, 4, 1)));
		p.setZip((get(pid, 11, 0, 5, 1)));
		p.setCountry((get(pid, 11, 0, 6, 1)));
		p.setHomePhone((get(pid, 13, 0, 1, 1)));
		return p;
	}

	/**
	 * Writes a PIX patient into a PID segment: one PID-3 repetition per PixDto (ID^^^namespace&universal
	 * ID&type^ID type), name, birth date, sex, address and home phone.
	 */
	public static void mapPixPatient2PID(PixPatientDto p, Segment pid) throws HL7Exception
	{
		// List entry i is written to PID-3 repetition i, so the order of getPix() becomes the
		// order of the repetitions.
		for (int i = 0; i < p.getPix().size(); i++)
		{
			PixDto pix = p.getPix().get(i);
			put(pid, 3, i, 1, 1, pix.getPatientID());
			put(pid, 3, i, 5, 1, pix.getPatientIDType());
			IdentityDomainDto dom = pix.getIdentityDom();
			if (dom != null)
			{
				put(pid, 3, i, 4, 1, dom.getAuthNamespaceID());
				put(pid, 3, i, 4, 2, dom.getAuthUniversalID());
				put(pid, 3, i, 4, 3, dom.getAuthUniversalIDType());
			}
		}
		put(pid, 5, 0, 1, 1, p.getFamilyName());
		put(pid, 5, 0, 2, 1, p.getGivenName());
		put(pid, 5, 0, 3, 1, p.getMiddleName());
		put(pid, 5, 0, 4, 1, p.getNameSuffix());
		put(pid, 5, 0, 5, 1, p.getNamePrefix());
		// The converted date goes through put, so a null or blank result leaves PID-7 unset.
		put(pid, 7, 0, 1, 1, DateConverter.date2Hl7Date(p.getBirthdate()));
		put(pid, 8, 0, 1, 1, p.getSex());
		put(pid, 11, 0, 1, 1, p.getStreetAddress());
		put(pid, 11, 0, 3, 1, p.getCity());
		put(pid, 11, 0, 4, 1, p.getState());
		put(pid, 11, 0, 5, 1, p.getZip());
		put(pid, 11, 0, 6, 1, p.getCountry());
		put(pid, 13, 0, 1, 1, p.getHomePhone());
	}

	private static void put(Segment s, int field, int rep, int comp, int sub, String value) throws HL7Exception
	{
		if (!empty(value))
			Terser.set(s, field, rep, comp, sub, value);
	}

	private static void mapName(PatientDto p, Segment s, int field) throws HL7Exception
	{
		p.setFamilyName(get(s, field, 0, 1, 1));
		p.setGivenName(get(s, field, 0, 2, 1));
		p.setMiddleName(get(s, field, 0, 3, 1));
		p.setNameSuffix(get(s, field, 0, 4, 1));
		p.setNamePrefix(get(s, field, 0, 5, 1));
	}

	/** CX.4: namespace ID, else universal ID */
	private static String issuer(Segment s, int field, int rep) throws HL7Exception
	{
		String ns = get(s, field, rep, 4, 1);
		// For example, CX.4 "HOSP&1.2.3&ISO" gives "HOSP", and "&1.2.3&ISO" gives "1.2.3".
		return empty(ns) ? get(s, field, rep, 4, 2) : ns;
	}

	/**
	 * idx selects the target setter: 1 is maiden name, 2 to 6 are address parts, 7 is home phone,
	 * 8 is business phone, and any other value is marital status. A blank value sets nothing and
	 * returns false, which leaves hasDmg unchanged.
	 */
	private static boolean set(PatientDmgDto dmg, int idx, String value)
	{
		if (empty(value))
			return false;
		switch (idx)
		{
			case 1: dmg.setMothersMaidenName(value); break;
			case 2: dmg.setStreetAddress(value); break;
			case 3: dmg.setCity(value); break;
			case 4: dmg.setState(value); break;
			case 5: dmg.setZip(value); break;
			case 6: dmg.setCountry(value); break;
			case 7: dmg.setHomePhone(value); break;
			case 8: dmg.setBusinessPhone(value); break;
			default: dmg.setMaritalStatus(value); break;
		}
		return true;
	}

	/** @return the value, null if the field is missing or empty */
	static String get(Segment s, int field, int rep, int comp, int sub) throws HL7Exception
	{
		// The bounds check returns null before Terser is asked for a field or repetition the
		// segment does not hold.
		if (field > s.numFields() || rep >= s.getField(field).length)
			return null;
		String v = Terser.get(s, field, rep, comp, sub);
		return empty(v) ? null : v;
	}

	private static boolean empty(String s)
	{
		// Whitespace-only text counts as empty, so "  " behaves like null everywhere in this
		// class.
		return s == null || s.trim().length() == 0;
	}
}
