/*
 * Keeps a patient's EFA permissions as one XACML PolicySet in the policy repository, with an id
 * derived from the patient's policy set id. _write builds the set, with one numbered Policy per
 * stakeholder and the health record manager's policy last, and then submits or updates it
 * depending on whether it already exists. The query operation reads the same set back, recovering
 * the institutions, end dates and kinds from the Subject and Environment matches and from each
 * Policy's Description. Create submits the folder through the XDS source plug-in before calling
 * _write.
 */
package com.lanbelor.ehr.base.plugin.pap.handler;

import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.pap.PapPluginCfg;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAPermission;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.utilities.PapUtilities;
import com.lanbelor.ehr.base.plugin.xdsSrc.XdsSrcPluginAccess;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The electronic case record (EFA) operations of the PAP plug-in ("EFAHandler"). The permissions of
 * a patient's EFA are the policy set "urn:efa:" + the patient's policy set id in the policy
 * repository: one policy per permission that permits the institutions of the permitted person
 * (subject organization-id) until the permission's end (current-dateTime), with the policy's
 * description telling its kind (stakeholder, intendedRecipient, healthRecordManagement); the
 * consent text is the policy set's description. Creating an EFA submits the EFA folder (with its
 * documents) through the XDS source plug-in ("XdsSrcPlugin") before the permissions are written.
 */
public class EFAHandler extends EhrBasePluginHandler<PapPluginCfg>
{
	public static final String HANDLER_NAME = "EFAHandler";

	/**
	 * Every element built here is created in this namespace, and query looks elements up in it;
	 * elements from another namespace are not found.
	 */
	static final String XACML_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	static final String ORG_ID = "urn:oasis:names:tc:xacml:1.0:subject:organization-id";
	static final String CURRENT_DATETIME = "urn:oasis:names:tc:xacml:1.0:environment:current-dateTime";
	static final String STRING_EQUAL = "urn:oasis:names:tc:xacml:1.0:function:string-equal";
	static final String DATETIME_LE = "urn:oasis:names:tc:xacml:1.0:function:dateTime-less-than-or-equal";
	static final String DT_STRING = "http://www.w3.org/2001/XMLSchema#string";
	static final String DT_DATETIME = "http://www.w3.org/2001/XMLSchema#dateTime";
	/**
	 * These kind values are written as each Policy's Description and are compared again in query
	 * to sort the permissions back out.
	 */
	static final String KIND_STAKEHOLDER = "stakeholder";
	static final String KIND_RECIPIENT = "intendedRecipient";
	static final String KIND_HRM = "healthRecordManagement";

	@Override
	protected String getHandlerName()
	{
		return HANDLER_NAME;
	}

	private final SHandlerExecRspRq<EFACreateRsp, EFACreateRq> create = new SHandlerExecRspRq<EFACreateRsp, EFACreateRq>(this, "createEFAFolderWithPermission") {
		protected EFACreateRsp exec(EFACreateRq rq, Transaction t) throws Exception
		{
			if (rq.getSrcSubmission() == null || rq.getSrcSubmission().getFolder() == null)
				throw new EhrException(EhrExceptionCode.PAP, "no EFA folder to create");
			FolderClientDto folder = rq.getSrcSubmission().getFolder();
			// A blank folder UUID is replaced with a random urn:uuid before submission, so the log
			// line shows the id that was actually used.
			if (folder.getUUID() == null || folder.getUUID().length() == 0)
				folder.setUUID("urn:uuid:" + UUID.randomUUID());
			XdsSrcPluginAccess xdsSrc = (XdsSrcPluginAccess) getSession().getPluginAccess(XdsSrcPluginAccess.PLUGIN_NAME, t);
			// The folder is submitted first. If _write then fails, the folder already exists
			// without permissions.
			xdsSrc.submitDocuments(new XdsSrcSubmitReq(rq.getPatient(), rq.getSrcSubmission()), t);
			_write(rq.getPatient(), rq.getStakeholderList(), rq.getHealthRecordManagement(), rq.getConsent(), t);
			t.addInfo("EFAHandler.createEFAFolderWithPermission: EFA folder " + folder.getUUID() + " created");
			return new EFACreateRsp();
		}
	};

	private final SHandlerExecRspRq<EFAUpdateRsp, EFAUpdateRq> update = new SHandlerExecRspRq<EFAUpdateRsp, EFAUpdateRq>(this, "updateEFAFolderPermission") {
		protected EFAUpdateRsp exec(EFAUpdateRq rq, Transaction t) throws Exception
		{
			_write(rq.getPatient(), rq.getStakeholderList(), rq.getHealthRecordManagement(), rq.getConsent(), t);
			EFAUpdateRsp rsp = new EFAUpdateRsp();
			// The consent document from the request is echoed back unchanged.
			rsp.setUpdatedConsentDocument(rq.getEFAPatientConsent());
			return rsp;
		}
	};

	private final SHandlerExecRspRq<EFAQueryRsp, EFAQueryRq> query = new SHandlerExecRspRq<EFAQueryRsp, EFAQueryRq>(this, "queryEFAFolderPermission") {
		protected EFAQueryRsp exec(EFAQueryRq rq, Transaction t) throws Exception
		{
			String id = _efaId(rq.getPatient(), t);
			Element ps = PapUtilities.retrievePolicySet(id, t);
			if (ps == null)
				throw new EhrException(EhrExceptionCode.PAP, "no EFA permissions " + id + " in the repository");
			List<EFAPermission> stakeholders = new ArrayList<EFAPermission>();
			EFAPermission hrm = null;
			// The search covers all descendants, matching by namespace and local name.
			NodeList policies = ps.getElementsByTagNameNS(XACML_NS, "Policy");
			for (int i = 0; i < policies.getLength(); i++)
			{
				Element p = (Element) policies.item(i);
				String kind = XmlInspector.getContentByElementName(p, "Description");
				// Only the institutions and the end date are recovered from a policy; the person
				// is a new, otherwise empty author object.
				EFAPermission perm = new EFAPermission(new AuthorMetadataClientDto(), _validity(p), KIND_RECIPIENT.equals(kind));
				ArrayList<String> inst = new ArrayList<String>();
				NodeList sm = p.getElementsByTagNameNS(XACML_NS, "SubjectMatch");
				for (int j = 0; j < sm.getLength(); j++)
					inst.add(((Element) sm.item(j)).getElementsByTagNameNS(XACML_NS, "AttributeValue").item(0).getTextContent().trim());
				perm.getPerson().setInstitution(inst);
				// If several policies carry the health record management kind, the last one wins;
				// intended recipients go into the stakeholder list with their flag set.
				if (KIND_HRM.equals(kind))
					hrm = perm;
				else
					stakeholders.add(perm);
			}
			// The latest end date among the stakeholders is kept, and the health record manager's
			// end is not counted. For example, with ends a week and a month away the month wins;
			// the result is null if no stakeholder has an end.
			Date to = null;
			for (EFAPermission p : stakeholders)
				if (p.getValidityTo() != null && (to == null || p.getValidityTo().after(to)))
					to = p.getValidityTo();
			return new EFAQueryRsp(stakeholders, hrm, null, to, XmlInspector.getContentByElementName(ps, "Description"));
		}
	};

	public SHandlerExecRspRq<EFACreateRsp, EFACreateRq> getCreateEFAFolderWithPermissionExec() { return create; }
	public SHandlerExecRspRq<EFAUpdateRsp, EFAUpdateRq> getUpdateEFAFolderPermissionExec() { return update; }
	public SHandlerExecRspRq<EFAQueryRsp, EFAQueryRq> getQueryEFAFolderPermissionExec() { return query; }

	private String _efaId(EhrPatientClientDto patient, Transaction t) throws Exception
	{
		// The "urn:efa:" prefix keeps the EFA set's id apart from the patient's own policy set id.
		return "urn:efa:" + PapSupport.patientPolicySetId(getCfg(), getSession(), patient, t);
	}

	/**
	 * Writes (submits or updates) the EFA permission policy set of the patient.
	 */
	private void _write(EhrPatientClientDto patient, List<EFAPermission> stakeholders, EFAPermission hrm, String consent, Transaction t) throws Exception
	{
		String id = _efaId(patient, t);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document d = dbf.newDocumentBuilder().newDocument();
		Element ps = d.createElementNS(XACML_NS, "PolicySet");
		d.appendChild(ps);
		ps.setAttribute("PolicySetId", id);
		// Under permit-overrides, a single permitting policy is enough for the whole set to
		// permit.
		ps.setAttribute("PolicyCombiningAlgId", "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides");
		// The consent text is stored as the set's Description, and query reads it back from there;
		// null is stored as empty text.
		_el(ps, "Description", consent == null ? "" : consent);
		// An empty Target matches every request, so the set applies to all requests and its
		// policies decide.
		_el(ps, "Target", null);
		// Policies are numbered consecutively. For example, two stakeholders and a health record
		// manager give ids id:1, id:2 and id:3, the manager's always being last.
		int n = 0;
		if (stakeholders != null)
			for (EFAPermission p : stakeholders)
				_policy(ps, id + ":" + (++n), p, p.isIntendedRecipient() ? KIND_RECIPIENT : KIND_STAKEHOLDER);
		if (hrm != null)
			_policy(ps, id + ":" + (++n), hrm, KIND_HRM);
		// At least one permission is required; the check runs after building, so nothing is
		// written when there are none.
		if (n == 0)
			throw new EhrException(EhrExceptionCode.PAP, "no EFA permission given for " + id);
		Element token = PapToken.create(getSession().getUsr());
		// The existence check and the write are separate repository calls.
		if (PapUtilities.retrievePolicySet(id, t) == null)
			PapUtilities.submitPolicies(t, token, new Element[] { ps });
		else
			PapUtilities.updatePolicies(t, token, new Element[] { ps });
		t.addInfo("EFAHandler: EFA permissions " + id + " written (" + n + " permissions)");
	}

	private static void _policy(Element ps, String policyId, EFAPermission perm, String kind) throws EhrException
	{
		// A permission with no person or no institutions fails the whole write.
		List<String> inst = perm.getPerson() == null ? null : perm.getPerson().getInstitution();
		if (inst == null || inst.isEmpty())
			throw new EhrException(EhrExceptionCode.PAP, "EFA permission without institution");
		Element p = _el(ps, "Policy", null);
		p.setAttribute("PolicyId", policyId);
		p.setAttribute("RuleCombiningAlgId", "urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:permit-overrides");
		_el(p, "Description", kind);
		_el(p, "Target", null);
		Element rule = _el(p, "Rule", null);
		rule.setAttribute("RuleId", policyId + ":permit");
		rule.setAttribute("Effect", "Permit");
		Element target = _el(rule, "Target", null);
		Element subjects = _el(target, "Subjects", null);
		// Each institution gets its own Subject; in XACML 2.0 a Subjects target matches when any
		// one of its Subject elements matches.
		for (String i : inst)
		{
			Element subject = _el(subjects, "Subject", null);
			_match(subject, "SubjectMatch", STRING_EQUAL, DT_STRING, i, "SubjectAttributeDesignator", ORG_ID);
		}
		// Without an end date no Environment match is added, so the policy places no time limit.
		if (perm.getValidityTo() != null)
		{
			// The dates are formatted in UTC with a literal Z, the same pattern _validity parses,
			// so the two must be kept in step.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			Element env = _el(_el(target, "Environments", null), "Environment", null);
			// Adds a match of the formatted end date against the environment's current-dateTime
			// attribute.
			_match(env, "EnvironmentMatch", DATETIME_LE, DT_DATETIME, f.format(perm.getValidityTo()), "EnvironmentAttributeDesignator", CURRENT_DATETIME);
		}
	}

	/**
	 * The AttributeValue is appended before the designator, the order the XACML schema requires
	 * inside a match element.
	 */
	private static void _match(Element parent, String name, String fn, String dt, String value, String designator, String attrId)
	{
		Element m = _el(parent, name, null);
		m.setAttribute("MatchId", fn);
		Element v = _el(m, "AttributeValue", value);
		v.setAttribute("DataType", dt);
		Element des = _el(m, designator, null);
		des.setAttribute("AttributeId", attrId);
		des.setAttribute("DataType", dt);
	}

	/**
	 * Only the first EnvironmentMatch is read; a value in any other format makes parse throw.
	 */
	private static Date _validity(Element policy) throws Exception
	{
		NodeList em = policy.getElementsByTagNameNS(XACML_NS, "EnvironmentMatch");
		if (em.getLength() == 0)
			return null;
		String v = ((Element) em.item(0)).getElementsByTagNameNS(XACML_NS, "AttributeValue").item(0).getTextContent().trim();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(v);
	}

	private static Element _el(Node parent, String name, String text)
	{
		// A Document parent is accepted as well, so the same helper can create a root element.
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = d.createElementNS(XACML_NS, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
