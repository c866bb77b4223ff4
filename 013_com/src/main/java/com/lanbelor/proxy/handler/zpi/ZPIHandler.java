/*
 * Routes each proxied request or response to a forwarder chosen by its SOAP action. A static table
 * maps HL7 v3 action URNs to ZPIForward subclasses. The request and response hooks look up the
 * class for the matching action, create a fresh instance and return that instance's forward
 * result. Actions not in the table are left untouched and reported as false.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Hashtable;

/**
A subclass of ProxyRqRspBaseInjectionHandler that handles ZPIProxy calls.
 */
public class ZPIHandler extends ProxyRqRspBaseInjectionHandler {
	protected String handlerName = ZPIHandler.class.getSimpleName();
	
	/**
	 * Shared by all instances and filled once when the class loads. Several feed actions share one
	 * forwarder class. Any class added here needs an accessible no-argument constructor, because
	 * it is created through Class.newInstance.
	 */
	private static Hashtable<String, Class<? extends ZPIForward>> FORWARD_HASHTABLE = new Hashtable<String, Class<? extends ZPIForward>>();
	static { 
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201301UV02", PIXFeedForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201302UV02", PIXFeedForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201303UV02", PIXFeedForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201304UV02", PIXFeedForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201306UV02", PDQForward.class); // PDQ
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201310UV02", PIXQueryForward.class); // PIXQuery
	}
	

	/**
	Create a new ZPIHandler
	*/
	public ZPIHandler() throws Exception, ClassNotFoundException{
		super();
	}

	/**
	Initializes the ZPIHandler. 
	@param handlerCfgMap Config map of this handler
	@param index Index of this Handler in the Array of the ProxyService
	@param log The action logger for this Object
	*/
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log)throws Exception,ClassNotFoundException{
		super.init(handlerCfgMap, index, log);
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		// Routes by the response-side action. For example, a response action of
		// urn:hl7-org:v3:PRPA_IN201310UV02 builds a new PIXQueryForward and returns its forward
		// result, while an action missing from the table returns false without forwarding.
		boolean ret   = false;
		String  soapAction = trans.getAction().getRspAction();
		Class<? extends ZPIForward> forwardClass = FORWARD_HASHTABLE.get(soapAction);
		if(forwardClass != null){
			// A new forwarder is built for every call, so no forwarder instance is shared between
			// transactions handled here.
			ret = forwardClass.newInstance().forward(trans);
		}
		return ret;
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		// Same lookup as handleRsp but keyed by the request action, so one table serves both
		// directions.
		boolean ret   = false;
		String  soapAction = trans.getAction().getRqAction();
		Class<? extends ZPIForward> forwardClass = FORWARD_HASHTABLE.get(soapAction);
		if(forwardClass != null){
			ret = forwardClass.newInstance().forward(trans);
		}
		return ret;
	}

}
