/*
 * Enforces policy on the results of an XDS query response. It builds per-patient resources from
 * the transaction's cached document list and enforces the policy. Each denied entry is removed
 * from the result, and a placeholder is added when "anonymizedResult" is configured as true. The
 * request and dispatch hooks throw, so only the response path is supported.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * general Query intercept handler
 *
 */
public class XdsQueryInterceptHandler extends XdsInterceptHandler
{
	public XdsQueryInterceptHandler()
	throws Exception
	{
		super();
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{
		// Reaching the request path is treated as a configuration error.
		throw new Exception("XdsQueryInterceptHandler is a RSP handler but handleRq was called ProxyService :"+trans+"\n service:"+service);
	}	
	
	
	@Override
	protected boolean handleOneInterceptedResource(InterceptorResource resource,ArchiveLogMessage log)
	throws Exception
	{	
        // The parent is captured before removeChild detaches the element, because clearOneResource
        // needs it to append the placeholder.
        Element parent=(Element)resource.getResource().getParentNode();
        //remove from org result
        parent.removeChild(resource.getResource());
        
		// Only "true", in any letter case, puts in a placeholder; a missing or other value just
		// removes the entry.
		String anonymizedResult=getCIValue(getHandlerCfgMap(),"anonymizedResult");
		if (anonymizedResult!=null && anonymizedResult.equalsIgnoreCase("true"))
		{
			if (log.shouldLog(Level.FINEST)==true)
				log.addInfo("XdsInterceptBase, anonymizedResult == TRUE set org status and UUID :"+resource.getResourceID());

			clearOneResource(resource,parent, log);
		}
		else
		{
			if (log.shouldLog(Level.FINEST)==true)
				log.addFinest("XdsQueryIntercept, anonymizedResult == FALSE remove UUID :"+resource.getResourceID());
		}
		// Always false, so the base keeps processing the other resources and counts this one as
		// removed.
		return false;
	}
			
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service)throws Exception
	{
		throw new Exception("XdsQueryInterceptHandler is a RSP handler but handleDispatch was called ProxyService :"+trans+"\n service:"+service);
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service)throws Exception
    {
    	//the util to intercept the msg
    	XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxySoapActionToXACMLActionMap,trans);
    	ArchiveLogMessage log=trans.log();
    	
    	log.addInfo("XdsQueryIntercept, start to create InterceptorResourceList for action :"+trans.getAction().getRqAction()+", anonymizedResult :"+getCIValue(getHandlerCfgMap(),"anonymizedResult"));
		// The list-of-documents overload clears the map and needs "enforcementAttributesDoc";
		// subsets are not enforced on this path.
		createResourceList(TransactionCache.getXdsRParserQRspSubRq(trans),interceptUtil, log);
        
		if ( log.shouldLog(Level.FINEST)==true)
        	log.addFinest("XdsQueryIntercept, "+interceptUtil.getMapResourcesForPatIDs());//one list per patient
       	
        //enforce the policy and intercept the message
    	interceptResourceList(trans, interceptUtil);

    	return false;
    }
}
