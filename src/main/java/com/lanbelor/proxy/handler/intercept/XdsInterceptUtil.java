/*
 * Holds the interception state for one transaction. That is the SOAP message under check (the
 * request or the response, depending on the transaction's direction), the XACML action mapped from
 * the request's SOAP action, the action Attribute built from it, an optional policy and the
 * per-patient resource map. The handlers fill this map and then read it back to enforce.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URI;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Util class to intercept a XDS-Message
 *
 */
public class XdsInterceptUtil
{
    //one interceptorResourceList per patient, one msg could contain objs of many patients ....
	private HashMap<String,InterceptorResourceList> mapResourcesForPatIDs=new HashMap<String,InterceptorResourceList>();
	//the used action
	private String xacmlAction=null;
	//the message to intercept
	private SOAPMessage msgToIntercept=null;

	//action used for the created resource lists
	private Attribute action=null;
	
	
	/**
	 * When this is null, the handler looks up a policy per patient in the transaction cache.
	 */
	private Element policy=null;

	public XdsInterceptUtil(ProxyTransaction trans)
	throws Exception
	{
		// Uses the map name "ProxySoapActionToXACMLAction" to translate SOAP actions.
		this("ProxySoapActionToXACMLAction",trans);
	}
	
	public XdsInterceptUtil(String proxySoapActionToXACMLActionMap,ProxyTransaction trans)
	throws Exception
	{
		
		// The action always comes from the request's action, even when the response is the message
		// being intercepted.
		xacmlAction=ProxyUtil.getXacmlActionForSoapAction(proxySoapActionToXACMLActionMap,trans.getAction().getRqAction(), trans.log());
		
		if (trans.isRq()==true)
		{
			msgToIntercept=trans.getRqMessage();
		}
		else
		{
			msgToIntercept=trans.getRspMessage();
		}
		
		//the attribute to store
       	action = new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:action:action-id"),null,null,new StringAttribute(getXacmlAction()));
       	if (trans.log().shouldLog(Level.FINEST)==true)
       		trans.log().addFinest("XdsRetrieveIntercept, intercept XACML-ACTION :\n"+action.encode());

		// A transaction with no message in the selected direction cannot be intercepted and fails
		// construction.
		if (msgToIntercept==null)
			throw new Exception("XdsInterceptUtil, SoapMsgToIntercept == null");
	}
	
	public void setPolicy(Element policy)
	{
		this.policy=policy;
	}
	
	public Element policy()
	{
		return policy;
	}
	
	/**
	 * Unlike the handler's version, the caller supplies the action. It applies only when a
	 * patient's list is created; an existing list keeps the action it was made with.
	 */
	public void addToResourceList(String patID,InterceptorResource interRes,Attribute action,ArchiveLogMessage log)
	throws Exception
	{
       	InterceptorResourceList resList=mapResourcesForPatIDs.get(patID);
    	if (resList==null)
    	{
    		if ( log.shouldLog(Level.FINE)==true)
    			log.addFine("XdsInterceptBase, create InterceptorResourceList for patient :"+patID);
        	resList=new InterceptorResourceList(action);
        	mapResourcesForPatIDs.put(patID, resList);
    	}
    	resList.put(interRes.getResourceID(), interRes);
	}
	
	/**
	 * @return the xacmlAction
	 */
	public String getXacmlAction()
	{
		return xacmlAction;
	}

	/**
	 * @return the msgToIntercept
	 */
	public SOAPMessage getMsgToIntercept()
	{
		return msgToIntercept;
	}

	/**
	 * @return the mapResourcesForPatIDs
	 */
	public HashMap<String,InterceptorResourceList> getMapResourcesForPatIDs()
	{
		// Returns the live map; the handlers clear and fill it through this reference.
		return mapResourcesForPatIDs;
	}

	/**
	 * @return the action
	 */
	public Attribute getAction()
	{
		return action;
	}
	
	/**
	 * Replacing the message changes what the parser-based createResourceList reads, because that
	 * overload takes its input from getMsgToIntercept.
	 */
	public void setMsgToIntercept(SOAPMessage msgToIntercept)
	{
		this.msgToIntercept = msgToIntercept;
	}
}
