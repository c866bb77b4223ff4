/*
 * Decides, for a document registration request, whether a consent document in the submission
 * should trigger a patient feed or a patient removal, and hands that decision on.
 * filterContentHandlerInternal limits the handler to request actions containing
 * "RegisterDocumentSet". queueMessage reads two settings from the shared handler configuration,
 * parses the request's SOAP body metadata, finds at most one document carrying the configured
 * class code, and classifies its policy event codes as permit or deny against the permitPolicies
 * setting. A permit result queues a feed, a deny result queues a removal, and a submission without
 * such a document queues nothing. The locate, decide and handle stages are each timed as a named
 * part closed in a finally block, so the timer stays balanced when a stage throws.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.handler.proxy.ProxyBPPCPatientPublishFQHandler;

import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

public class BPPCPublishPatientHandler  extends FQBaseHandler
{
    
    public BPPCPublishPatientHandler() throws Exception, ClassNotFoundException
    {}
    
    @Override
    protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction proxyTrans, ProxyService sector) throws Exception
    {
        // Matching is a substring test, so any request action string that contains
        // RegisterDocumentSet anywhere selects this handler.
        final String rqAction = proxyTrans.getAction().getRqAction();
        final boolean use = rqAction.indexOf("RegisterDocumentSet") != -1;
        proxyTrans.log().info("BPPCPublishPatientHandler - filterContentHandlerInternal rqAction is :"+rqAction+" - use this handler :"+use);
        
        return use;
    }
    /**
     * Runs the whole decision for one transaction and throws ProxyException for missing class code
     * configuration (I012), several consent documents (B001), no event codes (B002), no code in
     * the policy scheme (B003) or mixed permit and deny codes (B004, B005).
     */
    @Override
    protected void queueMessage(final ProxyTransaction trans, final String triggerMethod) throws Throwable
    {
        final ArchiveLogMessage log = trans.log();
        // The item's value, not its key, is the class code compared with each document; only a
        // missing item or a missing key is rejected here.
        final CodeItem objClassCodeItem = (CodeItem)ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg").get("BPPC_ClassCode");
        log.addInfo("BPPCPublishPatientHandler start for action :"+trans.getAction().getRqAction()+", BPPC_ClassCode :"+objClassCodeItem);
        if (objClassCodeItem == null || objClassCodeItem.getKey() == null) {
            throw new ProxyException("I012", "No ClassCode for BPPC found in Proxy Cfg.");
        }
        // The value of this item is later used as a regular expression against the first scheme of
        // each event code.
        final CodeItem objBPPCCodeSystemItem = (CodeItem)ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg").get("BPPCCodeSystem");
        if (objBPPCCodeSystemItem == null || objBPPCCodeSystemItem.getKey() == null) {
            throw new Exception("BPPCPublishPatientHandler - no CodeSystem set in Cfg for Key 'BPPCCodeSystem' in SharedHandlerCfg, unable to find policyID in eventCode");
        }
        log.stl().startPart(this.getClass(),"parseXDSMetadata");
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
        log.stl().stopActPart();
        log.stl().startPart(this.getClass(),"locateBPPC");
        XdsDoc bppcDoc=null;
        try {
            final XdsDocs docs = parser.getDocs();
            for (final XdsDoc doc : docs) {
                final String docClassCode = XdsDoc.T_ClassCode.getXValue(doc).getNodeRepresentation();
                // Exact string equality with the document's class code node representation; no
                // case folding or trimming is done.
                if (objClassCodeItem.getValue().equals(docClassCode)) {
                    trans.log().addFine("Found BPPC classCode :" + doc.getId());
                    // A second matching document aborts the whole request rather than choosing one
                    // of them.
                    if (bppcDoc != null) {
                        throw new ProxyException("B001", "Only one BPPC document allowed in one submission");
                    }
                    bppcDoc = doc;
                }else {
                    trans.log().addFine("NO BPPC classCode '"+objClassCodeItem.getValue()+"' in document :"+doc.getId());
                }
            }
        }finally{
            log.stl().stopActPart();
        }
        // Tri-state result: TRUE means feed, FALSE means removal, null means no action; it also
        // remembers what earlier event codes decided so a conflict can be detected.
        Boolean feedOrRemovePatient=null;
        log.stl().startPart(this.getClass(),"decideFeedOrDelete");
        try{
            if (bppcDoc != null) {
                trans.log().addInfo("Found BPPC with classCode '"+objClassCodeItem.getValue()+"' in submission, start search for policyID with schema :"+objBPPCCodeSystemItem.getValue());
                final XdsValueClassificationList eventCodes = XdsDoc.T_EventCode.getXValue(bppcDoc);
                // Covers a missing list, a missing value and an empty list alike.
                if (eventCodes == null || eventCodes.value() == null || eventCodes.value().size() == 0) {
                    throw new ProxyException("B002", "NO eventCode received in BPPC metadata, unable to get policyID from BPPC");
                }
                // The list is cast through a raw ArrayList to get typed elements; this relies on
                // value() returning an ArrayList at run time.
                for (final XdsValueClassification eventCode : (ArrayList<XdsValueClassification>) (ArrayList) eventCodes.value()) {
                    // Only the first scheme of an event code is tested, with String.matches, so
                    // the configured value must match that whole scheme as a regular expression.
                    if (eventCode.getSchemas() != null && eventCode.getSchemas().size() > 0 && eventCode.getSchemas().get(0).matches(objBPPCCodeSystemItem.getValue())) {
                        trans.log().addFine("FOUND policy eventCode :"+eventCode);
                        // Read once per policy event code. Example: permitPolicies "A,B" gives the
                        // entries A and B; an event code whose node representation is B matches
                        // the second entry and counts as permit, while a code C matches neither
                        // and counts as deny. Entries are not trimmed, so a space after a comma
                        // becomes part of the pattern.
                        final String[] permitIDs = getCfgValueStrNotNull("permitPolicies").split(",");
                        if (trans.log().shouldLogFine()) {
                            trans.log().addFine("permitPolicies ["+SUtil.array2Str(permitIDs)+"]");
                        }
                        String permitPolicy = null;
                        for (final String id : permitIDs) {
                            if (eventCode.getNodeRepresentation().matches(id)) {
                                trans.log().addInfo("received PERMIT policy ID :" + id);
                                permitPolicy = eventCode.getNodeRepresentation();
                                break;
                            }
                        }
                        if (permitPolicy != null) {
                            trans.log().addInfo("found PERMIT policy ID :" + eventCode.getNodeRepresentation());
                            // Repeated permit codes are accepted; a permit after a deny is
                            // rejected.
                            if (feedOrRemovePatient != null && !feedOrRemovePatient) {
                                throw new ProxyException("B004", "Received deny and permit policy ID in one BPPC");
                            }
                            feedOrRemovePatient = Boolean.TRUE;
                        }
                        else {
                            trans.log().addInfo("found DENY policy ID :" + eventCode.getNodeRepresentation());
                            if (feedOrRemovePatient != null && feedOrRemovePatient) {
                                throw new ProxyException("B005", "Received permit and deny policy ID in one BPPC");
                            }
                            feedOrRemovePatient = Boolean.FALSE;
                        }
                    }else {
                        trans.log().addFine("is NO policyID eventCode :"+eventCode+", search for schema :"+objBPPCCodeSystemItem.getValue());
                    }
                }
                // A consent document whose event codes contain no code in the policy scheme is an
                // error, unlike a submission with no consent document at all.
                if (feedOrRemovePatient == null) {
                    throw new ProxyException("B003", "NO eventCode found matching the policy schema '"+objBPPCCodeSystemItem.getValue()+"' in the eventCode list of the BPPC metadata");
                }
            }
            else {
                trans.log().addInfo("Found NO BPPC classCode '"+objClassCodeItem.getValue()+"' in submission");
                feedOrRemovePatient=null; // kein trigger        
            }
        }finally{
            log.stl().stopActPart();
        }
        // Only a decided outcome reaches the publisher; the timing part is named handleFeed or
        // handleDelete after the outcome.
        if (feedOrRemovePatient != null) {
            log.stl().startPart(this.getClass(),"handle"+(feedOrRemovePatient ? "Feed" : "Delete"));
            try{
                // only the patient ID of the first submission set is published
                new ProxyBPPCPatientPublishFQHandler().queueOrProcessMessage(
                        log,
                        getHandlerCfgMap(),
                        XdsSubSet.T_PatId.getXValue(parser.getSubsets().get(0)).value(),
                        feedOrRemovePatient,
                        processAsynch);
            }finally{
                log.stl().stopActPart();
            }
        }
    }
    
    /**
     * The acknowledgement is the register success response built by XdsUtil; the trace string is
     * only assembled when fine logging is enabled.
     */
    @Override
    protected SOAPMessage getSuccessAck(final ProxyTransaction trans) throws Throwable
    {
        if (trans.log().shouldLogFine()) {
            trans.log().fine("BPPCPublishPatientHandler - 'getSuccessAck' called for service '"+trans.getService().getProxyServiceName()+"' and action '"+ trans.getAction().getRqAction() + "'");
        }
        
        return XdsUtil.createXDSRegisterSuccessRsp(trans);
    }
    
    /**
     * Response evaluation reuses the rules registered under the XdsSubmitFqHandler name rather
     * than a name of its own.
     */
    @Override
    protected ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable
    {
        return ProxyRspHandler.evaluateRsp("XdsSubmitFqHandler", trans.getRspMessage(), trans.log());
    }
}
