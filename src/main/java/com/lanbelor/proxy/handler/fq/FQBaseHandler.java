/*
 * Base for handlers that put proxied SOAP messages into a forward queue for later processing. init
 * reads the queue settings from the handler configuration. The dispatch, request, response and
 * error hooks each call the subclass's queueMessage with a trigger label, and the
 * addMessageToQueue overloads fill in the configured settings. The static addMessageToQueue
 * serializes the SOAP message once, resolves a forward group, and creates one ForwardDto per
 * destination carrying the bytes, the logging context and routing properties, then hands each DTO
 * to ProxySoapFwHandler. Any Throwable from the hooks is wrapped in an Exception.
 */
package com.lanbelor.proxy.handler.fq;

import ca.uhn.hl7v2.HL7Exception;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimer;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

public abstract class FQBaseHandler extends ProxyBaseInjectionHandler {
	protected String threadGroup = null; 
	protected String[] destinations = null;
	protected String processingService = null;
	protected int initRetry = 0;
	protected String processingTimeout = null;
	protected boolean createSuccessRsp = false;
	protected boolean onlyQueueOnSuccessRsp = true; 
	protected boolean useDestinationAsGroup = false;
	/**
	 * The field starts as false, but init sets it to true when the setting is absent.
	 */
	protected boolean processAsynch = false;
	/**
	 * Set only through setAdditionalProps and not by init; null means no extra properties.
	 */
	protected Map<String,String> additionalProps = null;
	
	public FQBaseHandler() throws Exception, ClassNotFoundException {
	}
	
	public void setAdditionalProps(Map<String,String> additionalProps) {
		this.additionalProps =additionalProps;
	}
    
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
		threadGroup = getCfgValueStr("threadGroup", "defaultGr");
		initRetry = getCfgValueInt("initRetry", 0);
		// The default joins the system SOAP connection and read timeouts with a comma, e.g.
		// "30000,60000", and is later sent as the timeout property.
		processingTimeout = getCfgValueStr("processingTimeout", SSysCfgImpl.instance().getSoapConnectionTimeout() + "," + SSysCfgImpl.instance().getSoapReadTimeout());
		createSuccessRsp = getCfgValueBool("createSuccessRsp", false);
		onlyQueueOnSuccessRsp = getCfgValueBool("onlyQueueOnSuccessRsp", true);
		useDestinationAsGroup = getCfgValueBool("useDestinationAsGroup", false);
		processAsynch = getCfgValueBool("processAsynch", true);
		String dst = getCfgValueStr("destinations", "NO_DESTINATION");
		// Only a non-empty value is split: "a,b" gives two destinations and one DTO each, while
		// the default NO_DESTINATION gives a single destination with that name.
		if(dst != null && dst.length() > 0) {
			destinations = dst.split(",");
		}
		// There is no default; a null value makes addMessageToQueue derive a service URL from the
		// request URL.
		processingService = getCfgValueStr("processingService");
		log.info("FQBaseHandler init :" + threadGroup);
		
	}
	
	/**
	 * Subclasses decide here whether and what to queue; triggerMethod is DISPATCH, RQ, RSP or
	 * ERROR, as passed by the hooks below.
	 */
	protected abstract void queueMessage(ProxyTransaction trans, String triggerMethod) throws Throwable;
	protected abstract SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable;
	protected abstract ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable;
	
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		try {
			queueMessage(trans, "DISPATCH");
			trans.log().info("FQBaseHandler - 'handleDispatch' call 'getSuccessAck' for service '" +
    				trans.getService().getProxyServiceName() + "' and action '" + 
					trans.getAction().getRqAction() + "'");
			// Dispatch always queues first and then replaces the response with the subclass's
			// success acknowledgement.
			trans.setRspMessage(getSuccessAck(trans));
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
	
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		try {
			queueMessage(trans, "RQ");
			// Without createSuccessRsp, processing continues after queuing; with it, a synthetic
			// ack becomes the response and true is returned.
			if(!createSuccessRsp) return false;
			trans.log().info("FQBaseHandler - 'handleRq' createSuccessRsp == true - call 'getSuccessAck' for service '" +
    				trans.getService().getProxyServiceName() + "' and action '" + 
					trans.getAction().getRqAction() + "' - cancle rest of processing");
			trans.setRspMessage(getSuccessAck(trans));
			return true;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
	
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		try {
			// evaluateRsp controls queuing only when onlyQueueOnSuccessRsp is set; otherwise every
			// response is queued.
			if(onlyQueueOnSuccessRsp) {
				if(evaluateRsp(trans).isError()) {
					trans.log().warn("FQBaseHandler - 'handleRsp' onlyQueueOnSuccessRsp == true - but RSP is NOT SUCCESS - do NOT queue message for service '" +
		    				trans.getService().getProxyServiceName() + "' and action '" + 
		    				trans.getAction().getRqAction() + "' on handleRsp ");
					return false;	
				} else if(trans.log().shouldLogFine()) {
					trans.log().fine("FQBaseHandler - 'handleRsp' onlyQueueOnSuccessRsp == true - RSP is SUCCESS - do queue message for service '" +
		    				trans.getService().getProxyServiceName() + "' and action '" + 
		    				trans.getAction().getRqAction() + "' on handleRsp ");
				}
			}
			queueMessage(trans, "RSP");
			// On the response path createSuccessRsp only produces a warning, and the original
			// response is kept.
			if(createSuccessRsp) {
				trans.log().warn("FQBaseHandler - 'handleRsp' createSuccessRsp == true - but it is NO good idea to call 'getSuccessAck' for service '" +
	    				trans.getService().getProxyServiceName() + "' and action '" + 
	    				trans.getAction().getRqAction() + "' on handleRsp - do not overwrite original response !");
			}
			return false;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
	
	public boolean handleError(ProxyTransaction trans, ProxyService service) throws Exception {
		try {
			queueMessage(trans, "ERROR");
			return false;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
	
	protected void addMessageToQueue(ProxyTransaction trans, String triggerMethod, String fqHandler) throws HL7Exception, Exception {
		addMessageToQueue(trans, trans.getRqMessage(), triggerMethod, fqHandler);
	}
	
	protected void addMessageToQueue(ProxyTransaction trans, SOAPMessage soap, String triggerMethod, String fqHandler) throws HL7Exception, Exception {
		// On this path patUid and fwTypeExtension are always null.
		addMessageToQueue(trans, soap, triggerMethod, fqHandler, processingService, destinations, threadGroup, useDestinationAsGroup, additionalProps, initRetry, processingTimeout, processAsynch, null, null);
	}
	
	public static void addMessageToQueue(ProxyTransaction trans, SOAPMessage soap, String triggerMethod, String fqHandler, 
			String processingService, 
			String destinations[], 
			String threadGroup, 
			boolean useDestinationAsGroup, 
			Map<String,String> additionalProps,
			int initRetry,
			String processingTimeout,
			boolean processAsynch,
			String patUid,
			String fwTypeExtension
			) throws HL7Exception, Exception {
		
        ProxyService service = trans.getService(); 
        ArchiveLogMessage log = trans.log();
        if(processingService == null) {
        	URL u = new URL(trans.getRqUrl());
        	processingService = new URL(u.getProtocol(),u.getHost(),u.getPort(),"/EldaZo/FQService/default").toString();
        }
        
        
        TransactionTimer tm = log.addOrCreateTransactionTimer("addMessageToQueue." + trans.getAction().getRqAction() + ".dstCnt:" + destinations.length);
        String serviceType = service.getProxyServiceType() + ":" + service.getProxyServiceName(); 
        String usedThreadGroup = null;
        // Data-driven groups are resolved from the message content. XDSSendingOrgMapped is tested
        // before XDSSendingOrg because the second is a prefix of the first and would also match
        // it. A data: prefix that matches neither leaves usedThreadGroup null.
        if(threadGroup.startsWith("data:")) {
        	if(threadGroup.startsWith("data:HL7V3SendingOrgRootMapped")) {
        		usedThreadGroup = HL7V3Util.getSendingOrgRootMapped(soap.getSOAPBody(), threadGroup, log.stl());
        	} else if(threadGroup.startsWith("data:XDSSendingOrgMapped")) {
        		usedThreadGroup = XdsUtil.getSubmitOrgDisplayThreadGr(trans, threadGroup);
        	} else if(threadGroup.startsWith("data:XDSSendingOrg")) {
        		usedThreadGroup = XdsUtil.getSubmitOrgThreadGr(trans, threadGroup);
        	}
        }
        
        TransactionTimer tm1 = tm.addChild("cloneAndwriteSoapToBytes");
        // The message is serialized once outside the loop, and every destination's DTO gets the
        // same byte array.
        byte[] msg = new SoapSerializer_12().serialize(soap, false, true);
        tm1.stopTimer();
        NanoTimer nt = new NanoTimer(false);
        for(int i = 0; i < destinations.length; i++) {
        	log.addInfo("FQBaseHandler - addMessageToQueue -> " + 
    				"for service '" + serviceType + "' and action '" + 
    				trans.getAction().getRqAction() + "'" + 
        			" - destination :" + destinations[i] +
        			", processingService :" + processingService + 
        			", msg.length :" + msg.length +
        			 ", triggerMethod :" + triggerMethod);
        	ForwardDto dto = new ForwardDto();
        	if(trans.log().stl().contextID() != null) {
        		dto.setTransactionID(trans.log().stl().contextID());
        	}
        	// Group precedence: the data-derived group first, then the destination name when
        	// useDestinationAsGroup is set, then the configured threadGroup as written.
        	if(usedThreadGroup != null) {
        		dto.setForwardGroup(usedThreadGroup);
        	} else if(useDestinationAsGroup) {
        		dto.setForwardGroup(destinations[i]);
        	} else {
        		dto.setForwardGroup(threadGroup);
        	}
        	// Stops with the DTO in the message instead of queuing an entry without a group;
        	// entries already added for earlier destinations stay queued.
        	if(dto.getForwardGroup() == null) {
        		throw new Exception("forward group is NULL !\n" + dto);
        	}
        	if(additionalProps != null) {
            	Iterator<String> it = additionalProps.keySet().iterator();
            	while(it.hasNext()) {
            		String propKey = it.next();
            		dto.setProp(propKey, additionalProps.get(propKey));
            	}
        	}
        	// The fixed properties are set after the additional ones, so they are written last.
        	dto.setOrderStatus("CREATED");
        	dto.setProp("rqAction", trans.getAction().getRqAction());
        	dto.setProp("stlID", (String) trans.log().stl().getID().value());
        	dto.setProp("stlCtxID", trans.log().stl().contextID());
        	dto.setProp("stlAddID", (String) trans.log().stl().getID().value());
        	dto.setProp("stlActor", trans.log().stl().getActor().name());
        	dto.setProp("stlAction", (String) trans.log().stl().getAction().value());
        	dto.setCreationNode(ProxyDevice.instanceNullAble().getProxyHost());
        	// Each DTO takes its own creation time from ForwardDto instead of sharing one
        	// timestamp.
        	dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
        	dto.setRetry(initRetry);
        	dto.setServiceCfgName(processingService);
        	dto.setDestination(destinations[i]);
        	dto.setCalled(ProxyDevice.instanceNullAble().getProxyHost() + ":" + service.getProxyServiceName());
        	dto.setCalling(trans.getSndHost());
        	dto.setDataFile(msg);
        	dto.setPatUid(patUid);
        	dto.setForwardType(fwTypeExtension);
        	dto.setProp("timeout", processingTimeout);
        	dto.setStyUid(fqHandler);
        	// nt times only entry creation and addEntry, which it reports under FQ-DB-Inserts;
        	// serialization is timed separately through tm1.
        	nt.start();
        	BaseFwEntry<ForwardDto> baseEntry = new BaseFwEntry<ForwardDto>(dto, log);
        	baseEntry.setFwTypeExt(fwTypeExtension);
        	// processAsynch is passed to addEntry along with each entry.
        	new ProxySoapFwHandler().addEntry(baseEntry, processAsynch);
        	nt.stop();
        }
        nt.setNanoTimerToTransactionTimer(tm, "FQ-DB-Inserts");
        tm.stopTimer();
        	
	}
	
}
