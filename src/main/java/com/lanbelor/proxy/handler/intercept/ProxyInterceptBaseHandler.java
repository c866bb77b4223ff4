/*
 * Shared base for intercept handlers. init reads three optional settings and fills in defaults.
 * Subclasses build an InterceptorResourceList and call enforce, which checks for a token and a
 * policy set and then sends both to one of three XACML engines, chosen by the device's configured
 * enforcement name. After enforcement, each resource's obligation element, if it has one, is
 * passed to a further handler, and subclasses read the outcome from each resource. init must run
 * before enforce so the config fields hold their defaults.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.pepinterface.PEPInterface;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class ProxyInterceptBaseHandler extends ProxyBaseInjectionHandler
{

	public ProxyInterceptBaseHandler() throws Exception, ClassNotFoundException
	{
		super();
	}

	/**
	 * Name of the transaction-cache group holding the policy; RqActionInterceptHandler passes it
	 * to PolicyResolverHandler to fetch the policy set.
	 */
	protected String policyTransCacheGroup = null;

	//name of the map which translates incoming SoapActions into the respective XACML actions
	protected String proxySoapActionToXACMLActionMap = null;

	/**
	 * Passed unchanged to whichever PEP enforcement call runs.
	 */
	protected boolean validateSchema = false;

	/**
	 * Points to the list given to the most recent enforce call that reached an engine; each such
	 * call on this instance overwrites it.
	 */
	protected InterceptorResourceList resourceList;

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception
	{
		super.init(handlerCfgMap, index, log);
		this.policyTransCacheGroup = this.getCfgValueStr("policyTransCacheGroup");
		// Only null falls back to "default" here; an empty string is kept, unlike the SOAP-action
		// map below, where empty also falls back.
		if (this.policyTransCacheGroup == null)
		{
			//not mandatory
			this.policyTransCacheGroup = "default";
		}

		this.proxySoapActionToXACMLActionMap = this.getCfgValueStr("proxySoapActionToXACMLActionMap");
		if (this.proxySoapActionToXACMLActionMap == null || this.proxySoapActionToXACMLActionMap.length() == 0)
		{
			//not mandatory
			this.proxySoapActionToXACMLActionMap = "ProxySoapActionToXACMLAction";
		}

		this.validateSchema = getCfgValueBool("validateEnforceSchema");

	}

	/**
	 * Convenience overload with no parameter map; the PEP then receives null through
	 * setMapWithParameters.
	 */
	protected void enforce(ProxyTransaction proxyTrans, Element policySet, InterceptorResourceList resList,
			boolean validateSchema) throws Exception
	{

		enforce(proxyTrans, policySet, resList, validateSchema, null);
	}

	/**
	 * Checks run in order: a missing MXUAToken throws a plain Exception, then a null policySet
	 * throws the no-policy ProxyException, and only then is an engine chosen. For example, with
	 * the enforcement name "herasaf", enforcePolicySetHerasaf runs, the list is stored, and
	 * obligations are processed.
	 */
	protected void enforce(ProxyTransaction proxyTrans, Element policySet, InterceptorResourceList resList,
			boolean validateSchema, HashMap<String, Object> mapWithParameters) throws Exception
	{
		
		MXUAToken token = proxyTrans.getMXUAToken();
		proxyTrans.log().addFinest("Me is in enforce with the hashmap");
		
		if (token != null)
		{
			if (policySet != null)
			{
				PEPInterface pep = new PEPInterface(proxyTrans.log());

				// The point of use is computed once and reused both in the log line and as an
				// argument to the engine call.
				String pou = ProxyUtil.getPoU(proxyTrans);

				// Set before any engine call so the chosen engine can see the extra parameters;
				// the map may be null.
				pep.setMapWithParameters(mapWithParameters);
				// The enforcement name is matched exactly against "sun", "herasaf" and "remotePDP"
				// in that order.
				if (ProxyDevice.instance(proxyTrans.log()).getUsedEnforcementImpl().equals("sun"))
				{
					proxyTrans.log().addFine(
							"ProxyInterceptBaseHandler with enforcePolicySetSunXACML start (enforceWithSunXacml)"
									+ " PoU of TRC :" + pou);
					pep.enforcePolicySetSunXACML(token.getSamResult().getAuthnAssertion(), policySet,
							resList, ProxyUtil.getSndCountryIsoCode(proxyTrans), pou, validateSchema);
					// Stored before the obligations run, so resourceList is the same list
					// enforceObligation walks.
					resourceList = resList;

					//obligation
					enforceObligation(resourceList, proxyTrans, policySet);

				}
				else
				{
					if (ProxyDevice.instance(proxyTrans.log()).getUsedEnforcementImpl().equals("herasaf"))
					{
						proxyTrans
								.log()
								.addFine(
										"ProxyInterceptBaseHandler "
												+ "with enforcePolicySetHerasaf start (enforceWithHerasafXacml)"
												+ " PoU of TRC :" + pou);
						pep.enforcePolicySetHerasaf(token.getSamResult().getAuthnAssertion(), policySet, resList,
								ProxyUtil.getSndCountryIsoCode(proxyTrans), pou, validateSchema);
						resourceList = resList;

						// obligation
						proxyTrans.log().addFinest("Enforced the policy. Now running the obligations");
						enforceObligation(resourceList, proxyTrans, policySet);
						proxyTrans.log().addFinest("Enforced the obligations. ");

					}
					else
					{
						if (ProxyDevice.instance(proxyTrans.log()).getUsedEnforcementImpl().equals("remotePDP"))
						{
							proxyTrans
									.log()
									.addFine(
											"ProxyInterceptBaseHandler "
													+ "with enforcePolicySetRemote start (enforcePolicySetRemote)"
													+ " PoU of TRC :" + pou);
							pep.enforcePolicySetRemote(token.getSamResult().getAuthnAssertion(), policySet,
									resList, ProxyUtil.getSndCountryIsoCode(proxyTrans), pou, validateSchema);
							resourceList = resList;

							// obligation
							enforceObligation(resourceList, proxyTrans, policySet);
						}
						else
						{
							// Any other name, including a case variant such as "Sun", ends here
							// without enforcing anything.
							throw new Exception("ProxyInterceptBaseHandler,"
									+ "interceptedResource unknown enforcementImpl :"
									+ ProxyDevice.instance(proxyTrans.log()).getUsedEnforcementImpl());
						}
					}
				}
			}
			else
			{
				throw ProxyException.createProxyErroNoPolFound();
			}
		}
		else
		{
			throw new Exception("ProxyInterceptBaseHandler, NO token found !!"
					+ " MXUAToken == NULL unable to handle interceptResourceList ....");
		}
	}

	/**
	 * Walks every resource in the list. Null resources and resources without an obligation element
	 * are only logged. For each obligation element, the element is serialized to the finest log
	 * and then handed to callHandler, together with the request and response messages, the policy
	 * set and the transaction.
	 */
	private void enforceObligation(InterceptorResourceList resList, ProxyTransaction proxyTrans, Element policySet)
			throws Exception
	{

		int size = resList.size();
		proxyTrans.log().addFinest("In the obligation dispatcher: resources left: " + size);
		
		Collection<InterceptorResource> collection = resList.values();
		Iterator<InterceptorResource> it = collection.iterator();
		while (it.hasNext())
		{
			InterceptorResource res = it.next();
			proxyTrans.log().addFinest("OBLIGATION: In the inner for loop");

			if (res != null)
			{
				
				Element obligationElement = res.getObligationElement();
				proxyTrans.log().addFinest("OBLIGATION: res is not null");
				proxyTrans.log().addFinest("OBLIGATION: serializing the obligation element");
				
				if (obligationElement != null)
				{				
					// Serialization only feeds the finest-level log line; it has no effect on the
					// call below.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					new XmlSerializer().serialize(obligationElement, baos);
					proxyTrans.log().addFinest("OBLIGATION ELEMENT: " + baos);
				}
				else
				{
					proxyTrans.log().addFinest("OBLIGATION: obligation element is null");
				}

				if (obligationElement != null)
				{
					proxyTrans.log().addFinest("OBLIGATION: obligation element is not null");

					proxyTrans.log().addFinest("OBLIGATION: before the call handler");

					// Every obligation, whatever its content, is routed to the handler registered
					// under this one fixed identifier.
					String id = "C2SObligationIdentifiers";

					callHandler(id, obligationElement, proxyTrans.getRqMessage(), proxyTrans.getRspMessage(),
							policySet, proxyTrans.log(), proxyTrans);
					proxyTrans
							.log()
							.addFinest(
									"OBLIGATION: after the call element: the document has been already submitted, if any");
				}
			}
			else
			{
				proxyTrans.log().addFinest("OBLIGATION Nothing to enforce, res is null");
			}
		}
	}

	/**
	 * Single configuration line; subclasses such as RqActionInterceptHandler prepend it to their
	 * own lines when logging at init.
	 */
	public String cfgToString()
	{
		return "\t\t\t\t------- policyTransCacheGroup '" + policyTransCacheGroup
				+ "', proxySoapActionToXACMLActionMap '" + proxySoapActionToXACMLActionMap + "', validateSchema '"
				+ validateSchema + "'";

	}
}
