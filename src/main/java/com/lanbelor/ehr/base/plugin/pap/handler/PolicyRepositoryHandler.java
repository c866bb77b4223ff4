/*
 * Wraps the repository calls of PapUtilities in five operations, each an SHandlerExecRspRq
 * returned by a getter. Requests and responses carry policies as raw XML bytes. _parse turns
 * incoming bytes into DOM root elements, and _add serializes retrieved elements back to bytes.
 * Every write builds a new PapToken for the session user; retrieval sends none.
 */
package com.lanbelor.ehr.base.plugin.pap.handler;

import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.pap.PapPluginCfg;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitOrUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitOrUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.utilities.PapUtilities;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.transaction.Transaction;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The policy repository operations of the PAP plug-in ("PolicyRepositoryHandler"): XACML policies
 * and policy sets (as XML bytes) retrieved from, submitted to, updated in and discarded from the
 * policy repository (global code map SPIRIT_POLICY_REPOSITORY), on behalf of the session's user.
 */
public class PolicyRepositoryHandler extends EhrBasePluginHandler<PapPluginCfg>
{
	public static final String HANDLER_NAME = "PolicyRepositoryHandler";

	@Override
	protected String getHandlerName()
	{
		return HANDLER_NAME;
	}

	private final SHandlerExecRspRq<EhrPolicyRetrieveRsp, EhrPolicyRetrieveRq> retrieve = new SHandlerExecRspRq<EhrPolicyRetrieveRsp, EhrPolicyRetrieveRq>(this, "retrievePolicies") {
		protected EhrPolicyRetrieveRsp exec(EhrPolicyRetrieveRq rq, Transaction t) throws Exception
		{
			ArrayList<byte[]> list = new ArrayList<byte[]>();
			// Policy sets and policies are looked up independently. Either id array may be null or
			// empty and is then skipped, and the response lists sets before policies.
			if (rq.getPolicySetIds() != null && rq.getPolicySetIds().length > 0)
				_add(list, PapUtilities.retrievePolicySets(rq.getPolicySetIds(), t));
			if (rq.getPolicyIds() != null && rq.getPolicyIds().length > 0)
				_add(list, PapUtilities.retrievePolicies(rq.getPolicyIds(), t));
			t.addInfo("PolicyRepositoryHandler.retrievePolicies: " + list.size() + " found");
			return new EhrPolicyRetrieveRsp(list);
		}
	};

	private final SHandlerExecRspRq<EhrPolicySubmitRsp, EhrPolicySubmitRq> submit = new SHandlerExecRspRq<EhrPolicySubmitRsp, EhrPolicySubmitRq>(this, "submitPolicies") {
		protected EhrPolicySubmitRsp exec(EhrPolicySubmitRq rq, Transaction t) throws Exception
		{
			// A null or empty policy list fails in _parse before anything is sent to the
			// repository.
			PapUtilities.submitPolicies(t, PapToken.create(getSession().getUsr()), _parse(rq.getPolicyList()));
			return new EhrPolicySubmitRsp();
		}
	};

	private final SHandlerExecRspRq<EhrPolicyUpdateRsp, EhrPolicyUpdateRq> update = new SHandlerExecRspRq<EhrPolicyUpdateRsp, EhrPolicyUpdateRq>(this, "updatePolicies") {
		protected EhrPolicyUpdateRsp exec(EhrPolicyUpdateRq rq, Transaction t) throws Exception
		{
			PapUtilities.updatePolicies(t, PapToken.create(getSession().getUsr()), _parse(rq.getPolicyList()));
			return new EhrPolicyUpdateRsp();
		}
	};

	private final SHandlerExecRspRq<EhrPolicySubmitOrUpdateRsp, EhrPolicySubmitOrUpdateRq> submitOrUpdate = new SHandlerExecRspRq<EhrPolicySubmitOrUpdateRsp, EhrPolicySubmitOrUpdateRq>(
			this, "submitOrUpdatePolicies") {
		protected EhrPolicySubmitOrUpdateRsp exec(EhrPolicySubmitOrUpdateRq rq, Transaction t) throws Exception
		{
			Element token = PapToken.create(getSession().getUsr());
			for (Element e : _parse(rq.getPolicyList()))
			{
				// The root's local name decides the kind. PolicySet roots are keyed by
				// PolicySetId, and any other root is treated as a policy keyed by PolicyId.
				boolean isSet = "PolicySet".equals(e.getLocalName());
				String id = e.getAttribute(isSet ? "PolicySetId" : "PolicyId");
				// Each element is checked and written on its own, so a failure midway leaves the
				// earlier elements already written.
				Element existing = isSet ? PapUtilities.retrievePolicySet(id, t) : PapUtilities.retrievePolicy(id, t);
				if (existing == null)
					PapUtilities.submitPolicies(t, token, new Element[] { e });
				else
					PapUtilities.updatePolicies(t, token, new Element[] { e });
				t.addInfo("PolicyRepositoryHandler.submitOrUpdatePolicies: " + id + (existing == null ? " submitted" : " updated"));
			}
			return new EhrPolicySubmitOrUpdateRsp();
		}
	};

	private final SHandlerExecRspRq<EhrPolicyDiscardRsp, EhrPolicyDiscardRq> discard = new SHandlerExecRspRq<EhrPolicyDiscardRsp, EhrPolicyDiscardRq>(this, "discardPolicies") {
		protected EhrPolicyDiscardRsp exec(EhrPolicyDiscardRq rq, Transaction t) throws Exception
		{
			// Discard is given the stored elements rather than ids, so every requested id is first
			// retrieved. Only what the retrieve calls return is passed on.
			ArrayList<Element> list = new ArrayList<Element>();
			if (rq.getPolicySetIds() != null && rq.getPolicySetIds().length > 0)
				_addAll(list, PapUtilities.retrievePolicySets(rq.getPolicySetIds(), t));
			if (rq.getPolicyIds() != null && rq.getPolicyIds().length > 0)
				_addAll(list, PapUtilities.retrievePolicies(rq.getPolicyIds(), t));
			// If neither lookup returned anything, the call fails instead of sending an empty
			// discard.
			if (list.isEmpty())
				throw new EhrException(EhrExceptionCode.PAP, "none of the policies to discard is in the repository");
			PapUtilities.discardPolicies(t, PapToken.create(getSession().getUsr()), list.toArray(new Element[list.size()]));
			return new EhrPolicyDiscardRsp();
		}
	};

	public SHandlerExecRspRq<EhrPolicyRetrieveRsp, EhrPolicyRetrieveRq> getRetrievePoliciesExec() { return retrieve; }
	public SHandlerExecRspRq<EhrPolicySubmitRsp, EhrPolicySubmitRq> getSubmitPoliciesExec() { return submit; }
	public SHandlerExecRspRq<EhrPolicyUpdateRsp, EhrPolicyUpdateRq> getUpdatePoliciesExec() { return update; }
	public SHandlerExecRspRq<EhrPolicySubmitOrUpdateRsp, EhrPolicySubmitOrUpdateRq> getSubmitOrUpdatePoliciesExec() { return submitOrUpdate; }
	public SHandlerExecRspRq<EhrPolicyDiscardRsp, EhrPolicyDiscardRq> getDiscardPoliciesExec() { return discard; }

	/**
	 * Each element is re-read through XmlReader and serialized into its own byte array. A null
	 * array adds nothing.
	 */
	private static void _add(ArrayList<byte[]> list, Element[] elems) throws Exception
	{
		if (elems == null)
			return;
		for (Element e : elems)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlSerializer().serialize(new XmlReader().read(e), out);
			list.add(out.toByteArray());
		}
	}

	private static void _addAll(ArrayList<Element> list, Element[] elems)
	{
		if (elems != null)
			for (Element e : elems)
				list.add(e);
	}

	/**
	 * Every entry is parsed as a separate XML document, and only its root element is kept. A null
	 * or empty list is rejected with a PAP exception.
	 */
	private static Element[] _parse(ArrayList<byte[]> policies) throws Exception
	{
		if (policies == null || policies.isEmpty())
			throw new EhrException(EhrExceptionCode.PAP, "no policies given");
		Element[] a = new Element[policies.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = new XmlReader().read(policies.get(i)).getDocumentElement();
		return a;
	}
}
