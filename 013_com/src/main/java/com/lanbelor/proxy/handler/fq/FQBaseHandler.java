/*
 * Hooks into the dispatch, request, response and error stages of a proxied transaction and calls a
 * subclass-supplied queueMessage at each one. addMessageToQueue gives subclasses a shared way to
 * queue: it serializes one SOAP message and creates a forward order for each configured
 * destination. init must run before any stage, because it loads the configuration fields that both
 * the stage methods and addMessageToQueue read. Subclasses also supply the success acknowledgement
 * and the response evaluation that decide whether a reply is replaced or a message is queued.
 */
package com.lanbelor.proxy.handler.fq;

import ca.uhn.hl7v2.HL7Exception;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimer;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;

import java.net.URL;

import javax.xml.soap.SOAPMessage;

public abstract  class FQBaseHandler extends ProxyBaseInjectionHandler {
    
    /**
     * Used as the forward group for every order unless useDestinationAsGroup is set.
     */
    protected String threadGroup = null;
    protected String[] destinations = null;
    protected String processingService = null;
    protected int initRetry = 0;
    /**
     * Holds a comma-joined pair of connection and read timeouts, stored on each order as its
     * timeout property.
     */
    protected String processingTimeout = null;

    protected boolean createSuccessRsp = false;
    protected boolean onlyQueueOnSuccessRsp = true;
    protected boolean useDestinationAsGroup = false;
    /**
     * init replaces this initializer with the configured value, whose default there is true.
     */
    protected boolean processAsynch = false;

    public FQBaseHandler() throws Exception, ClassNotFoundException {
    }

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
        super.init(handlerCfgMap, index, log);
        threadGroup = getCfgValueStr("threadGroup", "defaultGr");
        initRetry = getCfgValueInt("initRetry", 0);
        // The default joins the system SOAP connection and read timeouts, e.g. 5000 and 30000 give
        // "5000,30000".
        processingTimeout = getCfgValueStr("processingTimeout", SSysCfgImpl.instance().getSoapConnectionTimeout() + "," + SSysCfgImpl.instance().getSoapReadTimeout());
        createSuccessRsp = getCfgValueBool("createSuccessRsp", false);
        onlyQueueOnSuccessRsp = getCfgValueBool("onlyQueueOnSuccessRsp", true);
        useDestinationAsGroup = getCfgValueBool("useDestinationAsGroup", false);
        processAsynch = getCfgValueBool("processAsynch", true);

        // The value is split on commas, so "a,b" yields two destinations and two queued orders per
        // message; with no configuration there is one destination named NO_DESTINATION.
        String dst = getCfgValueStr("destinations", "NO_DESTINATION");
        if (dst != null && dst.length() > 0) {
            destinations = dst.split(",");
        }

        // Stays null when not configured; addMessageToQueue then derives a value from the first
        // request URL.
        processingService = getCfgValueStr("processingService");
        log.info("FQBaseHandler init :" + threadGroup);
    }

    protected abstract void queueMessage(ProxyTransaction trans, String triggerMethod) throws Throwable;

    protected abstract SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable;

    protected abstract ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable;

    @Override
    protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
        try {
            queueMessage(trans, "DISPATCH");
            trans.log().info("FQBaseHandler - 'handleDispatch' call 'getSuccessAck' for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
            trans.setRspMessage(getSuccessAck(trans));
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        try {
            queueMessage(trans, "RQ");
            if (createSuccessRsp == true) {
                trans.log().info("FQBaseHandler - 'handleRq' createSuccessRsp == true - call 'getSuccessAck' for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "' - cancle rest of processing");
                trans.setRspMessage(getSuccessAck(trans));
                return true;
            }
        } catch (Throwable e) {
            throw new Exception(e);
        }
        return false;
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
        try {
            if (onlyQueueOnSuccessRsp == true) {
                ProxyRspEvaluation rspEvaluation = evaluateRsp(trans);
                if (rspEvaluation.isError()) {
                    trans.log().warn("FQBaseHandler - 'handleRsp' onlyQueueOnSuccessRsp == true - but RSP is NOT SUCCESS - do NOT queue message for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "' on handleRsp ");
                   return false;
                } else {
                    if(trans.log().shouldLogFine()) {
                        trans.log().fine("FQBaseHandler - 'handleRsp' onlyQueueOnSuccessRsp == true - RSP is SUCCESS - do queue message for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "' on handleRsp ");
                    }
                }
            }
            queueMessage(trans, "RSP");
            if (createSuccessRsp == true) {
                trans.log().warn("FQBaseHandler - 'handleRsp' createSuccessRsp == true - but it is NO good idea to call 'getSuccessAck' for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "' on handleRsp - do not overwrite original response !");
            }
        } catch (Throwable e) {
            throw new Exception(e);
        }
        return false;
    }

    @Override
    public boolean handleError(ProxyTransaction trans, ProxyService service) throws Exception {
        try {
            queueMessage(trans, "ERROR");
        } catch (Throwable e) {
            throw new Exception(e);
        }
        return false;
    }

    /**
     * Queues the request message, not the response.
     */
    protected void addMessageToQueue(ProxyTransaction trans, String triggerMethod, String fqHandler) throws HL7Exception, Exception {
        addMessageToQueue(trans, trans.getRqMessage(), triggerMethod, fqHandler);
    }

    protected void addMessageToQueue(ProxyTransaction trans, SOAPMessage soap, String triggerMethod, String fqHandler) throws HL7Exception, Exception {
        ProxyService service = trans.getService();
        ArchiveLogMessage log = trans.log();

        if (processingService == null) {
            URL u = new URL(trans.getRqUrl());
            processingService = new URL(u.getProtocol(), u.getHost(), u.getPort(), "/EldaZo/FQService/default").toString();
        }

        TransactionTimer tm = log.addOrCreateTransactionTimer("addMessageToQueue." + trans.getAction().getRqAction() + ".dstCnt:" + destinations.length);

        String serviceType = service.getProxyServiceType() + ":" + service.getProxyServiceName();
        TransactionTimer tm1 = tm.addChild("cloneAndwriteSoapToBytes");
        // Serialized once; the same byte array is attached to every destination's order.
        byte[] msg = new SoapSerializer_12().serialize(soap, false, true);
        tm1.stopTimer();

        NanoTimer nt = new NanoTimer(false);
        for (int i = 0; i < destinations.length; i++) {
            log.addInfo("FQBaseHandler - addMessageToQueue -> for service '" + serviceType + "' and action '" + trans.getAction().getRqAction() + "' - destination :" + destinations[i] + ", processingService :" + processingService + ", msg.length :" + msg.length + ", triggerMethod :" + triggerMethod);
            ForwardDto dto = new ForwardDto();

            // The logging context id, when present, becomes the order's transaction id so the
            // queued order can be matched to this transaction.
            if (trans.log().stl().contextID() != null) {
                dto.setTransactionID(trans.log().stl().contextID());
            }
            if (useDestinationAsGroup) {
                dto.setForwardGroup(destinations[i]);
            } else {
                dto.setForwardGroup(threadGroup);
            }
            // An order without a group is rejected before it is inserted.
            if (dto.getForwardGroup() == null) {
                throw new Exception("forward group is NULL !\n" + dto);
            }

            dto.setOrderStatus("CREATED");
            dto.setProp("rqAction", trans.getAction().getRqAction());
            dto.setCreationNode(ProxyDevice.instanceNullAble().getProxyHost());
            dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
            // Each order starts at the configured retry count and is marked CREATED, with a
            // creation time taken from ForwardDto.
            dto.setRetry(initRetry);
            dto.setServiceCfgName(processingService);
            dto.setDestination(destinations[i]);
            dto.setCalled(ProxyDevice.instanceNullAble().getProxyHost() + ":" + service.getProxyServiceName());
            dto.setCalling(trans.getSndHost());
            dto.setDataFile(msg);
            dto.setProp("timeout", processingTimeout);
            dto.setStyUid(fqHandler);

            // nt accumulates only the addEntry time across all destinations and is reported as
            // FQ-DB-Inserts under tm.
            nt.start();
            // Orders are added in destination order; an exception stops the loop, and any earlier
            // destinations stay queued.
            new ProxySoapFwHandler().addEntry(new BaseFwEntry(dto, log), processAsynch);
            nt.stop();
        }
        nt.setNanoTimerToTransactionTimer(tm, "FQ-DB-Inserts");
        tm.stopTimer();
    }

}
