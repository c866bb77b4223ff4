package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.sun.xacml.ctx.Attribute;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Response-only handler. It removes patient subjects from a PRPA_IN201306UV02 response using the
 * configured SPath list. The request and dispatch entry points throw.
 */
public class FindPatientsInterceptHandler extends ProxyInterceptBaseHandler
{

	/**
	 * Built once when the class loads and shared by every instance. It selects every
	 * controlActProcess/subject under the response root, so each matched node is one patient.
	 */
	public static CNode cNodeSubject = null;

	private String xacmlAction = null;
	private Attribute action = null;

	static
	{
		try
		{
			// This can only fail on the fixed expression, so the exception is rethrown unchecked
			// and class initialisation fails.
			cNodeSubject = new CNode(new CExpression(
					"v3:PRPA_IN201306UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/subject"));
		}
		catch (Exception e)
		{
			//Should not happen, BUILD in expressions
			throw new RuntimeException(e);
		}
	}

	/**
	 * @category Constructors
	 */
	public FindPatientsInterceptHandler() throws Exception
	{
		super();
	}

	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
	{
		throw new Exception(
				"FindPatientsInterceptHandler handleDispatch is not support - this handler can only be used for RESPONSE");
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{
		throw new Exception(
				"FindPatientsInterceptHandler handleDispatch is not support - this handler can only be used for RESPONSE");
	}

	@Override
	public ProxyBaseInjectionHandler reInstantiate(ProxyTransaction trans) throws Exception
	{

		FindPatientsInterceptHandler newI = new FindPatientsInterceptHandler();
		newI.fill4ReInstantiate(this, trans.log());

		return newI;
	}

	@Override
	public ProxyBaseInjectionHandler reInstantiate4Transaction(ProxyTransaction trans) throws Exception
	{
		//the handler instance for this transaction comes from the transaction cache
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer(
				"FindPatientsInterceptHandler" + ".reInstantiate4Transaction");
		trans.log().fine("FindPatientsInterceptHandler - start to reInstantiate4Transaction");
		// The instance bound to this transaction comes from the transaction cache. Both hashes are
		// logged to show whether it is a different object from this one.
		ProxyBaseInjectionHandler i = TransactionCache.getTransactionHandlerInstance(this, trans);
		trans.log().fine(
				"FindPatientsInterceptHandler - reInstantiate4Transaction - oldHash is :" + this.hashCode()
						+ ", newHash is :" + i.hashCode());

		tm.stopTimer();
		return i;

	}

	/*
	 * The response contains zero or more patients (subjects). Each of them becomes a resource
	 * which is filtered out of the response if it is not allowed.
	 */
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
	{

		//Create the list of resources (one per patient subject)
		InterceptorResourceList resList = createResourceList(trans);

		// Defaults to true when not configured. False always throws, because SPath is the only
		// enforcement here.
		if (getCfgValueBool("enforceWithSPath", true))
		{
			//remove the patients which are not allowed
			enforceWithSPath(trans, resList);
			// Order matters: enforceWithSPath must set the allowed flag on every resource first,
			// because sortOutResources removes each resource that is not allowed.
			sortOutResources(trans, resList);
			return false;
		}
		else
		// NOT IMPLEMENTED !
		{
			throw new Exception(
					"FindPatientsInterceptHandler only enforceWithSPath can be used - XACML not implemented");
		}

	}

	private InterceptorResourceList createResourceList(ProxyTransaction trans) throws Exception
	{

		ArchiveLogMessage log = trans.log();
		log.info("FindPatientsInterceptHandler start to createResourceList - handler hash: " + this.hashCode());
		TransactionTimer tm = log.addOrCreateTransactionTimer("FindPatientsInterceptHandler"
				+ ".createInterceptorResourceList");
		//get all subject elements 
		ArrayList<Node> subjects = XmlInspector.compareNodes(trans.getRootElemFromRsp(), cNodeSubject);
		// Zero subjects give an empty list, and nothing is removed later.
		log.info("FindPatientsInterceptHandler found '" + subjects.size() + "' subjects in rootElement of Body");

		TransactionTimer tm1 = tm.addChild("createResourceList");
		// The list is built with this handler's action field.
		InterceptorResourceList resList = new InterceptorResourceList(this.action);

		for (Node s : subjects)
		{
			//the resource holds the subject element, its id is the node hash
			//we put a list with the XacmlAttributes empty
			ArrayList<XACMLAttribute> xacmlAttList = new ArrayList<XACMLAttribute>();
			// The id is the node's hashCode as decimal text, and the list is keyed by it. A
			// repeated id would replace the earlier entry, and only that one would be evaluated.
			InterceptorResource res = new InterceptorResource((Element) s, s.hashCode() + "", "PATIENT", xacmlAttList);
			resList.put(res.getResourceID(), res);
		}

		tm1.stopTimer();
		tm.stopTimer();
		return resList;

	}

	private void enforceWithSPath(ProxyTransaction trans, InterceptorResourceList resList) throws Exception
	{
		//it is only possible to remove the resource information from the response !

		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("FindPatientsInterceptHandler.enforceWithSPath");

		// get the configured SPath list
		CodeMap cm = getCodeMap(getCfgValueStrNotNull("SPathList"), true);

		//Loop over all resources in list
		Collection<InterceptorResource> col = resList.values();

		// One interceptor over the SPath code map serves every resource of this response.
		SPathInterceptor interceptor = new SPathInterceptor(cm, trans);
		for (InterceptorResource res : col)
		{

			// CALL SPath Interceptor WITH resource
			SPathInterceptor.SPathInterceptorResponse rsp = interceptor.evaluate(res);
			if (rsp.result())
			{
				res.setAllowed(true);
			}
			else
			{
				//keep the reason at the resource
				res.setOutcome(rsp.reason());
				res.setAllowed(false);
			}
		}

		tm.stopTimer();
	}

	//Removes all not allowed resources from the response
	private void sortOutResources(ProxyTransaction trans, InterceptorResourceList resList) throws Exception
	{
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("FindPatientsInterceptHandler.sortOutResources");

		Collection<InterceptorResource> col = resList.values();
		int removed = 0;

		for (InterceptorResource res : col)
		{
			if (!res.isAllowed())
			{
				removed++;
				trans.log().info(
						"FindPatientsInterceptHandler, sortOut NOT allowed Resource :" + res.getResourceID()
								+ ", reason :" + res.getOutcome());
				if (trans.log().shouldLogFinest())
				{
					trans.log().finest(
							"FindPatientsInterceptHandler, sortOut NOT allowed Resource :"
									+ ProxyUtil.elemToString(res.getResource()));
				}
				// Detaches the subject element from the response DOM, so the forwarded response no
				// longer carries this patient. The element must still have a parent.
				res.getResource().getParentNode().removeChild(res.getResource());
			}
		}

		// Example: 5 subjects with 2 denied gives left = 3.
		int left = resList.size() - removed;
		trans.log().info(
				"FindPatientsInterceptHandler, removed '" + removed + "' resources, resources left :" + left);

		tm.stopTimer();

		// Fires only when something was removed and nothing remains. A response that arrived with
		// no subjects passes through empty. With IgnoreInsufficientRightsError set, an emptied
		// response is returned instead. Example: 3 subjects, 3 denied, flag unset gives an
		// insufficient-rights error.
		if (removed > 0 && left == 0 && !getCfgValueBool("IgnoreInsufficientRightsError"))
		{
			trans.log()
					.addWarn(
							"FindPatientsInterceptHandler, ProxyException.createProxyErrorInsufficientRights (left == 0 && oneIntercepted && !ignoreInsufficientRightsError)");
			//In case of no resource left do not return an empty result, 
			//but an explicit exception
			throw ProxyException.createProxyErrorInsufficientRights("All Patients intercepted - countRemoved :"
					+ removed);
		}
	}

}
