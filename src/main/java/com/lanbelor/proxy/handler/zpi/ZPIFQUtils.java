/*
 * Static helpers for ZPI clearing: queueing PRPA_IN201304UV02 messages for asynchronous
 * forwarding, and persisting clearing review records. addToFQ builds one base property map
 * (clearing PKs, use-case IDs, organization, STL context ID). For each enabled target (XDS, KBS,
 * and a ZPI delete when deleteMessage is given) it copies that map, sets ClearingForwardType and
 * calls _addToFQ. _addToFQ wraps the message in SOAP 1.2 and passes it to
 * FQBaseHandler.addMessageToQueue. storeClearingTable looks up JNDI resources and stores a
 * ReviewHolder through ReviewManagerBean, returning that call's int.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.fq.review.client.ReviewHolder;
import com.lanbelor.fq.review.ejb3.bean.ReviewManagerBean;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01AttentionLine;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.SC;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.rmi.PortableRemoteObject;
import javax.transaction.UserTransaction;
import javax.xml.soap.SOAPMessage;

public class ZPIFQUtils {

    /**
     * Example: clearingTablePKs ["1","2"] and useCaseIds ["A","B"] give CLEARING_TABLE_PK "1,2"
     * and USE_CASE_ID "A,B". The forward-type extension is "A_B_ELGA-1" when mergeLocalPID is set,
     * "A_B_RemoveXDSDocuments" when it is null, and "A_B_Delete" for the delete entry. Empty lists
     * yield empty strings. Each branch builds the patient UID from originalCPID, so it must be
     * non-null whenever any entry is queued.
     */
    public static void addToFQ(ProxyTransaction trans, ZPIIntegrationConfiguration configuration, List<String> clearingTablePKs, List<String> useCaseIds, PRPAIN201304UV02 xdsKbsMessage, PRPAIN201304UV02 deleteMessage, II originalCPID, II mergeLocalPID, boolean xdsEnabled, boolean kbsEnabled) throws Exception {
        trans.log().addInfo("ZPIFQUtils.addToFQ: Adding ASYNCHRONOUS FQ entries for xdsEnabled=" + xdsEnabled + ", kbsEnabled=" + kbsEnabled + " Services");

        HashMap<String,String> additionalProps = new HashMap<>();
        additionalProps.put("CLEARING_TABLE_PK", clearingTablePKs.stream().collect(Collectors.joining(",")));
        additionalProps.put("USE_CASE_ID", useCaseIds.stream().collect(Collectors.joining(",")));
        additionalProps.put("ORGANIZATION", configuration.getCommunityDomain());
        additionalProps.put("STLContextID", trans.log().stl().contextID());

        if (xdsEnabled) {
            trans.log().addInfo("ZPIFQUtils.addToFQ: Adding FQ entries with Clearing PKs, " + clearingTablePKs + ", for the use-cases, " + useCaseIds + ", to the following Endpoints:" + configuration.getXdsServiceEndpoint().toExternalForm());
            // Copied per target so one entry's ClearingForwardType cannot leak into the map of
            // another entry.
            HashMap<String,String> props = new HashMap<>(additionalProps);
            props.put("ClearingForwardType", "XDS");
            _addToFQ(trans, configuration, configuration.getXdsServiceEndpoint().toExternalForm(), xdsKbsMessage, "urn:hl7-org:v3:PRPA_IN201304UV02", props, new Hl7PatId(originalCPID.getExtension(), originalCPID.getRoot(), "ISO", null, 0, null).createXdsPatId(), useCaseIds.stream().collect(Collectors.joining("_")) + "_" + (mergeLocalPID == null ? "RemoveXDSDocuments" : "ELGA-1"));
        }
        if (kbsEnabled) {
            trans.log().addInfo("ZPIFQUtils.addToFQ: Adding FQ entries with Clearing PKs, " + clearingTablePKs + ", for the use-cases, " + useCaseIds + ", to the following Endpoints:" + configuration.getKbsServiceEndpoint().toExternalForm());
            HashMap<String,String> props = new HashMap<>(additionalProps);
            props.put("ClearingForwardType", "KBS");
            // KBS receives the same xdsKbsMessage as XDS; only the endpoint and forward type
            // differ.
            _addToFQ(trans, configuration, configuration.getKbsServiceEndpoint().toExternalForm(), xdsKbsMessage, "urn:hl7-org:v3:PRPA_IN201304UV02", props, new Hl7PatId(originalCPID.getExtension(), originalCPID.getRoot(), "ISO", null, 0, null).createXdsPatId(), useCaseIds.stream().collect(Collectors.joining("_")) + "_" + (mergeLocalPID == null ? "RemoveXDSDocuments" : "ELGA-1"));
        }
        if (deleteMessage != null) {
            HashMap<String,String> props = new HashMap<>(additionalProps);
            props.put("ClearingForwardType", "ZPI");
            // The delete message goes back to this transaction's request URL rather than a
            // configured endpoint.
            _addToFQ(trans, configuration, trans.getRqUrl(), deleteMessage, "urn:hl7-org:v3:PRPA_IN201304UV02", props, new Hl7PatId(originalCPID.getExtension(), originalCPID.getRoot(), "ISO", null, 0, null).createXdsPatId(), useCaseIds.stream().collect(Collectors.joining("_")) + "_" + "Delete");
        }
    }

    private static void _addToFQ(ProxyTransaction trans, ZPIIntegrationConfiguration configuration, String url, Message msg, String action, HashMap<String, String> additionalProps, String patUid, String fwTypeExtension) throws Exception {
        SoapParameter soapParams = new SoapParameter(new SoapEndpoint(url, "SOAP 1.2 Protocol"), action, null, null, null, null);
        // A QuareTec STL callback is attached only when ArchiveLogMessage.useSTL() is true;
        // otherwise the creator gets null.
        SOAPMessage soap = new SoapMessageCreator(ArchiveLogMessage.useSTL() ? new QuareTecMsgCreatorCallBack(trans.log().stl(), true, null) : null).createSoap(soapParams, MessageMarshaller.toDocument(msg));

        // Increase max-retry attempts
        ForwardDto.MAX_RETRY = 10;
        // The MAX_RETRY assignment above writes a static field, so it takes effect for ForwardDto
        // as a whole on every call. A null configured thread group falls back to the fixed mapping
        // string, and the timeout is passed as text.
        FQBaseHandler.addMessageToQueue(trans, soap, "RQ", "Hl7V3FeedFqHandler", "FQ_DIRECT", new String[] {url}, configuration.getFqThreadGroup() != null ? configuration.getFqThreadGroup() : "data:HL7V3SendingOrgRootMapped,FacilityGDAIMapping,OUTBOUND_,display", false, additionalProps, Integer.MAX_VALUE, Integer.toString(configuration.getConnectionTimeout()), true, patUid, fwTypeExtension);
    }

    /**
     * Builds an attention line whose keyword holds a fixed code and code system with the given
     * key, and whose value holds the given text.
     */
    private static MCCIMT000100UV01AttentionLine createAttentionLine(String key, String value) {
        MCCIMT000100UV01AttentionLine ret = new MCCIMT000100UV01AttentionLine();
        SC sc = new SC();
        sc.setCode("ZPI_INTEGRATION");
        sc.setCodeSystem("1.3.6.1.4.1.21998.2.1.10.13");
        sc.setValue(key);
        ret.setKeyWordText(sc);
        ST st = new ST();
        st.setValue(value);
        ret.setValue(st);
        return ret;
    }

    /**
     * Both the EntityManagerFactory and the UserTransaction are looked up through JNDI on every
     * call; the state is always stored as 0.
     */
    public static int storeClearingTable(ProxyTransaction trans, ZPIIntegrationException exception, String organization, String oldPIDSegment, String newPIDSegment, String oldDonorPIDSegment) throws Exception {
        EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
        UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
        EntityManager manager = emf.createEntityManager();
        try {
            ReviewHolder review = new ReviewHolder();
            review.setEventDate(new Date());
            review.setUseCaseID(exception.getInfo().getCode());
            // Falls back to the STL message ID when no context ID is set.
            review.setStlContextID(trans.log().stl().contextID() != null ? trans.log().stl().contextID() : trans.log().stl().getID().toString());

            review.setStlMessageID(trans.log().stl().getID().toString());
            review.setOrganization(organization);
            review.setOldDonorPIDSegment(oldDonorPIDSegment);
            review.setNewPIDSegment(newPIDSegment);
            review.setOldPIDSegment(oldPIDSegment);
            review.setState((byte) 0);
            // Each ack code is wrapped with the ZPICode constructor; a null code list is stored as
            // null rather than as an empty list.
            review.setCodes(exception.getZpiAckCodes() != null ? exception.getZpiAckCodes().stream().map(ZPICode::new).collect(Collectors.toList()) : null);

            return new ReviewManagerBean().storeReview(utx, emf, trans.log(), review);
        } finally {
            manager.close();
        }
    }

    public static void main(String[] args) {
        System.out.println("ID:localhost_76b02a627f000001100abe3a236ce059".length());
    }

}
