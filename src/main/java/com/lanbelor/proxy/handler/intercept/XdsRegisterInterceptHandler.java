/*
 * Screens an XDS register request before it goes on, using the parsed submission already held in
 * the transaction cache. handleRq builds intercept resources from that submission and runs them
 * through the inherited interception. For each intercepted resource, handleOneInterceptedResource
 * either reports true or detaches that resource's element from the request. If nothing is left,
 * the request is either failed or answered here with a locally built success response. The
 * dispatch and response hooks throw, so only the request phase is usable.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.logging.Level;

import org.w3c.dom.Element;

public class XdsRegisterInterceptHandler extends XdsInterceptHandler{

	public XdsRegisterInterceptHandler()
		throws Exception
	{
		super();
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		ArchiveLogMessage log = trans.log();
		// Read once and used only when nothing is left: "true" in any letter case throws there,
		// while null or any other value leads to the warning path.
		String errorIfNothingLeftToSubmit = getCIValue(getHandlerCfgMap(), "errorIfNothingLeftToSubmit");
		
		log.addInfo("XdsRegisterInterceptHandler, start to create InterceptorResourceList for action :" + trans.getAction().getRqAction() + ", interceptAllIfOneIntercepted :" + getCIValue(getHandlerCfgMap(), "interceptAllIfOneIntercepted") + ", errorIfNothingLeftToSubmit :" + errorIfNothingLeftToSubmit);
		
		XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxySoapActionToXACMLActionMap, trans);
		
		// The resources come from the submission parse that TransactionCache holds for this
		// transaction, not from a fresh parse of the message.
		createResourceList(TransactionCache.getXdsRParserQRspSubRq(trans), interceptUtil, log);
		
		// Guarded so that the patient map is turned into text only when finest logging is enabled.
		if(log.shouldLog(Level.FINEST))	log.addFinest("XdsRegisterInterceptHandler, " + interceptUtil.getMapResourcesForPatIDs());
		
		log.addInfo("XdsRegisterInterceptHandler, create InterceptorResourceList finished, mapPatientSize :" + interceptUtil.getMapResourcesForPatIDs().size());
		
		// left is the count returned by the inherited interception; zero or below means no part of
		// the submission remains to forward.
		int left = interceptResourceList(trans, interceptUtil);
		
		log.addInfo("XdsRegisterIntercept, finished intercept for action, resources left :" + left);
	
		if(left <= 0){
			if(errorIfNothingLeftToSubmit != null && errorIfNothingLeftToSubmit.equalsIgnoreCase("true")){
				log.addError("XdsRegisterInterceptHandler, no resources left and errorIfNothingLeftToSubmit == TRUE, throw error, Resources :" + interceptUtil.getMapResourcesForPatIDs());
				throw new Exception("XdsRegisterInterceptHandler no resources left for action and errorIfNothingLeftToSubmit == TRUE, throw error, Resources :" + interceptUtil.getMapResourcesForPatIDs());
			}
			
			log.addWarn("XdsRegisterInterceptHandler, no resources left for action and errorIfNothingLeftToSubmit == FALSE, LOG WARN, Resources :" + interceptUtil.getMapResourcesForPatIDs());
			
			// The submitter gets a register success response built from the request's sender
			// address, action, URL and message ID, even though nothing is forwarded.
			trans.setRspMessage(XdsUtil.createXDSRegisterSuccessRsp(trans.getSndAddress(), trans.getAction(), trans.getRqUrl(), trans.getSndMsgID(), log));
			
			// Returning true marks that the transaction now carries its own response.
			return true;
		}
		
		return false;
	}

	
	@Override
	protected boolean handleOneInterceptedResource(InterceptorResource resource, ArchiveLogMessage log)
		throws Exception
	{
		// Unlike errorIfNothingLeftToSubmit, this is a case-sensitive check, so only the exact
		// lowercase "true" enables it.
		String interceptAllIfOneIntercepted = getCIValue(getHandlerCfgMap(), "interceptAllIfOneIntercepted");
		
		if(interceptAllIfOneIntercepted != null && interceptAllIfOneIntercepted.equals("true")){
			log.addInfo("XdsRegisterInterceptHandler, interceptAllIfOneIntercepted == TRUE!");
			
			return true;
		}
		
		// Detaching the element from its parent changes the request DOM in place, so only this
		// resource is dropped from what is sent on.
		Element parent = (Element) resource.getResource().getParentNode();
		parent.removeChild(resource.getResource());
		
		return false;
	}
	
	/**
	 * Both remaining phase hooks throw, so a configuration that reaches them fails the
	 * transaction.
	 */
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		throw new Exception("XdsRegisterInterceptHandler is a RSP handler but handleDispatch was called! ProxyService :" + trans + "\n service:" + service);
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		throw new Exception("XdsRegisterInterceptHandler is a RQ handler but handleRsp was called! ProxyService :" + trans + "\n service:" + service);
	}

}
