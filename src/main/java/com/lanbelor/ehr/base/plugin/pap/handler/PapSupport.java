/*
 * Static helpers shared by the PAP handlers in this package; none of them keeps state.
 * patientPolicySetId turns the plug-in configuration (prefix, patient id kind, delimiter,
 * organization-id and Base64 flags) into the repository id of a patient's policy set. userDto
 * copies the session user into client DTOs, and selected reduces the groups to the presets marked
 * as chosen. consentDocument builds on both: each selected preset becomes one documentationOf
 * entry, and the header and BPPC body are combined into a CDA document returned as bytes.
 */
package com.lanbelor.ehr.base.plugin.pap.handler;

import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.header.CdaHeader;
import com.lanbelor.cda.bppc.body.BPPCBody;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.pap.PapPluginCfg;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.plugin.pap.utilities.PapUtilities;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.exception.CDAException;
import com.lanbelor.translation.Translation;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.List;

/**
 * What the PAP handlers share: the patient's policy set id, the user as DTO, and the BPPC consent
 * document of the selected policies.
 */
final class PapSupport
{
	/** the BPPC consent type code (LOINC Privacy Policy Acknowledgement) */
	static final String BPPC_TYPE_CODE = "57016-8";
	/** the level 2 template of the consent text */
	static final String BPPC_L2_TEMPLATE = "BPPC_L2.xsl";

	/**
	 * @return the id of the patient's policy set, as configured in PAP/Patient PolicySet
	 */
	static String patientPolicySetId(PapPluginCfg cfg, EhrSessionBase session, EhrPatientClientDto patient, Transaction t) throws Exception
	{
		// A null delimiter is passed on as an empty string through nn, so the id is then built
		// without a separator. Prefix and used patient id are passed unchanged, even when null.
		return PapUtilities.createPolicySetId(t, patient, session, cfg.getStringValueFor(PapPluginCfg.STR_Prefix), cfg.getStringValueFor(PapPluginCfg.STR_UsedPatientID),
				nn(cfg.getStringValueFor(PapPluginCfg.STR_UsedDelimiter)), cfg.getBooleanValueFor(PapPluginCfg.BOL_UseOrgID),
				cfg.getBooleanValueFor(PapPluginCfg.BOL_IsB64Encoded));
	}

	/**
	 * @return the session's user with the organization of the login, as DTOs
	 */
	static SpiritUserClientDto userDto(EhrBaseUser usr)
	{
		SpiritOrganisationClientDto org = new SpiritOrganisationClientDto();
		org.setDn(usr.getLoginOrganisationDN());
		org.setOid(usr.getLoginOrganisationOID());
		org.setOrganisationName(usr.getLoginOrganisationName());
		SpiritUserClientDto u = new SpiritUserClientDto();
		u.setDn(usr.getUserDN());
		// The DTO setters take arrays, so each value is wrapped in a one-element array. A null
		// source stays null rather than becoming an array that holds null.
		u.setUid(usr.getUserID() == null ? null : new String[] { usr.getUserID() });
		u.setCn(usr.getUserFullName() == null ? null : new String[] { usr.getUserFullName() });
		u.setSurname(usr.getUserFullName() == null ? null : new String[] { usr.getUserFullName() });
		u.setLoginRole(usr.getLoginRole());
		u.setLoginOrganisation(org);
		return u;
	}

	/**
	 * @return the selected presets of the groups
	 */
	static List<PolicyPreset> selected(List<PolicyGroup> groups)
	{
		List<PolicyPreset> l = new ArrayList<PolicyPreset>();
		// A null group list yields an empty list, never null. The order follows the groups and
		// then each group's preset list, so a preset object present in two groups is added twice.
		if (groups != null)
			for (PolicyGroup g : groups)
				for (PolicyPreset p : g.getPolicyPresetList())
					if (p.isSelected())
						l.add(p);
		return l;
	}

	/**
	 * @return the BPPC consent document (CDA level 2: header of patient and user, one
	 *         documentationOf per selected policy, consent text) as UTF-8 bytes
	 */
	static byte[] consentDocument(EhrSessionBase session, EhrPatientClientDto patient, List<PolicyGroup> groups, String strLocale) throws Exception
	{
		String lang = Translation.getLanguageFromLocale(strLocale);
		List<DocumentationOf> docOf = new ArrayList<DocumentationOf>();
		// Only selected presets reach the header. With none selected, the documentationOf list is
		// passed on empty.
		for (PolicyPreset p : selected(groups))
			docOf.add(new DocumentationOf(new ConceptDescriptor(p.getPolicySetId(), p.getCodeSystem(), p.getCodeSystemName(), p.getDescription()),
					p.getEffectiveDateFrom(), p.getEffectiveDateTo()));
		// The header is subclassed inline. initDocument adds one fixed template id to the
		// inherited template list, and validation is overridden with an empty body, so it throws
		// nothing for this document.
		CdaHeader header = new CdaHeader(null, BPPC_TYPE_CODE, "Patient Privacy Consent", "N", new ConceptDescriptor(lang), patient,
				userDto(session.getUsr()), docOf) {
			protected void initDocument()
			{
				objTemplateIdList.add(new com.lanbelor.cda.base.data.Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.7"));
			}

			protected void validation() throws CDAException
			{
			}
		};
		BPPCBody body = new BPPCBody(BPPC_L2_TEMPLATE, lang, BPPC_TYPE_CODE, "Patient Privacy Consent");
		return new ClinicalDocument(header, body).getCdaBytes();
	}

	/**
	 * Maps null to the empty string so configuration values can go where a non-null string is
	 * needed. Every other string comes back unchanged.
	 */
	static String nn(String s)
	{
		return s == null ? "" : s;
	}
}
