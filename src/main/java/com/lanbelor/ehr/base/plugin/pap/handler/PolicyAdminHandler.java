/*
 * Exposes six operations. Each is an SHandlerExecRspRq created once per handler and returned by
 * its getter, and each exec either delegates to a private method or runs inline. Query and submit
 * derive the same patient policy set id through PapSupport and exchange the same group structure:
 * query returns a cloned configured group list with selections and template instances filled in,
 * and submit takes such a list back with the user's changes. Preset and template configuration
 * comes from the PapConfiguration singleton, which loadPapConfiguration reloads and
 * submitPolicyPresets copies into the repository. Every repository write uses a new PapToken for
 * the session user.
 */
package com.lanbelor.ehr.base.plugin.pap.handler;

import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.ehr.base.plugin.pap.PapConfiguration;
import com.lanbelor.ehr.base.plugin.pap.PapPluginCfg;
import com.lanbelor.ehr.base.plugin.pap.PapPluginCreator;
import com.lanbelor.ehr.base.plugin.pap.converter.PolicySetToXMLConverter;
import com.lanbelor.ehr.base.plugin.pap.converter.XMLToPolicySetConverter;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapCfgRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapCfgRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyTemplate;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.base.plugin.pap.utilities.ConfigUtilities;
import com.lanbelor.ehr.base.plugin.pap.utilities.PapUtilities;
import com.lanbelor.ehr.base.plugin.pap.utilities.SortingUtilities;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.translation.Translation;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The consent operations of the PAP plug-in ("PolicyAdminHandler"). A patient's consent is the
 * patient's policy set in the policy repository (id after PAP/Patient PolicySet): it holds the
 * policy sets of the presets the patient agreed to and the instances of policy templates. A query
 * marks the configured presets the policy set holds as selected (ones not configured go to the group
 * "unknown") and adds its template instances to their templates; a submit writes the policy set of
 * the selected presets and template instances and makes the BPPC consent document of them; print
 * renders that document as PDF.
 */
public class PolicyAdminHandler extends EhrBasePluginHandler<PapPluginCfg>
{
	public static final String HANDLER_NAME = "PolicyAdminHandler";

	@Override
	protected String getHandlerName()
	{
		return HANDLER_NAME;
	}

	private final SHandlerExecRspRq<EhrPapQRsp, EhrPapQRq> queryConsent = new SHandlerExecRspRq<EhrPapQRsp, EhrPapQRq>(this, "queryConsent") {
		protected EhrPapQRsp exec(EhrPapQRq rq, Transaction t) throws Exception
		{
			return _queryConsent(rq, t);
		}
	};

	private final SHandlerExecRspRq<EhrPapSubmitRsp, EhrPapSubmitRq> submitConsent = new SHandlerExecRspRq<EhrPapSubmitRsp, EhrPapSubmitRq>(this, "submitConsent") {
		protected EhrPapSubmitRsp exec(EhrPapSubmitRq rq, Transaction t) throws Exception
		{
			return _submitConsent(rq, t);
		}
	};

	private final SHandlerExecRspRq<EhrPapPrintRsp, EhrPapPrintRq> printConsent = new SHandlerExecRspRq<EhrPapPrintRsp, EhrPapPrintRq>(this, "printConsent") {
		protected EhrPapPrintRsp exec(EhrPapPrintRq rq, Transaction t) throws Exception
		{
			return _printConsent(rq, t);
		}
	};

	private final SHandlerExecRspRq<EhrPapTemplateRsp, EhrPapTemplateRq> createTemplateInstance = new SHandlerExecRspRq<EhrPapTemplateRsp, EhrPapTemplateRq>(this,
			"createTemplateInstance") {
		protected EhrPapTemplateRsp exec(EhrPapTemplateRq rq, Transaction t) throws Exception
		{
			// A missing template fails with a PAP exception rather than a null pointer further
			// down.
			if (rq.getPolicyTemplate() == null)
				throw new EhrException(EhrExceptionCode.PAP, "no policy template given");
			// A random UUID is handed to the template for the new instance. This operation writes
			// nothing to the repository; an instance only gets there when a later submit finds it
			// among a template's created policy sets.
			PolicySet ps = rq.getPolicyTemplate().createInstanceFromTemplate(UUID.randomUUID().toString());
			t.addInfo("PolicyAdminHandler.createTemplateInstance: " + ps.getPolicySetId());
			return new EhrPapTemplateRsp(ps);
		}
	};

	private final SHandlerExecRspRq<EhrPapCfgRsp, EhrPapCfgRq> loadPapConfiguration = new SHandlerExecRspRq<EhrPapCfgRsp, EhrPapCfgRq>(this, "loadPapConfiguration") {
		protected EhrPapCfgRsp exec(EhrPapCfgRq rq, Transaction t) throws Exception
		{
			// The reload comes first, so the code-mapper step runs after the new configuration is
			// in place.
			PapConfiguration.reload();
			PapPluginCreator.addPoliciesAndPolicyGroupsToCodeMapper();
			t.addInfo("PolicyAdminHandler.loadPapConfiguration: read from " + PapConfiguration.getInstance().getDirectory());
			return new EhrPapCfgRsp();
		}
	};

	private final SHandlerExecRspRq<EhrPapCfgRsp, EhrPapCfgRq> submitPolicyPresets = new SHandlerExecRspRq<EhrPapCfgRsp, EhrPapCfgRq>(this, "submitPolicyPresets") {
		protected EhrPapCfgRsp exec(EhrPapCfgRq rq, Transaction t) throws Exception
		{
			Element token = PapToken.create(getSession().getUsr());
			PapConfiguration cfg = PapConfiguration.getInstance();
			// Presets are written one at a time: submitted when the repository has no policy set
			// under the id, updated otherwise. Repeated runs therefore take the update path.
			for (String id : cfg.getPolicySetIds())
			{
				Element ps = cfg.getPolicySetXml(id);
				if (PapUtilities.retrievePolicySet(id, t) == null)
					PapUtilities.submitPolicies(t, token, new Element[] { ps });
				else
					PapUtilities.updatePolicies(t, token, new Element[] { ps });
			}
			t.addInfo("PolicyAdminHandler.submitPolicyPresets: " + cfg.getPolicySetIds().length + " presets in the repository");
			return new EhrPapCfgRsp();
		}
	};

	public SHandlerExecRspRq<EhrPapQRsp, EhrPapQRq> getQueryConsentExec() { return queryConsent; }
	public SHandlerExecRspRq<EhrPapSubmitRsp, EhrPapSubmitRq> getSubmitConsentExec() { return submitConsent; }
	public SHandlerExecRspRq<EhrPapPrintRsp, EhrPapPrintRq> getPrintConsentExec() { return printConsent; }
	public SHandlerExecRspRq<EhrPapTemplateRsp, EhrPapTemplateRq> getCreateTemplateInstanceExec() { return createTemplateInstance; }
	public SHandlerExecRspRq<EhrPapCfgRsp, EhrPapCfgRq> getLoadPapConfigurationExec() { return loadPapConfiguration; }
	public SHandlerExecRspRq<EhrPapCfgRsp, EhrPapCfgRq> getSubmitPolicyPresetsExec() { return submitPolicyPresets; }

	private EhrPapQRsp _queryConsent(EhrPapQRq rq, Transaction t) throws Exception
	{
		PapPluginCfg cfg = getCfg();
		// The clone is what the loop below marks, extends and finally returns to the caller.
		ArrayList<PolicyGroup> groups = PapConfiguration.getInstance().getGroupListClone();
		String id = PapSupport.patientPolicySetId(cfg, getSession(), rq.getPatient(), t);
		Element ps = PapUtilities.retrievePolicySet(id, t);
		String description = null;
		if (ps != null)
		{
			description = XmlInspector.getContentByElementName(ps, "Description");
			HashMap<String, PolicyPreset> presets = SortingUtilities.getPolicyPresetMap(groups);
			HashMap<String, PolicyTemplate> templates = SortingUtilities.getPolicyTemplateMap(groups);
			// Only direct children of the patient's policy set are inspected. Text and other
			// non-element nodes are skipped, and deeper nested sets are not visited.
			for (Node n = ps.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// The local name is preferred so a namespace prefix does not hide a match; the
				// node name is the fallback when no local name exists.
				String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				String childId;
				// An embedded PolicySet is identified by its PolicySetId attribute, and a
				// PolicySetIdReference by its trimmed text. Any other child element is skipped.
				if ("PolicySet".equals(name))
					childId = ((Element) n).getAttribute("PolicySetId");
				else if ("PolicySetIdReference".equals(name))
					childId = n.getTextContent().trim();
				else
					continue;
				PolicyPreset p = presets.get(childId);
				if (p != null)
				{
					p.setSelected(true);
					continue;
				}
				// Only embedded sets with the template prefix are tried as template instances. A
				// reference with that prefix carries no content to rebuild, so it falls through to
				// the unknown group.
				if (childId.startsWith("urn:pap:template:") && "PolicySet".equals(name))
				{
					PolicyTemplate tmpl = templates.get(XMLToPolicySetConverter.readTemplateNameFromCombinedPolicySetId(childId));
					if (tmpl != null)
					{
						PolicySet inst = new PolicySet();
						XMLToPolicySetConverter.convertXMLToPolicySet(inst, (Element) n);
						// The id is set again after conversion, so the instance keeps exactly the
						// combined id found in the repository.
						inst.setPolicySetId(childId);
						tmpl.getCreatedPolicySetList().add(inst);
						continue;
					}
				}
				// Anything that is neither a configured preset nor an instance of a known template
				// is kept as a selected preset in the unknown group, built from its id alone. A
				// later submit that keeps it selected then looks its XML up in the configuration
				// or the repository.
				SortingUtilities.addPolicyPresetToSortedList(ConfigUtilities.getUnknownGroup(groups).getPolicyPresetList(),
						new PolicyPreset(childId, childId, true, true));
			}
			t.addInfo("PolicyAdminHandler.queryConsent: consent " + id + " found");
		}
		else
			t.addInfo("PolicyAdminHandler.queryConsent: no consent " + id + " in the repository");
		// The print flag and validity-period input option come from the plug-in configuration;
		// submit applies the same option.
		EhrPapQRsp rsp = new EhrPapQRsp(groups, cfg.getBooleanValueFor(PapPluginCfg.BOL_EnablePrintConsent));
		ConfigUtilities.setValidityPeriodInputOption(rsp, PapSupport.nn(cfg.getStringValueFor(PapPluginCfg.STR_ValidityPeriodInputOption)));
		rsp.setPolicySetDescription(description);
		return rsp;
	}

	private EhrPapSubmitRsp _submitConsent(EhrPapSubmitRq rq, Transaction t) throws Exception
	{
		PapPluginCfg cfg = getCfg();
		PapConfiguration pc = PapConfiguration.getInstance();
		String option = PapSupport.nn(cfg.getStringValueFor(PapPluginCfg.STR_ValidityPeriodInputOption));
		int days = cfg.getIntValueFor(PapPluginCfg.INT_ValidityPeriodInDays);
		// A null group list is treated as empty, which leads to the opt-out fallback or to the
		// no-policy exception below.
		ArrayList<PolicyGroup> groups = rq.getGroupList() == null ? new ArrayList<PolicyGroup>() : rq.getGroupList();
		String id = PapSupport.patientPolicySetId(cfg, getSession(), rq.getPatient(), t);

		List<Element> parts = new ArrayList<Element>();
		List<PolicyPreset> selected = PapSupport.selected(groups);
		String optOut = cfg.getStringValueFor(PapPluginCfg.STR_OptOutPolicySetId);
		boolean templates = false;
		// templates becomes true as soon as any template in any group holds at least one created
		// instance. Such instances count as content even when no preset is selected.
		for (PolicyGroup g : groups)
			for (PolicyTemplate tmpl : g.getPolicyTemplateList())
				templates |= tmpl.getCreatedPolicySetList() != null && !tmpl.getCreatedPolicySetList().isEmpty();
		// When nothing at all was chosen and an opt-out policy set id is configured, the preset
		// with that id is selected instead, both in the returned groups and in the list written.
		// If no preset in the request's groups has that id, nothing is added.
		if (selected.isEmpty() && !templates && optOut != null && optOut.length() > 0)
		{
			PolicyPreset p = SortingUtilities.getPolicyPresetMap(groups).get(optOut);
			if (p != null)
			{
				p.setSelected(true);
				selected.add(p);
				t.addInfo("PolicyAdminHandler.submitConsent: nothing selected -> opt-out " + optOut);
			}
		}
		// Nothing selected and no template instances means there is nothing to write, so the
		// submit fails before any repository call.
		if (selected.isEmpty() && !templates)
			throw new EhrException(EhrExceptionCode.PAP, "no policy selected for the consent of " + id);
		for (PolicyPreset p : selected)
		{
			// Each selected preset gets its validity period from the configured input option and
			// day count before its XML is gathered.
			ConfigUtilities.setValidityPeriod(p, option, days);
			// The configured XML is preferred. The repository is asked only for presets missing
			// from the local configuration, such as those from the unknown group.
			Element x = pc.getPolicySetXml(p.getPolicySetId());
			if (x == null)
				x = PapUtilities.retrievePolicySet(p.getPolicySetId(), t);
			if (x == null)
				throw new EhrException(EhrExceptionCode.PAP, "policy set " + p.getPolicySetId() + " neither configured nor in the repository");
			parts.add(x);
		}
		// Template instances are appended after the presets, so the combined set holds preset XML
		// first and then instances in group and template order.
		PolicySetToXMLConverter conv = new PolicySetToXMLConverter(days, PapSupport.userDto(getSession().getUsr()));
		for (PolicyGroup g : groups)
			for (PolicyTemplate tmpl : g.getPolicyTemplateList())
				if (tmpl.getCreatedPolicySetList() != null)
					for (PolicySet inst : tmpl.getCreatedPolicySetList())
						parts.add(conv.convert(inst, t).getDocumentElement());

		String description = rq.getPolicySetDescription();
		// All parts go into one new policy set under the patient's id with the configured
		// combining algorithm. A missing description becomes "Consent of patient " plus the id,
		// while the response below still carries the request's own description, possibly null.
		Document ps = PapUtilities.createPolicySet(t, parts.toArray(new Element[parts.size()]), id, cfg.getStringValueFor(PapPluginCfg.STR_PolicyCombiningAlgorithm),
				description == null ? "Consent of patient " + id : description);
		Element token = PapToken.create(getSession().getUsr());
		// Submit versus update is decided by an existence check just before the write, as for the
		// presets.
		if (PapUtilities.retrievePolicySet(id, t) == null)
			PapUtilities.submitPolicy(t, token, ps);
		else
			PapUtilities.updatePolicy(t, token, ps);
		t.addInfo("PolicyAdminHandler.submitConsent: consent " + id + " with " + parts.size() + " policy sets written");

		EhrPapSubmitRsp rsp = new EhrPapSubmitRsp(groups, description);
		ConfigUtilities.setValidityPeriodInputOption(rsp, option);
		rsp.setEnablePrintConsent(cfg.getBooleanValueFor(PapPluginCfg.BOL_EnablePrintConsent));
		ArrayList<byte[]> consents = new ArrayList<byte[]>();
		// The consent document is built from the groups as modified here, so an opt-out fallback
		// appears in it too. The locale is the request's, or else the user's.
		consents.add(PapSupport.consentDocument(getSession(), rq.getPatient(), groups, _locale(rq.getLocale(), rq.getPatient())));
		rsp.setConsentList(consents);
		return rsp;
	}

	private EhrPapPrintRsp _printConsent(EhrPapPrintRq rq, Transaction t) throws Exception
	{
		PapPluginCfg cfg = getCfg();
		// With patient-language printing enabled the patient's language is used. Otherwise, or
		// when that language is null or empty, the request locale is used, and then the user's, as
		// in submit.
		String locale = cfg.getBooleanValueFor(PapPluginCfg.BOL_EnablePatientLanguagePrint) ? ConfigUtilities.getPatientLanguage(rq.getPatient()) : null;
		if (locale == null || locale.length() == 0)
			locale = _locale(rq.getLocale(), rq.getPatient());
		// The PDF is rendered from a CDA built from the request's groups rather than from the
		// stored policy set, so it shows the selection as sent with this request.
		byte[] cda = PapSupport.consentDocument(getSession(), rq.getPatient(), rq.getGroupList(), locale);
		CdaTransformer tr = new CdaTransformer();
		String css = cfg.getStringValueFor(PapPluginCfg.STR_PrintConsentStylesheet);
		byte[] pdf = tr.transformXmlToPdf(new XmlReader().read(cda), cfg.getStringValueFor(PapPluginCfg.STR_PdfBaseStyleUrl), tr.getStylesheet(css),
				cfg.getStringValueFor(PapPluginCfg.STR_Encoding), null, null, Translation.getLanguageFromLocale(locale), null).toByteArray();
		t.addInfo("PolicyAdminHandler.printConsent: " + pdf.length + " bytes PDF with " + css);
		return new EhrPapPrintRsp(pdf, "application/pdf");
	}

	private String _locale(String strLocale, com.melvitro.cldtoehr.pat.EhrPatientClientDto patient)
	{
		if (strLocale != null && strLocale.length() > 0)
			return strLocale;
		java.util.Locale l = getSession().getUsr().getLocale();
		// A user without a locale falls back to "en"; otherwise the locale's BCP 47 tag is
		// returned, for example de-AT.
		return l == null ? "en" : l.toLanguageTag();
	}
}
