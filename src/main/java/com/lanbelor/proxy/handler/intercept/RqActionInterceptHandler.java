/*
 * Request-side handler that authorizes the incoming SOAP action itself. It maps the action to a
 * single resource through a configured code map, then enforces the cached policy set on that
 * resource. On denial it either throws an insufficient-rights error or replaces the response with
 * an XDS register success reply. Only handleRq does work; handleDispatch and handleRsp always
 * throw, so the handler must be configured for requests only.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.security.PolicyResolverHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.sun.xacml.attr.StringAttribute;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.net.URI;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class RqActionInterceptHandler extends ProxyInterceptBaseHandler
{

	public RqActionInterceptHandler() throws Exception, ClassNotFoundException
	{
		super();
	}

	/**
	 * Name of the code map from SOAP action to CodeItem; unlike the base settings, it gets no
	 * default when missing.
	 */
	private String proxySoapActionToResourceMap = null;

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception
	{
		super.init(handlerCfgMap, index, log);

		proxySoapActionToResourceMap = this.getCfgValueStr("proxySoapActionToResourceMap");

		log.addInfo("RqActionInterceptHandler init, CFG :" + cfgToString());
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{

		//Enforce the policy against the SoapAction of the request

		ArchiveLogMessage log = trans.log();
		log.addInfo("RqActionInterceptHandler start to handle for RqAction :" + trans.getAction().getRqAction());

		// Built from the base class's action map name; it supplies the XACML action given to the
		// resource list below.
		XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxySoapActionToXACMLActionMap, trans);
		TransactionTimer tmen = log.addOrCreateTransactionTimer("RqActionInterceptHandler" + ".EnforcePolicySet("
				+ ProxyDevice.instance(log).getUsedEnforcementImpl() + ")");
		// Made the log's current timer for this enforcement and stopped just before returning.
		log.setTransactionTimer(tmen);

		log.addInfo("RqActionInterceptHandler start to interceptResourceList for action '"
				+ trans.getAction().getRqAction() + "'");

		// If nothing is cached for the group and this yields null, enforce later throws the
		// no-policy error.
		Element policySet = PolicyResolverHandler
				.getSinglePolicyFromTransactionCache(trans, policyTransCacheGroup);

		// Keyed by the request's SOAP action. The item's classification is parsed as a URI, so a
		// malformed value makes new URI throw. The item's value becomes both the string attribute
		// value and the resource ID. An action absent from the map throws below.
		CodeItem ci = (CodeItem) getCodeMap(proxySoapActionToResourceMap, true).get(trans.getAction().getRqAction());
		if (ci == null)
			throw new Exception("RqActionInterceptHandler, SoapAction NOT found in proxySoapActionToResourceMap '"
					+ proxySoapActionToResourceMap + "' action :" + trans.getAction().getRqAction());

		//### Create the InterceptorResourceList with the XACML action of this request
		InterceptorResourceList resList = new InterceptorResourceList(interceptUtil.getAction());

		//### create XACMLAttributes and add them to just one resource 
		ArrayList<XACMLAttribute> attributes = new ArrayList<XACMLAttribute>();
		//add simple XACML-AttributeValue attribute
		attributes.add(new XACMLAttribute("action", new URI(ci.getClassification()), null, null,
				new StringAttribute(ci.getValue())));

		//the resource has no element, only the resourceID and the attributes
		InterceptorResource res = new InterceptorResource(null, ci.getValue(), "SOAP_ACTION_RQ", attributes);

		log.addInfo("RqActionInterceptHandler start enforce resource :\n" + res);

		resList.put(res.getResourceID(), res);

		// Uses the overload without a parameter map; it throws if the transaction carries no
		// MXUAToken.
		enforce(trans, policySet, resList, validateSchema);
		log.addFine("XdsInterceptBase, enforcePolicySet end");

		log.addInfo("RqActionInterceptHandler end enforce resource :\n" + res);

		// The allowed flag is read only after enforce has run on this single resource.
		if (!res.isAllowed())
		{
			// Defaults to true, so a denial becomes an insufficient-rights ProxyException unless
			// explicitly configured otherwise.
			if (getCfgValueBool("useInsufficientRights", true))
			{
				throw ProxyException.createProxyErrorInsufficientRights("SoapAction NOT allowed :"
						+ trans.getAction().getRqAction() + ", resourceID :" + res.getResourceID() + ", outcome :"
						+ res.getOutcome());

			}
			else
			{
				// With the error disabled, the denied request gets a register success response
				// built from the sender address, action, request URL and sender message ID.
				trans.setRspMessage(XdsUtil.createXDSRegisterSuccessRsp(trans.getSndAddress(),
						trans.getAction(), trans.getRqUrl(), trans.getSndMsgID(), log));
			}
		}
		tmen.stopTimer();
		// Every path that does not throw returns false, whether the action was allowed or denied.
		return false;
	}

	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
	{
		throw new Exception(
				"RqActionInterceptHandler is a RQ handler but handleDispatch was called! ProxyService :"
						+ trans + "\n service:" + service);
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
	{
		throw new Exception("RqActionInterceptHandler is a RQ handler but handleRsp was called! ProxyService :"
				+ trans + "\n service:" + service);
	}

	@Override
	public String cfgToString()
	{
		// Base settings first, then this handler's map name, each on its own line.
		return "\n"
				+ super.cfgToString()
				+ "\n"
				+ "\t\t\t\t------- proxySoapActionToResourceMap '"
				+ proxySoapActionToResourceMap + "'";

	}
}
