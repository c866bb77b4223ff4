/*
 * Rewrites HL7v3 patient feed requests for the actions listed in RQ_SUPPORTED_ACTIONS before they
 * are forwarded, and adjusts the matching responses. handleRq unmarshals the feed and adds a
 * REQUERY reason code if none is there. It strips every patient identifier whose root is the
 * configured communityDomain and, for PRPA_IN201302UV02 only, re-adds one placeholder community ID
 * with update mode N; it then rebuilds the SOAP request. Whether REQUERY was added is stored as a
 * transaction property. handleRsp reads it back: it always copies the response attachment text
 * into the request, but clears that text from the response only when the flag is set. init must
 * run first so communityDomain is filled.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientIdUpdateMode;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

public class ZPIExtractionHandler extends ProxyRqRspBaseInjectionHandler {

    /**
     * Property key shared by both directions: handleRq writes it, and handleRsp reads it for the
     * same transaction.
     */
    private static final String REQUERY_REASON_CODE_ADDED_KEY = "REQUERY_REASON_CODE_ADDED";
    /**
     * Root OID compared with equals against identifier roots; it stays null until init sets it.
     */
    private String communityDomain = null;
    /**
     * Both handleRq and handleRsp act only on these request actions; any other action returns
     * false with nothing changed.
     */
    private static List<String> RQ_SUPPORTED_ACTIONS = Arrays.asList("urn:hl7-org:v3:PRPA_IN201301UV02", "urn:hl7-org:v3:PRPA_IN201302UV02", "urn:hl7-org:v3:PRPA_IN201304UV02");

    public ZPIExtractionHandler() throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
        super.init(handlerCfgMap, index, log);
        // Read from the required handler configuration key, so every root comparison below uses
        // this value.
        communityDomain = getCfgValueStrNotNull("communityDomain");
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        String rqSoapAction = trans.getAction().getRqAction();
        // Unsupported actions skip all rewriting and fall through to the false return.
        if (RQ_SUPPORTED_ACTIONS.contains(rqSoapAction)) {

            Message msg = (Message) HL7V3Util.getUnmarshaledFeedMsg(trans);

            // Add reason code REQUERY if it is not present yet and remember that it was added
            if (msg.getControlActProcess().getReasonCode().stream().filter(x -> "REQUERY".equalsIgnoreCase(x.getCode())).count() == 0) {
                // The check above uses equalsIgnoreCase, so an existing "requery" in any case
                // counts as present and no duplicate code is added.
                msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
                // Set only when the code was added here; if it was already present no property
                // exists, and handleRsp then leaves the response untouched.
                trans.setProxyTransProps(REQUERY_REASON_CODE_ADDED_KEY, new TransactionCacheElement<>(true));
            }

            // Remove the community domain IDs from the patient and from its other IDs
            Patient patient = HL7V3Util.getV3PatientFromFeedBody(msg);
            // Matches on root alone, so every ID in the community domain goes, whatever its
            // extension.
            patient.getId().removeIf(ii -> communityDomain.equals(ii.getRoot()));
            // Guards each step of the chain, because patient person, its value and the other-IDs
            // list may each be absent.
            if (patient.getPatientPerson() != null && patient.getPatientPerson().getValue() != null && patient.getPatientPerson().getValue().getAsOtherIDs() != null) {
                // Drops the whole other-IDs entry when any one of its IDs has the community root,
                // including that entry's other IDs.
                patient.getPatientPerson().getValue().getAsOtherIDs().removeIf(x -> x.getId().stream().filter(ii -> communityDomain.equals(ii.getRoot())).count() > 0);
            }

            // Re-add the community domain as a fake ID for the PRPA_IN201302UV02 message - but with update-mode 'N'
            if (rqSoapAction.equals("urn:hl7-org:v3:PRPA_IN201302UV02")) {
                // Placeholder ID with the community root and a fixed extension; the cast below
                // relies on the revise message giving a PRPAMT201302UV02Patient.
                PRPAMT201302UV02PatientId fakeCommunityId = IdentifierCreator.createIdentifier(communityDomain, "DO_NOT_CHANGE_THIS_ID", null, PRPAMT201302UV02PatientId.class);
                fakeCommunityId.setUpdateMode(PRPAMT201302UV02PatientIdUpdateMode.N);
                ((PRPAMT201302UV02Patient)patient).getId().add(fakeCommunityId);
            }

            // The edits reach the outbound request only through this rebuilt SOAP message, which
            // keeps the endpoint and attachments.
            SOAPMessage soapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(), trans, MessageMarshaller.toDocument(msg), trans.getAttachs());
            trans.setRqMessage(soapMsg);
        }
        return false;
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
        String rqSoapAction = trans.getAction().getRqAction();
        if (RQ_SUPPORTED_ACTIONS.contains(rqSoapAction)) {

            // The response must be an MCCI_IN000002UV01 acknowledgement; any other root type fails
            // the cast with a ClassCastException.
            MCCIIN000002UV01 rsp = (MCCIIN000002UV01) MarshallerProvider.getPixManagerUnmarshaller().unmarshal(trans.getRootElemFromRsp());

            // Append the response attachment-text to the request message
            Message v3msg = (Message) HL7V3Util.getUnmarshaledFeedMsg(trans);
            // Appends every response attachment text to the request message without checking for
            // duplicates.
            v3msg.getAttachmentText().addAll(rsp.getAttachmentText());
            SOAPMessage rqSoapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(), trans, MessageMarshaller.toDocument(v3msg), trans.getAttachs());
            trans.setRqMessage(rqSoapMsg);

            TransactionCacheElement<?> transactionProperty = trans.getProxyTransProp(REQUERY_REASON_CODE_ADDED_KEY);
            // The stored element is cast to Boolean, so the flag is only honoured when it is true.
            if (transactionProperty != null && (Boolean)transactionProperty.getElem()) {
                // Remove the attachment text from the response
                rsp.getAttachmentText().clear();
                // Rebuilt only when REQUERY was added here, so callers that sent REQUERY
                // themselves still get the attachment text.
                SOAPMessage rspSoapMsg = ProxyUtil.createSoap(trans.getEndPoint(), trans, MessageMarshaller.toDocument(rsp), null, false);
                trans.setRspMessage(rspSoapMsg);
            }
        }
        return false;
    }

    public static void main(String[] args) {
    }

}
