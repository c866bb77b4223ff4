/*
 * Turns an XDS register request into one queued ITK forwarding message per submitted document.
 * queueMessage parses the request metadata into DocumentItems and fetches each document's
 * attachment by UUID. It then picks a CDA, plain-XML or base64 envelope builder based on the MIME
 * type and content, and wraps that envelope in SOAP via createSoapMessage before calling
 * addMessageToQueue. The builders share setHeaderInfo, which reads the per-classCode
 * "<classCode>_ITKService" code map, the global "ITKConfigMap" and the handler configuration
 * values. filterContentHandlerInternal decides beforehand whether a transaction reaches this path
 * at all.
 */
package com.lanbelor.proxy.handler.itk;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.handler.itk.data.ITKAssertion;
import com.lanbelor.proxy.handler.itk.data.ITKB64Payload;
import com.lanbelor.proxy.handler.itk.data.ITKCdaPayload;
import com.lanbelor.proxy.handler.itk.data.ITKDistributionEnvelope;
import com.lanbelor.proxy.handler.itk.data.ITKHeader;
import com.lanbelor.proxy.handler.itk.data.ITKItem;
import com.lanbelor.proxy.handler.itk.data.ITKManifest;
import com.lanbelor.proxy.handler.itk.data.ITKMetadataPayload;
import com.lanbelor.proxy.handler.itk.data.ITKTimestamp;
import com.lanbelor.proxy.handler.itk.data.ITKTypeItem;
import com.lanbelor.proxy.handler.itk.data.ITKXmlPayload;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Forwarding (asynchron) ITK-Messages. 
 * 
 * Required:
 *  - CodeMap 'ITKConfigMap'
 *    - auditIdentity, auditIdentityType, destinationAddressType, senderAddressType, userName
 *  - For each 'classCode' (e.g. 'DocumentEntry.classCode') a CodeMap with the name '<classCode>_ITKService'
 *    - Fields usedSOAPAction, specificationList, profileID
 *  - Configuration setting
 *    - EndpointURL, destinationAddress, senderAddress
 */

public class Xds2ITKSubmitFqHandler extends FQBaseHandler  {

    /**
     * The handler holds no fields of its own; every setting is read from code maps and
     * configuration each time a message is processed.
     */
    public Xds2ITKSubmitFqHandler() throws Exception, ClassNotFoundException {
        super();
    }
    
    /**
     * Returns true only when the request action contains the case-sensitive substring "Register";
     * any other action returns false and this handler is skipped for the transaction.
     */
    @Override
    protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction objTrans, ProxyService service) throws Exception {
        
        objTrans.log().addInfo("Xds2ITKSubmitFqHandler: filterContentHandlerInternal start for Action=" + objTrans.getAction().getRqAction() + ", " + objTrans.getReadableAction());                
        if (objTrans.getAction().getRqAction().indexOf("Register") == -1) {
            objTrans.log().info("Xds2ITKSubmitFqHandler - 'queueMessage' is NO register transaction - skip Xds2ITKSubmitFqHandler!");
            return false;
        }
        return true;
    }

    /**
     * Each DocumentItem is enqueued inside the loop before the next one is examined. If a later
     * item throws (no classCode, no attachment, bad specification list), the earlier items stay
     * queued and the remaining ones are never processed.
     */
    @Override
    protected void queueMessage(ProxyTransaction objTrans, String strTriggerMethod) throws Throwable {
        
        final String cnstMethod = "Xds2ITKSubmitFqHandler.queueMessage: ";
        ArchiveLogMessage log = objTrans.log();

        if (objTrans.log().shouldLogFine()) {
            objTrans.log().fine(cnstMethod + "'queueMessage' called for service '" + objTrans.getService().getProxyServiceName() + "' and action '" + objTrans.getAction().getRqAction() + "'");
        }

        // Times only the metadata parsing; the timer name is fixed because parsing happens once
        // per request.
        TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("Xds2ITKSubmitFqHandler.parseSoapToItems");
        SOAPMessage objRqSoapMsg = objTrans.getRqMessage();
        ResultParser objParser = new ResultParser();
        // An empty result list means the loop body never runs, so nothing is queued and no error
        // is raised.
        List<DocumentItem> objDocItemArray = objParser.parseDocument(objRqSoapMsg);
        objTransTimer.stopTimer();

        if (objTrans.getRqMessage().countAttachments() < 0) {
            throw new Exception("No attachment in soap available.");
        }
        log.addFine(cnstMethod + "There are '" + objTrans.getRqMessage().countAttachments() + "'. Attachments in Soap Message.");
        
        // for each document check the type and create maybe ITK message!
        int i = 0;
        // The counter i is 1-based and only makes the timer names unique per document, e.g. the
        // second document is timed as "Xds2ITKSubmitFqHandler.getDocumentFromAttachments.2".
        for (DocumentItem objDocItem : objDocItemArray) {
            i++;
            
            // The classCode is mandatory because its node representation is the key for the ITK
            // service code map looked up next.
            if (objDocItem.getClassCode() == null) {
                throw new Exception("No required classCode for ITK service mapping available.");
            }
            
            // The map name is the classCode node representation plus "_ITKService", so a code "X"
            // looks up "X_ITKService". A missing map leaves this null: default SOAP actions are
            // used, setHeaderInfo adds nothing, and the manifest profileId stays null.
            CodeMap objItkServiceMap = ProxyCodeMapper.getCodeMapper().getCodeMap(objDocItem.getClassCode().getNodeRepresentation() + "_ITKService");
            String usedSOAPAction = null;
            if (objItkServiceMap != null) {
                // A null here (no map, or no entry) makes each branch below fall back to its
                // hard-coded default SOAP action.
                usedSOAPAction = objItkServiceMap.getCIValue("usedSOAPAction", null);
            }
            
            objTransTimer = log.addOrCreateTransactionTimer("Xds2ITKSubmitFqHandler.getDocumentFromAttachments." + i);
            // The attachment is located by the document entry's UUID, so metadata and attachment
            // must agree on that identifier or the request fails here.
            byte[] byteDocument = XdsUtil.getSubmitAttachForUUID(objTrans.getRqMessage(), objDocItem.getUUID(), log);
            if (byteDocument == null) {
                throw new Exception("No attachment found for UUID '" + objDocItem.getUUID() + "'");
            }
            // Only a MIME type equal to "text/xml", ignoring case, is parsed as XML. Any other
            // value, such as "application/xml" or "application/pdf", takes the base64 branch with
            // the raw bytes.
            if (objDocItem.getMimeType().getValue().equalsIgnoreCase("text/xml")) {
                objTransTimer = log.addOrCreateTransactionTimer("Xds2ITKSubmitFqHandler.parseXMLDocument." + i);
                Document xmlDocument = XmlCreator.createDocument(new ByteArrayInputStream(byteDocument));
                objTransTimer.stopTimer();
                
                // Serializing the whole document is costly, so it only happens when FINEST logging
                // is enabled.
                if (log.shouldLog(Level.FINEST)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    new XmlSerializer().serialize(xmlDocument, baos);
                    log.addFinest(cnstMethod + "XML Document: \n" + baos.toString());
                }
                
                // The CDA check picks the envelope variant and the default action: a CDA uses the
                // SendCDADocument service, while any other XML falls through to the generic
                // SendDocument service.
                if (ClinicalDocument.isCda(xmlDocument)) {
                    log.addInfo(cnstMethod + "Is ClinicalDocument...");
                    
                    Document xmlEnvelope = getEnvelopeForClinicalDocument(log, objDocItem, xmlDocument, objItkServiceMap);
                    // The SOAP action from the service map, when present, wins over the built-in
                    // default; setHeaderInfo applies the same value to the envelope header's
                    // service.
                    SOAPMessage objFwdSoap = createSoapMessage(objTrans, xmlEnvelope, usedSOAPAction != null ? usedSOAPAction : "urn:nhs-itk:services:201005:SendCDADocument-v2-0");
                    // Each forwarded message is queued with the caller's trigger method and the
                    // fixed label "ITKSubmitFqHandler".
                    addMessageToQueue(objTrans, objFwdSoap, strTriggerMethod, "ITKSubmitFqHandler");
                } else {
                    log.addInfo(cnstMethod + "Is XML Document...");
                    
                    Document xmlEnvelope = getEnvelopeForXmlDocument(log, objDocItem, xmlDocument, objItkServiceMap);
                    SOAPMessage objFwdSoap = createSoapMessage(objTrans, xmlEnvelope, usedSOAPAction != null ? usedSOAPAction : "urn:nhs-itk:services:201005:SendDocument-v1-0");
                    addMessageToQueue(objTrans, objFwdSoap, strTriggerMethod, "ITKSubmitFqHandler");
                }
            } else {
                log.addInfo(cnstMethod + "Is no XML Document...");
                
                // Non-XML content is not parsed; its bytes go straight into a base64 payload.
                Document xmlEnvelope = getEnvelopeForDocument(log, objDocItem, byteDocument, objItkServiceMap);
                SOAPMessage objFwdSoap = createSoapMessage(objTrans, xmlEnvelope, usedSOAPAction != null ? usedSOAPAction : "urn:nhs-itk:services:201005:SendDocument-v1-0");
                addMessageToQueue(objTrans, objFwdSoap, strTriggerMethod, "ITKSubmitFqHandler");
            }
        }
        
    }
    
    
    /**
     * Builds the outgoing SOAP message by adding a timestamped ITK assertion as the security
     * content of the endpoint, then putting the prepared envelope into the body under the given
     * SOAP action.
     */
    private SOAPMessage createSoapMessage(ProxyTransaction objTrans, Document xmlEnvelope, String strAction) throws Exception {
        
        String strEndpointURL = getCfgValueStrNotNull("EndpointURL");
        
        objTrans.log().addInfo("createSoapMessage: EndpointURL=" + strEndpointURL);
        
        
        // The timestamp id is a new upper-cased UUID, created now in UTC and expiring 30 minutes
        // later (created 10:00 UTC gives expiry 10:30 UTC). The user name comes from ITKConfigMap,
        // falling back to "Example ITK Proxy" when absent.
        ITKAssertion assertion = new ITKAssertion(
                new ITKTimestamp(
                        UUIDFactory.getInstance().newUUID().toString().toUpperCase(),
                        new DateTime(DateTimeZone.UTC), 
                        new DateTime(DateTimeZone.UTC).plusMinutes(30)),
                ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap").getCIValue("userName", "Example ITK Proxy"));
        
        // The assertion is converted to a DOM and only its root element is handed to the endpoint,
        // together with the configured URL and the SOAP 1.1 protocol name.
        SoapSecurityEndpoint endpoint = new SoapSecurityEndpoint(strEndpointURL, "SOAP 1.1 Protocol", assertion.toDocument().getDocumentElement());
        endpoint.setAddWsseElement(false);
        
        // strAction becomes the SOAP action of the outgoing message; the caller has already
        // resolved it from the service map or a default.
        SoapParameter objSoapParams = new SoapParameter(endpoint, strAction);
        
        return new SoapMessageCreator().createSoap(objSoapParams, xmlEnvelope);
    }
            
    
    
    /**
     * Calculate ClinicalDocument ITK-Envelope.
     * 
     * ClinicalDocument is -> Base64 representation is not required (normally case)!
     */
    private Document getEnvelopeForClinicalDocument(ArchiveLogMessage log, DocumentItem objDocItem, Document xmlClinicalDocument, CodeMap objItkServiceMap) throws Exception {
        
        // 1. create envelope and header structure
        ITKDistributionEnvelope<ITKCdaPayload> objCdaEnvelope = new ITKDistributionEnvelope<>();

        // The tracking id is a fresh upper-cased UUID per envelope. The default service is set
        // before setHeaderInfo so that a non-blank usedSOAPAction from the service map can
        // overwrite it afterwards.
        ITKHeader objHeader = new ITKHeader();
        objCdaEnvelope.setHeader(objHeader);
        objHeader.setTrackingId(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
        objHeader.setService("urn:nhs-itk:services:201005:SendCDADocument-v2-0");
        
       
        
        // 2. complete header with manifest
        setHeaderInfo(objHeader, objItkServiceMap);
        
        ITKManifest objManifest = new ITKManifest();
        objHeader.getManifestList().add(objManifest);
        objManifest.setMimeType(objDocItem.getMimeType().getValue());
        // The manifest id is "uuid_" plus a new UUID. The payload below is built with this same
        // id, which is what links the payload to its manifest entry.
        objManifest.setId("uuid_" + UUIDFactory.getInstance().newUUID().toString());
        // With a service map, profileID comes from it or defaults to the SendCDADocument profile;
        // without a map, the profile is left null rather than defaulted.
        objManifest.setProfileId(objItkServiceMap != null ? objItkServiceMap.getCIValue("profileID", "urn:nhs-en:profile:SendCDADocument-v2-0") : null);
        
        
        // The CDA is embedded as its document element, not as base64, so the envelope carries it
        // as XML.
        ITKCdaPayload objCdaPayload = new ITKCdaPayload(objManifest.getId(), objManifest, xmlClinicalDocument.getDocumentElement());
        objCdaEnvelope.getPayloadList().add(objCdaPayload);
        
        Document xmlEnvelope = objCdaEnvelope.toDocument();
        
        if (log.shouldLog(Level.FINEST)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new XmlSerializer().serialize(xmlEnvelope, baos);
            log.addFinest("getEnvelopeForClinicalDocument: Envelope: \n" + baos.toString());
        }
        
        return xmlEnvelope;
    }
    
    /**
     * XML Document (not ClinicalDocument)
     */
    private Document getEnvelopeForXmlDocument(ArchiveLogMessage log, DocumentItem objDocItem, Document xmlDocument, CodeMap objItkServiceMap) throws Exception {
        // Same build order as the CDA variant (header, header info, manifest, payload). It differs
        // only in the XML payload type and the SendDocument service and profile defaults.
        ITKDistributionEnvelope<ITKXmlPayload> objXmlEnvelope = new ITKDistributionEnvelope<>();

        ITKHeader objHeader = new ITKHeader();
        objXmlEnvelope.setHeader(objHeader);
        objHeader.setTrackingId(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
        objHeader.setService("urn:nhs-itk:services:201005:SendDocument-v1-0");
        
        // 2. complete header with manifest
        setHeaderInfo(objHeader, objItkServiceMap);
        
        ITKManifest objManifest = new ITKManifest();
        objHeader.getManifestList().add(objManifest);
        objManifest.setMimeType(objDocItem.getMimeType().getValue());
        objManifest.setId("uuid_" + UUIDFactory.getInstance().newUUID().toString());
        objManifest.setProfileId(objItkServiceMap != null ? objItkServiceMap.getCIValue("profileID", "urn:nhs-en:profile:SendDocument-v1-0") : null);
        
        // The whole XML document is embedded through its root element and is linked to the
        // manifest by the shared id.
        ITKXmlPayload objXmlPayload = new ITKXmlPayload(objManifest.getId(), objManifest, xmlDocument.getDocumentElement());
        objXmlEnvelope.getPayloadList().add(objXmlPayload);
        
        Document xmlEnvelope = objXmlEnvelope.toDocument();
        
        if (log.shouldLog(Level.FINEST)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new XmlSerializer().serialize(xmlEnvelope, baos);
            log.addFinest("getEnvelopeForXmlDocument: Envelope: \n" + baos.toString());
        }
        
        return xmlEnvelope;
    }
    
    
    /**
     * Represent binary as BASE64 object.
     */
    private Document getEnvelopeForDocument(ArchiveLogMessage log, DocumentItem objDocItem, byte[] byteDocument, CodeMap objItkServiceMap) throws Exception {
        
        // 1. create envelope and header structure
        ITKDistributionEnvelope<ITKB64Payload> objCdaEnvelope = new ITKDistributionEnvelope<>();

        // Builds the envelope for non-XML documents, using the same header and manifest steps as
        // the XML variants.
        ITKHeader objHeader = new ITKHeader();
        objCdaEnvelope.setHeader(objHeader);
        objHeader.setTrackingId(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
        objHeader.setService("urn:nhs-itk:services:201005:SendDocument-v1-0");
        
       
        
        // 2. complete header with manifest
        setHeaderInfo(objHeader, objItkServiceMap);
        
        ITKManifest objManifest = new ITKManifest();
        objHeader.getManifestList().add(objManifest);
        objManifest.setMimeType(objDocItem.getMimeType().getValue());
        // The base64 flag on the manifest marks that the payload carries encoded bytes rather than
        // embedded XML; it is set only in this variant.
        objManifest.setBase64(true);
        objManifest.setId("uuid_" + UUIDFactory.getInstance().newUUID().toString());
        objManifest.setProfileId(objItkServiceMap != null ? objItkServiceMap.getCIValue("profileID", "urn:nhs-en:profile:SendDocument-v1-0") : null);
        
        
        // The raw attachment bytes are passed in as they are; the payload class does the encoding.
        ITKB64Payload objB64Payload = new ITKB64Payload(objManifest.getId(), objManifest, byteDocument);
        objCdaEnvelope.getPayloadList().add(objB64Payload);
        
        Document xmlEnvelope = objCdaEnvelope.toDocument();
        
        if (log.shouldLog(Level.FINEST)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new XmlSerializer().serialize(xmlEnvelope, baos);
            log.addFinest("getEnvelopeForCDA: Envelope: \n" + baos.toString());
        }
        
        return xmlEnvelope;
        
    }
    
    /**
     * Set metadata in ITK message.
     */
    private Document getEnvelopeForMetadata(ArchiveLogMessage log, DocumentItem objDocItem, Element elemMetadata, CodeMap objItkServiceMap) throws Exception {
        // Wraps an arbitrary metadata element in an envelope with the SendDocument service, using
        // the same header and manifest steps as the other variants. The manifest's MIME type is
        // still taken from the document item.
        ITKDistributionEnvelope<ITKMetadataPayload> objMetadataEnvelope = new ITKDistributionEnvelope<>();

        ITKHeader objHeader = new ITKHeader();
        objMetadataEnvelope.setHeader(objHeader);
        objHeader.setTrackingId(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
        objHeader.setService("urn:nhs-itk:services:201005:SendDocument-v1-0");
        
        
        // 2. complete header with manifest
        setHeaderInfo(objHeader, objItkServiceMap);
        
        ITKManifest objManifest = new ITKManifest();
        objHeader.getManifestList().add(objManifest);
        objManifest.setMimeType(objDocItem.getMimeType().getValue());
        objManifest.setId("uuid_" + UUIDFactory.getInstance().newUUID().toString());
        objManifest.setProfileId(objItkServiceMap != null ? objItkServiceMap.getCIValue("profileID", "urn:nhs-en:profile:SendDocument-v1-0") : null);
        
        
        // The metadata element is embedded directly and linked to the manifest by the shared id.
        ITKMetadataPayload objMetadataPayload = new ITKMetadataPayload(objManifest.getId(), objManifest, elemMetadata);
        objMetadataEnvelope.getPayloadList().add(objMetadataPayload);
        
        Document xmlEnvelope = objMetadataEnvelope.toDocument();
        
        if (log.shouldLog(Level.FINEST)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new XmlSerializer().serialize(xmlEnvelope, baos);
            log.addFinest("getEnvelopeForMetadata: Envelope: \n" + baos.toString());
        }
        
        return xmlEnvelope;
        
    }

    /**
     * The synchronous acknowledgement returned to the submitter is built by ITKUtil from the
     * transaction, independent of whether the queued forwards later succeed.
     */
    @Override
    protected SOAPMessage getSuccessAck(ProxyTransaction objTrans) throws Throwable {
        if (objTrans.log().shouldLogFine()) {
            objTrans.log().fine("Xds2ITKSubmitFqHandler - 'getSuccessAck' called for service '" + objTrans.getService().getProxyServiceName() + "' and action '" + objTrans.getAction().getRqAction() + "'");
        }
        return new ITKUtil().createSuccessRspSOAP(objTrans);
    }
    
    /**
     * Evaluation of the response to a forwarded message is handed to ProxyRspHandler with a fixed
     * handler label.
     */
    @Override
    protected ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable {
        return ProxyRspHandler.evaluateRsp("XdsSubmitFqHandler", trans.getRspMessage(), trans.log());
    }
    
    /**
     * Does nothing when no service map exists, leaving the header without audit identity,
     * addresses or specification list. Otherwise ITKConfigMap must exist, auditIdentity and
     * specificationList are mandatory, and the three "...Type" values may be null.
     */
    private void setHeaderInfo(ITKHeader objHeader, CodeMap objItkServiceMap) throws Exception {
        if (objItkServiceMap == null) {
            return;
        }
        CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap");
        
        // The audit identity value is required, while its type is optional and passed as null when
        // not configured.
        objHeader.getAuditIdentityList().add(new ITKTypeItem(cm.getNotNull("auditIdentity"), cm.getCIValue("auditIdentityType", null)));
        String usedSOAPAction = objItkServiceMap.getCIValue("usedSOAPAction", null);
        // The header service is overridden only by a non-blank usedSOAPAction, so an empty or
        // whitespace-only entry keeps the variant's default.
        if (usedSOAPAction != null && usedSOAPAction.trim().length() > 0) {
            objHeader.setService(usedSOAPAction);
        }
        // The destination and sender addresses come from the handler configuration, while their
        // types come from ITKConfigMap.
        objHeader.getAddressList().add(new ITKTypeItem(getCfgValueStrNotNull("destinationAddress"), cm.getCIValue("destinationAddressType", null)));
        objHeader.setSenderAddress(new ITKTypeItem(getCfgValueStrNotNull("senderAddress"), cm.getCIValue("senderAddressType", null)));
        
        // handle specification list
        String[] objSpecificationList = objItkServiceMap.getNotNull("specificationList").split(",");
        ArrayList<ITKItem> objSpecItem = new ArrayList<>();
        // specificationList is a comma-separated list of "key|value" pairs: "a|b,c|d" yields the
        // items (a,b) and (c,d). Parts are not trimmed, so "a|b, c|d" gives the key " c".
        // String.split drops trailing empty parts, so "a|b," yields a single item.
        for (int i = 0; i < objSpecificationList.length; i++) {
            String[] strSpecTuple = objSpecificationList[i].split("\\|");
            // Any part without exactly one "|" aborts the header build, e.g. "a" or "a|b|c"
            // throws.
            if (strSpecTuple.length != 2) {
                throw new Exception("Required specification tuple for ITKSpecifiaction value 'key|value' not available.");
            }
            objSpecItem.add(new ITKItem(strSpecTuple[0], strSpecTuple[1]));
        }
        objHeader.setSpecificationList(objSpecItem);
        
    }
    
}
