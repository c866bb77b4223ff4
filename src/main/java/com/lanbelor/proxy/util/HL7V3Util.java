/*
 * Builds HL7 v3 replies for the proxy's XCPD, PDQ and PIX manager transactions, and reads or edits
 * the content of v3 requests and responses. Each reply builder serializes the request payload out
 * of the SOAP body and unmarshals it with JAXB. It then swaps the request's sender and receiver
 * into a message creator and adds acknowledgements chosen by the passed exception, where null
 * means success. Finally it marshals the reply, parses it and wraps it in SOAP 1.2, timing each
 * stage. The static block fills two match expressions and the level-to-detail table once. Feed
 * helpers cache one unmarshalled feed per transaction and pick a patient identifier using regex
 * filters.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.CrossGatewayPatientDiscoveryExtractor;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersQueryExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.extractor.RecordAddedExtractor;
import com.lanbelor.hl7v3.extractor.RecordNullifiedExtractor;
import com.lanbelor.hl7v3.extractor.RecordRevisedExtractor;
import com.lanbelor.hl7v3.messages.creators.AcknowledgementCreator;
import com.lanbelor.hl7v3.messages.creators.CrossGatewayPatientResponseCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersResponseCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01AssignedEntity;
import com.lanbelor.hl7v3.ws.common.COCTMT150002UV01Organization;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01Custodian;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02OtherIDsId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchCriterionList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static members. Its static fields are set in the static initializer and are only read
 * after that.
 */
public class HL7V3Util {
    /**
     * Request action URNs. The PIX manager error dispatch and the feed unmarshalling compare
     * ProxyAction.getRqAction() against these with equals, so in those places an action must match
     * the whole URN.
     */
    public final static String URN_HL7_ORG_V3_MCCI_IN000002UV01 = "urn:hl7-org:v3:MCCI_IN000002UV01";
    public final static String URN_HL7_ORG_V3_PRPA_IN201301UV02 = "urn:hl7-org:v3:PRPA_IN201301UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201302UV02 = "urn:hl7-org:v3:PRPA_IN201302UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201303UV02 = "urn:hl7-org:v3:PRPA_IN201303UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201304UV02 = "urn:hl7-org:v3:PRPA_IN201304UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201305UV02 = "urn:hl7-org:v3:PRPA_IN201305UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201306UV02 = "urn:hl7-org:v3:PRPA_IN201306UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201309UV02 = "urn:hl7-org:v3:PRPA_IN201309UV02";
    public final static String URN_HL7_ORG_V3_PRPA_IN201310UV02 = "urn:hl7-org:v3:PRPA_IN201310UV02";

    /**
     * Match expression for authorOrPerformer/assignedDevice/id of a PRPA_IN201305UV02 request. It
     * is read only by removeAssignedDeviceRootFromLivingSubject.
     */
    private static CNode cnodeAssignedDeviceId = null;
    private static CNode cnodeLivingSubjectIdValue = null;
    /**
     * Maps a ProxyException level to the acknowledgement detail type written into error
     * acknowledgements. FATAL and ERROR both give E, WARN gives W and INFO gives I. A level not in
     * the table makes get return null, and that null is passed on as the detail type.
     */
    private static Hashtable<ExceptionLevel, AcknowledgementDetailType> acknowledgementDetailTypes;

    static {
	// Construction of the expressions is guarded, so a failure here only prints a stack trace and
	// class loading goes on. The detail table below is filled either way.
	try {
	    // Path from a v3 PRPA_IN201305UV02 root down to each
	    // queryByParameter/parameterList/livingSubjectId/value.
	    // removeAssignedDeviceRootFromLivingSubject reads @root from the matched elements.
	    cnodeLivingSubjectIdValue = new CNode(new CExpression(
		    "v3:PRPA_IN201305UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/queryByParameter/parameterList/livingSubjectId/value"));

	    cnodeAssignedDeviceId = new CNode(new CExpression(
		    "v3:PRPA_IN201305UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/authorOrPerformer/assignedDevice/id"));

	} catch (Exception e) {
	    e.printStackTrace();
	}

	acknowledgementDetailTypes = new Hashtable<ExceptionLevel, AcknowledgementDetailType>();
	acknowledgementDetailTypes.put(ProxyException.level_FATAL, AcknowledgementDetailType.E);
	acknowledgementDetailTypes.put(ProxyException.level_ERROR, AcknowledgementDetailType.E);
	acknowledgementDetailTypes.put(ProxyException.level_WARN, AcknowledgementDetailType.W);
	acknowledgementDetailTypes.put(ProxyException.level_INFO, AcknowledgementDetailType.I);
    }

    /**
     * get XCPD response message
     * 
     * @param requestMessage
     * @param e
     *            in case of success must be "null"
     * @param remAddress
     * @param actInfo
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    public static SOAPMessage createXCPDRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String msgId, ArchiveLogMessage log) throws Exception {
	// The HL7 payload is built first. createXCPDRspXml runs its own timer, so the SOAP wrapping
	// below is timed separately under HL7V3Util.createSOAPRsp.
	Document doc = createXCPDRspXml(requestMessage, e, remAddress, actInfo, msgId, log);
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createSOAPRsp");
	// The reply is addressed to remAddress over SOAP 1.2, with the response action configured for
	// this ProxyAction. msgId is passed through as given.
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);
	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tmMain.stopTimer();
	return soapMsg;
    }

    /**
     * Builds the XCPD reply (PRPA_IN201306UV02) as a DOM document without a SOAP envelope;
     * createXCPDRsp is the variant that wraps it. e selects the outcome: null gives success with
     * an INFO acknowledgement, a ProxyException gives one acknowledgement per detail, and any
     * other exception gives a single error acknowledgement.
     */
    public static Document createXCPDRspXml(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String msgId, ArchiveLogMessage log) throws Exception {
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createXCPDRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// The stage timers are children of tmMain, and each one is stopped before the next starts, so
	// unmarshal, create and marshal are logged separately.
	TransactionTimer tm = tmMain.addChild("HL7V3Util.createXCPDRsp.unmarshalSoap");
	// The PRPA_IN201305UV02 payload element is serialized into out, and the XCPD gateway
	// unmarshaller turns those bytes into the typed request. A root of another type fails the
	// cast.
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201305UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getXcpdGatewayUnmarshaller();
	PRPAIN201305UV02 body = (PRPAIN201305UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createXCPDRsp.createRsp");
	// The creator gets the request's receiver as its sender and the request's sender as its
	// receiver, each with its organization ID, so the reply is addressed back to the querying
	// side.
	CrossGatewayPatientResponseCreator creator = new CrossGatewayPatientResponseCreator();

	// reverse the sender and receiver
	creator.setSender(CrossGatewayPatientDiscoveryExtractor.extractReceiverID(body), CrossGatewayPatientDiscoveryExtractor.extractReceiverOrganizationID(body));
	creator.addReceiver(CrossGatewayPatientDiscoveryExtractor.extractSenderID(body), CrossGatewayPatientDiscoveryExtractor.extractSenderOrganizationID(body));

	// The request's query parameters are read once. They supply the query ID for the query
	// acknowledgement and are echoed back into the reply's queryByParameter section.
	PRPAMT201306UV02QueryByParameter queryByParameter = CrossGatewayPatientDiscoveryExtractor.extractQueryByParameter(body);

	if (e == null) {
	    // success
	    creator.addINFOAcknowledgement(body.getId());

	    // The cast through Object lets the result of CodeCreator.createCode be assigned to CS
	    // whatever its declared return type is. This builder takes the code text from
	    // QueryResponse.value(), while the PDQ and PIX query builders use name().
	    creator.setQueryAck((CS) (Object) CodeCreator.createCode(QueryResponse.OK.value(), CS.class), queryByParameter.getQueryId(), 0, 0, 0);

	} else if (e instanceof ProxyException) {
	    // error
	    ProxyException eP = (ProxyException) e;
	    // Adds one AE acknowledgement per exception detail, in list order. Each carries the
	    // detail's text, code and location, plus the detail type looked up from its level.
	    // Example: details at WARN then ERROR give two acknowledgements with detail types W and E.
	    // An empty detail list adds none, but the query ack is still AE.
	    for (int i = 0; i < eP.getListExceptions().size(); i++) {
		ProxyException.ExceptionDetail d = eP.getListExceptions().get(i);
		creator.addAcknowledgement(body.getId(), AcknowledgementType.AE, d.getText(), acknowledgementDetailTypes.get(d.getLevel()), d.getCode(), d.getLocation());
	    }

	    creator.setQueryAck((CS) (Object) CodeCreator.createCode(QueryResponse.AE.value(), CS.class), queryByParameter.getQueryId(), 0, 0, 0);
	} else {
	    // unknown error
	    creator.addERRORAcknowledgement(body.getId(), e.getClass().getName() + ":" + e.getMessage(), null, null);

	    // The acknowledgement just added holds the class name, a colon and the message. Example:
	    // an IllegalStateException with message "bad" gives "java.lang.IllegalStateException:bad",
	    // and a null message ends the text with ":null".
	    creator.setQueryAck((CS) (Object) CodeCreator.createCode(QueryResponse.AE.value(), CS.class), queryByParameter.getQueryId(), 0, 0, 0);
	}
	// from query add parameterList
	creator.setqueryByParameterParameterList(queryByParameter.getParameterList());
	// The match criterion list is optional in the request and is copied only when present. Its
	// JAXB element wrapper is unwrapped with getValue before the cast.
	if (queryByParameter.getMatchCriterionList() != null)
	    creator.setqueryByParameterMatchCriterionList((PRPAMT201306UV02MatchCriterionList) queryByParameter.getMatchCriterionList().getValue());
	// add QueryId
	creator.setqueryByParameterQueryId(queryByParameter.getQueryId());

	// getMessage(true) builds the typed PRPA_IN201306UV02 from everything set on the creator. The
	// XCPD, PDQ and PIX query builders all pass true here.
	PRPAIN201306UV02 rsp = creator.getMessage(true);
	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createXCPDRsp.marshalSoap");
	// A fresh stream replaces the one holding the request bytes, so the marshalled reply is not
	// appended after them.
	out = new ByteArrayOutputStream();
	MarshallerProvider.getXcpdGatewayMarshaller().marshal(rsp, out);
	tm.stopTimer();
	tmMain.stopTimer();

	// The marshalled bytes are parsed into a new DOM document. This is the form that createSoap
	// and the callers take.
	return new XmlReader().read(out.toByteArray());
    }

    /**
     * get PDQ error response
     * 
     * @param requestMessage
     *            create error message with this request
     * @param e
     *            in case of success must be "null", code will be set to OK
     * @param remAddress
     *            target address
     * @param actInfo
     * @param msgId
     *            possible RelatesTo for return message
     * @param log
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPDQQueryErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String rqUri, String msgId, ArchiveLogMessage log) throws Exception {
	// Follows the same unmarshal, reverse and marshal path as the XCPD builder, but with the PDQ
	// supplier marshallers and FindCandidatesResponseCreator, and it wraps the result in SOAP
	// itself. Unlike XCPD, success adds no acknowledgement, only an OK query ack. An exception
	// that is not a ProxyException is added with detail type E and code "unknown".
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createPDQRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Document doc = null;

	TransactionTimer tm = tmMain.addChild("HL7V3Util.createPDQRsp.unmarshalSoap");
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201305UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getPdqSupplierUnmarshaller();
	PRPAIN201305UV02 body = (PRPAIN201305UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createPDQRsp.createRsp");
	FindCandidatesResponseCreator creator = new FindCandidatesResponseCreator();

	// reverse the sender and receiver
	creator.setSender(CrossGatewayPatientDiscoveryExtractor.extractReceiverID(body), CrossGatewayPatientDiscoveryExtractor.extractReceiverOrganizationID(body));
	creator.addReceiver(CrossGatewayPatientDiscoveryExtractor.extractSenderID(body), CrossGatewayPatientDiscoveryExtractor.extractSenderOrganizationID(body));

	// Chosen below from e and set once as the query ack code: OK when e is null and AE for any
	// exception.
	CS responseCode = null;

	if (e == null) {
	    // success
	    responseCode = (CS) (Object) CodeCreator.createCode(QueryResponse.OK.name(), CS.class);
	} else {
	    if (e instanceof ProxyException) {
		// error
		ProxyException eP = (ProxyException) e;
		for (int i = 0; i < eP.getListExceptions().size(); i++) {
		    ProxyException.ExceptionDetail d = eP.getListExceptions().get(i);
		    creator.addAcknowledgement(body.getId(), AcknowledgementType.AE, d.getText(), acknowledgementDetailTypes.get(d.getLevel()), d.getCode(), d.getLocation());
		}
	    } else {
		// unknown error
		creator.addAcknowledgement(body.getId(), AcknowledgementType.AE, e.getClass().getName() + ":" + e.getMessage(), AcknowledgementDetailType.E, "unknown", null);
	    }
	    // Set after both error branches, so a ProxyException and any other exception both end with
	    // AE.
	    responseCode = (CS) (Object) CodeCreator.createCode(QueryResponse.AE.name(), CS.class);
	}

	// get QueryID for response and set queryAck
	PRPAMT201306UV02QueryByParameter queryByParameter = CrossGatewayPatientDiscoveryExtractor.extractQueryByParameter(body);

	// set queryAck
	creator.setQueryAck(responseCode, queryByParameter.getQueryId(), 0, 0, 0);

	// set QueryByParamter
	creator.setqueryByParameter(queryByParameter);

	// Built after the request's whole queryByParameter was set. The XCPD builder instead copies
	// only the parameter list, match criteria and query ID.
	PRPAIN201306UV02 rsp = creator.getMessage(true);
	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createPDQRsp.marshalSoap");
	out = new ByteArrayOutputStream();
	MarshallerProvider.getPdqSupplierMarshaller().marshal(rsp, out);
	doc = new XmlReader().read(out.toByteArray());
	// The PDQ reply is wrapped for remAddress over SOAP 1.2 with the configured response action,
	// inside the marshal timer.
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);
	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tm.stopTimer();
	tmMain.stopTimer();
	return soapMsg;

    }

    /**
     * get PIXManager error response
     * 
     * @param requestMessage
     *            -> create error message around this request
     * @param e
     *            - the exception, must not be null
     * @param remAddress
     *            -> used to set the target address
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPIXManagerErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String rqUri, String msgId, ArchiveLogMessage log) throws Exception {
	// Routes an error to the builder for the request type, picked from the request action. A null
	// exception is refused because the same builders treat null as success, which would turn this
	// error reply into a success reply.
	if (e == null)
	    throw new Exception("createPIXManagerErrorRsp called with NULL Exception");
	String rqAction = actInfo.getRqAction();
	// The query action is matched as a substring, so any action containing PRPA_IN201309UV02
	// counts. The feed, update, delete and merge actions must equal the whole URN constant.
	// Example: "urn:hl7-org:v3:PRPA_IN201301UV02:x" matches none of the branches and reaches the
	// exception below.
	if (rqAction.indexOf("PRPA_IN201309UV02") != -1) {
	    return createPIXQueryErrorRsp(requestMessage, e, remAddress, actInfo, rqUri, msgId, log);
	} else if (URN_HL7_ORG_V3_PRPA_IN201301UV02.equals(rqAction)) {
	    return createPIXFeedErrorRsp(requestMessage, e, remAddress, actInfo, msgId, log);
	} else if (URN_HL7_ORG_V3_PRPA_IN201302UV02.equals(rqAction)) {
	    return createPIXUpdErrorRsp(requestMessage, e, remAddress, actInfo, msgId, log);
	} else if (URN_HL7_ORG_V3_PRPA_IN201303UV02.equals(rqAction)) {
	    return createPIXDeleteErrorRsp(requestMessage, e, remAddress, actInfo, msgId, log);
	} else if (URN_HL7_ORG_V3_PRPA_IN201304UV02.equals(rqAction)) {
	    return createPIXMergeErrorRsp(requestMessage, e, remAddress, actInfo, msgId, log);
	} else {
	    // Any other action stops the reply build with an exception that names the action.
	    throw new Exception("createPIXManagerErrorRsp ERROR -> unknown RqAction :" + actInfo.getRqAction());
	}
    }

    /**
     * create PIXManager response for consumer feed
     * 
     * @param requestMessage
     * @param remAddress
     * @param actInfo
     * @param rqUri
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPIXConsumerSuccessRsp(SOAPMessage requestMessage, String remAddress, ProxyAction actInfo, String rqUri, String msgId, ArchiveLogMessage log) throws Exception {
	// A consumer feed success reply is built by the update builder with a null exception, so the
	// request must carry a PRPA_IN201302UV02 payload.
	return createPIXUpdErrorRsp(requestMessage, null, remAddress, actInfo, msgId, log);
    }

    /**
     * create PIXManager response for consumer feed
     * 
     * @param requestMessage
     * @param e
     *            - the exception, must not be null
     * @param remAddress
     * @param actInfo
     * @param rqUri
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPIXConsumerErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String rqUri, String msgId, ArchiveLogMessage log) throws Exception {
	// Null is refused for the same reason as in createPIXManagerErrorRsp: the update builder would
	// otherwise answer with success.
	if (e == null)
	    throw new Exception("createPIXConsumerErrorRsp called with NULL Exception");
	return createPIXUpdErrorRsp(requestMessage, e, remAddress, actInfo, msgId, log);
    }

    /**
     * create PIXManager success response
     * 
     * @param trans
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPIXManagerSuccessRsp(ProxyTransaction trans) throws Exception {
	// Passes the transaction's request message, sending host, action, request URL, sending message
	// ID and log to the overload below.
	return createPIXManagerSuccessRsp(trans.getRqMessage(), trans.getSndHost(), trans.getAction(), trans.getRqUrl(), trans.getSndMsgID(), trans.log());
    }

    /**
     * create PIXManager error response
     * 
     * @param trans
     * @param e
     *            - the exception, must not be null
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPIXManagerErrorRsp(ProxyTransaction trans, Exception e) throws Exception {
	// Forwards to the SOAPMessage overload with the transaction's request, sending host, action,
	// request URL, sending message ID and log.
	if (e == null)
	    throw new Exception("createPIXManagerErrorRsp called with NULL Exception");
	return createPIXManagerErrorRsp(trans.getRqMessage(), e, trans.getSndHost(), trans.getAction(), trans.getRqUrl(), trans.getSndMsgID(), trans.log());
    }

    /**
     * create PIXManager success response
     * 
     * @param requestMessage
     * @param remAddress
     * @param actInfo
     * @param rqUri
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    public static SOAPMessage createPIXManagerSuccessRsp(SOAPMessage requestMessage, String remAddress, ProxyAction actInfo, String rqUri, String msgId, ArchiveLogMessage log) throws Exception {
	// Uses the same builders as the error path with a null exception, which they turn into
	// success. Here all five actions are matched as substrings and tested in this order, so an
	// action containing more than one of these names goes to the first match.
	if (actInfo.getRqAction().indexOf("PRPA_IN201309UV02") != -1) {
	    return createPIXQueryErrorRsp(requestMessage, null, remAddress, actInfo, rqUri, msgId, log);
	} else if (actInfo.getRqAction().indexOf("PRPA_IN201301UV02") != -1) {
	    return createPIXFeedErrorRsp(requestMessage, null, remAddress, actInfo, msgId, log);
	} else if (actInfo.getRqAction().indexOf("PRPA_IN201302UV02") != -1) {
	    return createPIXUpdErrorRsp(requestMessage, null, remAddress, actInfo, msgId, log);
	} else if (actInfo.getRqAction().indexOf("PRPA_IN201303UV02") != -1) {
	    return createPIXDeleteErrorRsp(requestMessage, null, remAddress, actInfo, msgId, log);
	} else if (actInfo.getRqAction().indexOf("PRPA_IN201304UV02") != -1) {
	    return createPIXMergeErrorRsp(requestMessage, null, remAddress, actInfo, msgId, log);
	} else {
	    throw new Exception("createPIXManagerRsp ERROR -> unknown RqAction :" + actInfo.getRqAction());
	}
    }

    /**
     * get PIXManager error response
     * 
     * @param requestMessage
     *            create error message with this request
     * @param e
     *            in case of success must be "null", code will be set to OK
     * @param remAddress
     *            target address
     * @param actInfo
     * @param msgId
     *            possible RelatesTo for return message
     * @param log
     * @return
     * @throws Exception
     */
    private static SOAPMessage createPIXQueryErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String rqUri, String msgId, ArchiveLogMessage log) throws Exception {
	// Builds the PIX query (PRPA_IN201309UV02) reply with the same structure as the PDQ builder,
	// but using the PIX manager marshallers, GetIdentifiersQueryExtractor and a PRPA_IN201310UV02
	// reply. A null e gives an OK query ack with no acknowledgement. Any exception gives AE, plus
	// one acknowledgement per ProxyException detail, or a single one with code "unknown" for other
	// exceptions.
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createPIXQRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Document doc = null;

	TransactionTimer tm = tmMain.addChild("HL7V3Util.createPIXQRsp.unmarshalSoap");
	// The request SOAP must hold a PRPA_IN201309UV02 element in the v3 namespace, because the
	// unmarshalled object is cast to that type.
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201309UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getPixManagerUnmarshaller();
	PRPAIN201309UV02 body = (PRPAIN201309UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createPIXQRsp.createRsp");
	GetIdentifiersResponseCreator creator = new GetIdentifiersResponseCreator();

	// reverse the sender and receiver
	creator.setSender(GetIdentifiersQueryExtractor.extractReceiverID(body), GetIdentifiersQueryExtractor.extractReceiverOrganizationID(body));
	// The request's receiver becomes the reply's sender and the request's sender becomes the
	// reply's receiver, each with its organization ID.
	creator.addReceiver(GetIdentifiersQueryExtractor.extractSenderID(body), GetIdentifiersQueryExtractor.extractSenderOrganizationID(body));

	CS responseCode = null;

	if (e == null) {
	    // success
	    responseCode = (CS) (Object) CodeCreator.createCode(QueryResponse.OK.name(), CS.class);
	} else {
	    if (e instanceof ProxyException) {
		// error
		ProxyException eP = (ProxyException) e;
		for (int i = 0; i < eP.getListExceptions().size(); i++) {
		    ProxyException.ExceptionDetail d = eP.getListExceptions().get(i);
		    creator.addAcknowledgement(body.getId(), AcknowledgementType.AE, d.getText(), acknowledgementDetailTypes.get(d.getLevel()), d.getCode(), d.getLocation());
		}
	    } else {
		// unknown error
		creator.addAcknowledgement(body.getId(), AcknowledgementType.AE, e.getClass().getName() + ":" + e.getMessage(), AcknowledgementDetailType.E, "unknown", null);
	    }
	    responseCode = (CS) (Object) CodeCreator.createCode(QueryResponse.AE.name(), CS.class);
	}

	// get QueryID for response and set queryAck
	PRPAMT201307UV02QueryByParameter queryByParameter = GetIdentifiersQueryExtractor.extractQueryByParameter(body);

	// set queryAck
	creator.setQueryAck(responseCode, queryByParameter.getQueryId(), 0, 0, 0);

	// set QueryByParamter
	creator.setQueryByParameter(queryByParameter);

	// The reply holds only what was set on the creator: addressing, any acknowledgements, the
	// query ack and the echoed query.
	PRPAIN201310UV02 rsp = creator.getMessage(true);
	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createPIXQRsp.marshalSoap");
	out = new ByteArrayOutputStream();
	MarshallerProvider.getPixManagerMarshaller().marshal(rsp, out);
	doc = new XmlReader().read(out.toByteArray());
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);

	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tm.stopTimer();
	tmMain.stopTimer();
	return soapMsg;
    }

    /**
     * get PIXManager error response for consumer feed
     * 
     * @param requestMessage
     * @param e
     * @param remAddress
     * @param actInfo
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    private static SOAPMessage createPIXFeedErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String msgId, ArchiveLogMessage log) throws Exception {
	// Answers a feed (PRPA_IN201301UV02). The request is unmarshalled with the PIX manager
	// unmarshaller and answered with an MCCI_IN000002UV01 acknowledgement from createAck,
	// addressed back to the request's sender. The update, delete and merge builders below repeat
	// this path with their own payload element and extractors.
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createPIXFeedRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Document doc = null;

	TransactionTimer tm = tmMain.addChild("HL7V3Util.createPIXFeedRsp.unmarshalSoap");
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201301UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getPixManagerUnmarshaller();
	PRPAIN201301UV02 body = (PRPAIN201301UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createPIXFeedRsp.createRsp");
	// Arguments follow createAck's order: request id, receiver ID, sender ID, receiver
	// organization, sender organization. createAck then swaps them, so the reply's sender is the
	// request's receiver.
	MCCIIN000002UV01 rsp = createAck(e, body.getId(), RecordAddedExtractor.extractReceiverID(body), RecordAddedExtractor.extractSenderID(body),
		RecordAddedExtractor.extractReceiverOrganizationID(body), RecordAddedExtractor.extractSenderOrganizationID(body));
	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createPIXFeedRsp.marshalSoap");
	out = new ByteArrayOutputStream();
	MarshallerProvider.getPixManagerMarshaller().marshal(rsp, out);
	doc = new XmlReader().read(out.toByteArray());
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);

	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tm.stopTimer();
	tmMain.stopTimer();
	return soapMsg;
    }

    /**
     * get PIXManager error response for consumer Upd
     * 
     * @param requestMessage
     * @param e
     * @param remAddress
     * @param actInfo
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    private static SOAPMessage createPIXUpdErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String msgId, ArchiveLogMessage log) throws Exception {
	// Answers an update (PRPA_IN201302UV02). It is shared by the PIX manager dispatch and both
	// consumer feed entry points, and a null e gives an INFO acknowledgement.
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createPIXUpdRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Document doc = null;

	TransactionTimer tm = tmMain.addChild("HL7V3Util.createPIXUpdRsp.unmarshalSoap");
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201302UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getPixManagerUnmarshaller();
	PRPAIN201302UV02 body = (PRPAIN201302UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createPIXUpdRsp.createRsp");

	MCCIIN000002UV01 rsp = createAck(e, body.getId(), RecordRevisedExtractor.extractReceiverID(body), RecordRevisedExtractor.extractSenderID(body),
		RecordRevisedExtractor.extractReceiverOrganizationID(body), RecordRevisedExtractor.extractSenderOrganizationID(body));
	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createPIXUpdRsp.marshalSoap");
	out = new ByteArrayOutputStream();
	MarshallerProvider.getPixManagerMarshaller().marshal(rsp, out);
	doc = new XmlReader().read(out.toByteArray());
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);

	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tm.stopTimer();
	tmMain.stopTimer();
	return soapMsg;
    }

    /**
     * get PIXManager error response for consumer Delete
     * 
     * @param requestMessage
     * @param e
     * @param remAddress
     * @param actInfo
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    private static SOAPMessage createPIXDeleteErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String msgId, ArchiveLogMessage log) throws Exception {
	// Answers a delete (PRPA_IN201303UV02). The payload is looked up by that element name and cast
	// to PRPAIN201303UV02 before the addresses are read.
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createPIXDeleteRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Document doc = null;

	TransactionTimer tm = tmMain.addChild("HL7V3Util.createPIXDeleteRsp.unmarshalSoap");
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201303UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getPixManagerUnmarshaller();
	PRPAIN201303UV02 body = (PRPAIN201303UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createPIXDeleteRsp.createRsp");

	MCCIIN000002UV01 rsp = createAck(e, body.getId(), RecordRevisedExtractor.extractReceiverID(body), RecordRevisedExtractor.extractSenderID(body),
		RecordRevisedExtractor.extractReceiverOrganizationID(body), RecordRevisedExtractor.extractSenderOrganizationID(body));
	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createPIXDeleteRsp.marshalSoap");
	out = new ByteArrayOutputStream();
	MarshallerProvider.getPixManagerMarshaller().marshal(rsp, out);
	doc = new XmlReader().read(out.toByteArray());
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);

	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tm.stopTimer();
	tmMain.stopTimer();
	return soapMsg;
    }

    /**
     * get PIXManager error response for consumer Merge
     * 
     * @param requestMessage
     * @param e
     * @param remAddress
     * @param actInfo
     * @param msgId
     * @param log
     * @return
     * @throws Exception
     */
    private static SOAPMessage createPIXMergeErrorRsp(SOAPMessage requestMessage, Exception e, String remAddress, ProxyAction actInfo, String msgId, ArchiveLogMessage log) throws Exception {
	// Answers a merge (PRPA_IN201304UV02). The addresses come from DuplicatesResolvedExtractor.
	TransactionTimer tmMain = log.addOrCreateTransactionTimer("HL7V3Util.createPIXMergeRsp");

	// unmarshal rq message
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Document doc = null;

	TransactionTimer tm = tmMain.addChild("HL7V3Util.createPIXMergeRsp.unmarshalSoap");
	new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(requestMessage, "urn:hl7-org:v3", "PRPA_IN201304UV02", true), out);
	Unmarshaller unamrshaller = MarshallerProvider.getPixManagerUnmarshaller();
	PRPAIN201304UV02 body = (PRPAIN201304UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	tm.stopTimer();

	// create response
	tm = tmMain.addChild("HL7V3Util.createPIXMergeRsp.createRsp");

	MCCIIN000002UV01 rsp = createAck(e, body.getId(), DuplicatesResolvedExtractor.extractReceiverID(body), DuplicatesResolvedExtractor.extractSenderID(body),
		DuplicatesResolvedExtractor.extractReceiverOrganizationID(body), DuplicatesResolvedExtractor.extractSenderOrganizationID(body));

	tm.stopTimer();

	// marshal
	tm = tmMain.addChild("HL7V3Util.createPIXMergeRsp.marshalSoap");
	out = new ByteArrayOutputStream();
	MarshallerProvider.getPixManagerMarshaller().marshal(rsp, out);
	doc = new XmlReader().read(out.toByteArray());
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"), actInfo.getRspAction(), null, msgId, null, null);

	// create SOAP rsp
	SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
	tm.stopTimer();
	tmMain.stopTimer();
	return soapMsg;
    }

    /**
     * create ACK for PIXUpd etc..
     * 
     * @param e
     * @param bId
     * @param recId
     * @param sndId
     * @param recOrgId
     * @param sndOrgId
     * @return
     * @throws Exception
     */
    private static MCCIIN000002UV01 createAck(Exception e, II bId, II recId, II sndId, II recOrgId, II sndOrgId) throws Exception {
	// Builds the application acknowledgement for the PIX feed family. Acknowledgements are added
	// before the addresses, and the reply ends with the request's receiver as sender and the
	// request's sender as receiver.
	AcknowledgementCreator creator = new AcknowledgementCreator();

	// Success adds a single INFO acknowledgement that refers to the request id bId.
	if (e == null) {
	    // success -> "INFO" acknowledgement
	    creator.addINFOAcknowledgement(bId);
	} else {
	    // An exception that is not a ProxyException becomes one ERROR acknowledgement whose text
	    // is class name, colon and message, with no code or location.
	    if (e instanceof ProxyException) {
		// error
		ProxyException eP = (ProxyException) e;
		for (int i = 0; i < eP.getListExceptions().size(); i++) {
		    ProxyException.ExceptionDetail d = eP.getListExceptions().get(i);
		    creator.addAcknowledgement(bId, AcknowledgementType.AE, d.getText(), acknowledgementDetailTypes.get(d.getLevel()), d.getCode(), d.getLocation());
		}
	    } else {
		// unknown error
		creator.addERRORAcknowledgement(bId, e.getClass().getName() + ":" + e.getMessage(), null, null);
	    }
	}
	// the sender of the response is the receiver of the request.
	creator.setSender(recId, recOrgId);
	// the receiver of the response is the sender of the request.
	creator.addReceiver(sndId, sndOrgId);
	// The creator's message is cast to MCCIIN000002UV01, and the callers marshal it with the PIX
	// manager marshaller.
	return (MCCIIN000002UV01) creator.getMessage();
    }

    /**
     * 
     * @param subject
     * @param hcID
     * @param log
     */
    public static void setHCID(Element subject, String hcID, ArchiveLogMessage log) throws SOAPException {
	// only change if registrationEvent/custodian exists
	Element registrationEvent = ProxyUtil.getElemFromElem(subject, "urn:hl7-org:v3", "registrationEvent", false);
	// Edits the DOM in place. Nothing changes unless a registrationEvent is found under subject
	// and a custodian under that; each missing level is logged at fine and ends the method.
	if (registrationEvent == null) {
	    log.fine("Hl7V3Util.setHCID - registrationEvent is null, do not set hcid");
	    return;
	}
	Element custodian = ProxyUtil.getElemFromElem(registrationEvent, "urn:hl7-org:v3", "custodian", false);
	if (custodian == null) {
	    log.fine("Hl7V3Util.setHCID - custodian is null, do not set hcid");
	    return;
	}
	Element assignedEntity = ProxyUtil.getElemFromElem(custodian, "urn:hl7-org:v3", "assignedEntity", false);
	if (assignedEntity == null) {
	    // create assignedEntity with type assigned
	    log.fine("Hl7V3Util.setHCID - assignedEntity is null, create new assignedEntity with classCode ASSIGNED");
	    // New elements are created in the v3 namespace from subject's own document, since DOM only
	    // allows appending nodes owned by that document. Each is added after any existing
	    // children.
	    assignedEntity = subject.getOwnerDocument().createElementNS("urn:hl7-org:v3", "assignedEntity");
	    assignedEntity.setAttribute("classCode", "ASSIGNED");
	    custodian.appendChild(assignedEntity);
	}
	Element id = ProxyUtil.getElemFromElem(assignedEntity, "urn:hl7-org:v3", "id", false);
	if (id == null) {
	    log.fine("Hl7V3Util.setHCID - ID is null, create new ID");
	    id = subject.getOwnerDocument().createElementNS("urn:hl7-org:v3", "id");
	    assignedEntity.appendChild(id);
	}
	log.fine("Hl7V3Util.setHCID - set root value (HCID) :" + hcID);
	// The id root is always overwritten with hcID, whether the id already existed or was just
	// created; the id's other attributes are left as they are.
	id.setAttribute("root", hcID);
	/* add assignedEntity/code */
	Element code = ProxyUtil.getElemFromElem(assignedEntity, "urn:hl7-org:v3", "code", false);
	// The code element is added only when absent, so an existing code with other values is kept
	// unchanged.
	if (code == null) {
	    log.fine("Hl7V3Util.setHCID - assignedEntity code null, create new code (SupportsHealthDataLocator)");
	    code = subject.getOwnerDocument().createElementNS("urn:hl7-org:v3", "code");
	    assignedEntity.appendChild(code);
	    code.setAttribute("code", "SupportsHealthDataLocator");
	    code.setAttribute("codeSystem", "1.3.6.1.4.1.19376.1.2.27.2");
	}
    }

    /**
     * get # Subjects
     * 
     * 
     * @param incoming
     * @return
     */
    public static int getSubjectSize(PRPAIN201306UV02 incoming) {
	// A response without controlActProcess or without a subject list counts as 0 subjects rather
	// than failing.
	if (incoming.getControlActProcess() != null && incoming.getControlActProcess().getSubject() != null) {
	    return incoming.getControlActProcess().getSubject().size();
	} else {
	    return 0;
	}
    }

    /**
     * set home community ID as custodian of every subject in the response
     * 
     * @param incoming
     * @param hcID
     */
    public static void setHCID(PRPAIN201306UV02 incoming, String hcID) {
	// Typed counterpart of the DOM setHCID, working on the unmarshalled response. A response
	// without controlActProcess or a subject list is left unchanged.
	if (incoming.getControlActProcess() != null && incoming.getControlActProcess().getSubject() != null) {
	    for (int i = 0; i < incoming.getControlActProcess().getSubject().size(); i++) {
		PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = (PRPAIN201306UV02MFMIMT700711UV01Subject1) incoming.getControlActProcess().getSubject().get(i);
		// custodian
		MFMIMT700711UV01Custodian custodian = subject.getRegistrationEvent().getCustodian();
		// An existing custodian is reused with its type codes, and only a missing one is created
		// with type code CST. Every subject must have a registration event, since it is
		// dereferenced here and again when the custodian is set back.
		if (custodian == null) {
		    custodian = new MFMIMT700711UV01Custodian();
		    custodian.getTypeCode().add("CST");
		}
		// homeCommunityID
		II homeCommunityIDII = new II();
		homeCommunityIDII.setRoot(hcID);
		// assignedEntity / code
		CE assignedEntityCode = new CE();
		assignedEntityCode.setCode("SupportsHealthDataLocator");
		assignedEntityCode.setCodeSystem("1.3.6.1.4.1.19376.1.2.27.2");
		// assignedEntity
		COCTMT090003UV01AssignedEntity assignedEntity = new COCTMT090003UV01AssignedEntity();
		assignedEntity.setClassCode("ASSIGNED");
		assignedEntity.getId().add(homeCommunityIDII);
		assignedEntity.setCode(assignedEntityCode);
		// getRegistrationEvent
		custodian.setAssignedEntity(assignedEntity);
		// Setting the custodian back is what attaches a newly created one; for a reused custodian
		// it stores the same object again.
		subject.getRegistrationEvent().setCustodian(custodian);
	    }
	}
    }

    /**
     * get country value from the patientAddress of the XCPD request, falls back to $HOME_COUNTRY
     * 
     * @param trans
     * @return null if no country found and no $HOME_COUNTRY configured
     * @throws Exception
     */
    public static String getCountryFromXCPDRq(ProxyTransaction trans) throws Exception {
	// The patientAddress element found in the request SOAP, and the country element inside it,
	// supply the value.
	Element patientAddress = ProxyUtil.getElemFromSoap(trans.getRqMessage(), "urn:hl7-org:v3", "patientAddress", false);

	Element countryElem = (Element) ProxyUtil.getSpecificElementByName(patientAddress, "country", false);
	// getTextContent returns an empty string, not null, for an empty country element, so that
	// value is returned without the fallback below.
	String country = (countryElem == null) ? null : countryElem.getTextContent();
	trans.log().addInfo("XCPDUtil found country :" + country);

	if (country == null) {
	    country = CfgMapper.rplc("$HOME_COUNTRY");
	    trans.log().addInfo("XCPDUtil country is null in XCPD-RQ, $HOME_COUNTRY variable returned :" + country);
	    // A result that is null or still equals the literal "$HOME_COUNTRY" counts as not
	    // configured, and null is returned. The log line names the current endpoint, which this
	    // method does not change.
	    if (country == null || country.equals("$HOME_COUNTRY")) {
		trans.log().addInfo("XCPDUtil configured but country search value == null and NO $HOME_COUNTRY variable found, do NOT change destination :" + trans.getEndPoint().getEndpoint());
		country = null;
	    }
	}
	return country;
    }

    /**
     * get feed rsp success status
     * 
     * @param rootBodyActionElem
     *            - either SOAP Body or the Action-Element
     * @param log
     * @return
     * @throws Exception
     */
    public static boolean isSuccessFeedRsp(Element rootBodyActionElem, ArchiveLogMessage log) throws Exception {
	Element elemAcknowledgement = ProxyUtil.getElemFromElem(rootBodyActionElem, "urn:hl7-org:v3", "acknowledgement", false);
	if (elemAcknowledgement == null) {
	    log.fine("isSuccessFeedRsp == false - element 'urn:hl7-org:v3/acknowledgement' is NULL");
	    return false;
	}
	// getAttributeString reads the code attribute of the acknowledgement's typeCode, and a missing
	// value gives false below.
	String ackCode = ProxyUtil.getAttributeString(elemAcknowledgement, "urn:hl7-org:v3", "typeCode", "code");
	if (ackCode == null) {
	    log.fine("isSuccessFeedRsp == false - ackCode 'urn:hl7-org:v3/acknowledgement/typeCode@code' is NULL");
	    return false;
	}
	// Only AA and CA count as success; any other code returns false. Example: a typeCode@code of
	// "CA" returns true and "AE" returns false.
	if (ackCode.equals("AA") || ackCode.equals("CA")) {
	    log.fine("isSuccessFeedRsp == true - status 'urn:hl7-org:v3/acknowledgement/typeCode@code' is '" + ackCode + "'");
	    return true;
	} else {
	    log.fine("isSuccessFeedRsp == false - status 'urn:hl7-org:v3/acknowledgement/typeCode@code' is NOT 'AA' or 'CA'");
	    return false;
	}
    }

    /**
     * Returns the patient of the transaction's PIX feed request, unmarshalling the feed at most
     * once per transaction through getUnmarshaledFeedMsg.
     */
    public static Patient getV3PatientFromFeedMsg(ProxyTransaction trans) throws Exception {
	return getV3PatientFromFeedBody(getUnmarshaledFeedMsg(trans));
    }

    /**
     * Picks the extractor by the runtime type of the unmarshalled feed, giving added, revised,
     * nullified and duplicates-resolved messages one each, and casts the result to the Patient
     * interface.
     */
    public static Patient getV3PatientFromFeedBody(Object bodyObj) throws Exception {
	Patient pat = null;
	if (bodyObj instanceof PRPAIN201301UV02) {
	    // recordAdded
	    pat = (Patient) RecordAddedExtractor.extractPatient((PRPAIN201301UV02) bodyObj);
	} else if (bodyObj instanceof PRPAIN201302UV02) {
	    // recordRevised
	    pat = (Patient) RecordRevisedExtractor.extractPatient((PRPAIN201302UV02) bodyObj);
	} else if (bodyObj instanceof PRPAIN201303UV02) {
	    // recordNullified
	    pat = (Patient) RecordNullifiedExtractor.extractPatient((PRPAIN201303UV02) bodyObj);
	} else if (bodyObj instanceof PRPAIN201304UV02) {
	    // duplicatesResolved
	    pat = (Patient) DuplicatesResolvedExtractor.extractPatient((PRPAIN201304UV02) bodyObj);
	} else {
	    // A null bodyObj fails every instanceof and reaches this line, where getClass throws a
	    // NullPointerException instead of this exception.
	    throw new Exception("Unhandled bodyObject-Type: " + bodyObj.getClass().getName());
	}
	return pat;
    }

    /**
     * Caches the unmarshalled feed in the transaction cache under group "V3", key
     * "UnmarshaledFeedMsg". Later calls for the same transaction return the cached element's value
     * without unmarshalling again.
     */
    public static Object getUnmarshaledFeedMsg(ProxyTransaction trans) throws Exception {
	TransactionCacheElement<?> ce = TransactionCache.getCacheElem(trans, "V3", "UnmarshaledFeedMsg");
	Object body = null;
	if (ce == null) {
	    // unmarshal rq message
	    Unmarshaller unamrshaller = MarshallerProvider.getPixManagerUnmarshaller();
	    String rqAction = trans.getAction().getRqAction();
	    // All four feed actions unmarshal the same way from the transaction's root element bytes.
	    // The branches only limit which actions are accepted; the type of the JAXB result then
	    // tells the messages apart.
	    if (URN_HL7_ORG_V3_PRPA_IN201301UV02.equals(rqAction)) {
		// recordAdded
		body = unamrshaller.unmarshal(new ByteArrayInputStream(trans.rootElemToByteArr().toByteArray()));
	    } else if (URN_HL7_ORG_V3_PRPA_IN201302UV02.equals(rqAction)) {
		// recordRevised
		body = unamrshaller.unmarshal(new ByteArrayInputStream(trans.rootElemToByteArr().toByteArray()));
	    } else if (URN_HL7_ORG_V3_PRPA_IN201303UV02.equals(rqAction)) {
		// recordNullified
		body = unamrshaller.unmarshal(new ByteArrayInputStream(trans.rootElemToByteArr().toByteArray()));
	    } else if (URN_HL7_ORG_V3_PRPA_IN201304UV02.equals(rqAction)) {
		// duplicatesResolved
		body = unamrshaller.unmarshal(new ByteArrayInputStream(trans.rootElemToByteArr().toByteArray()));
	    } else {
		// An unknown action throws before anything is cached, so a later call for the transaction
		// tries again.
		throw new Exception("Unknown action for feed :" + trans.getAction().getRqAction());
	    }
	    ce = new TransactionCacheElement<Object>(body);
	    TransactionCache.addCacheElem(trans, "V3", "UnmarshaledFeedMsg", ce);
	}
	return ce.getElem();
    }

    /**
     * marshal message in memory (for logging)
     * 
     * @param bodyObj
     * @return
     * @throws Exception
     */
    public static Document marshaledFeedMsg(Object bodyObj) throws Exception {
	// Marshals with the PIX manager marshaller and parses the bytes into a new DOM document for
	// logging.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	MarshallerProvider.getPixManagerMarshaller().marshal(bodyObj, out);
	return new XmlReader().read(out.toByteArray());
    }

    /**
     * get Patient ID (queryID) from Registration to query PIX
     * 
     * @param trans
     * @return
     * @throws Exception
     */
    public static Hl7PatId getQueryIDFromV3Message(ProxyTransaction trans, String excludeExpression, String includeExpression) throws Exception {
	// Chains feed unmarshalling, patient extraction and ID selection, passing the exclude and
	// include regexes through unchanged.
	return getQueryIDFromV3Patient(trans, excludeExpression, includeExpression, getV3PatientFromFeedMsg(trans));
    }

    /**
     * get Patient ID (queryID) from Registration to query PIX
     * 
     * @param trans
     * @return
     * @throws Exception
     */
    public static Hl7PatId getQueryIDFromV3Patient(ProxyTransaction trans, String excludeExpression, String includeExpression, Patient pat) throws Exception {
	// PatientExtractor.extractGroupedIDs turns the patient into the list of ids to test, in the
	// order the selection loop sees them.
	return getQueryIDFromV3Patient(trans, excludeExpression, includeExpression, PatientExtractor.extractGroupedIDs(pat));
    }

    /**
     * get Patient ID (queryID) from Registration to query PIX
     * 
     * @param trans
     * @return
     * @throws Exception
     */
    public static Hl7PatId getQueryIDFromV3Patient(ProxyTransaction trans, String excludeExpression, String includeExpression, List<II> ids) throws Exception {
	// Returns the first id, in list order, whose domain passes the filters. The domain is root, or
	// assigningAuthorityName when root is null, and ids with neither are skipped with a warning.
	// Exclude is tested first, so a domain matching both expressions is skipped, and a null
	// include accepts every domain not excluded. An empty list, or no id passing, ends in the
	// exception below.
	for (int i = 0; i < ids.size(); i++) {
	    String domain = ids.get(i).getRoot();
	    if (domain == null) {
		trans.log().warn("domain (root) is null for ID :" + ids.get(i).getExtension());
		// try the "assigningAuthorityName" attribute
		domain = ids.get(i).getAssigningAuthorityName();
	    }
	    if (domain == null) {
		trans.log().warn("domain (root) and NS (AssigningAuthorityName) is null for ID :" + ids.get(i).getExtension());
		// no domain -> cannot use for PIX Query
	    } else {
		// exclude expressions from config
		if (excludeExpression != null && ProxyContentFilter.matchRegEx(excludeExpression, domain, trans.log())) {
		    trans.log().fine("getQueryIDFromV3Message - exclude domain :" + domain + ", excludeExpression is :" + excludeExpression);
		} else {
		    // include expressions from config
		    if (includeExpression == null || ProxyContentFilter.matchRegEx(includeExpression, domain, trans.log())) {
			// Built from extension and root, even when the domain tested above came from
			// assigningAuthorityName. Example: for ids [{root null, name null}, {root "1.2", ext
			// "77"}] with both expressions null, the first is skipped and the second returns
			// Hl7PatId("77", "1.2", "ISO", null, 0, null).
			Hl7PatId queryID = new Hl7PatId(ids.get(i).getExtension(), ids.get(i).getRoot(), "ISO", null, 0, null);
			trans.log().fine("getQueryIDFromV3Message - found query ID :" + queryID.toShortString() + ", excludeExpression is :" + excludeExpression);
			return queryID;
		    } else {
			trans.log().fine("getQueryIDFromV3Message - exclude domain :" + domain + ", includeExpression is :" + includeExpression);
		    }
		}
	    }
	}
	throw new Exception("getQueryIDFromV3Message - NO patient identifier found for query found in V3 message");
    }

    /**
     * convert Patient ID object to II
     * 
     * @return
     */
    public static II patIdToII(Hl7PatId id) {
	// The single-argument form always builds a plain II.
	return patIdToII(id, null);
    }

    /**
     * convert Patient ID object to II
     * 
     * @param id
     * @param pat
     * @return
     */
    public static II patIdToII(Hl7PatId id, Patient pat) {
	II ii = null;
	// A PRPAMT201302UV02 patient gets the PRPAMT201302UV02PatientId subclass; every other patient,
	// including null, gets a plain II.
	if (pat != null && pat instanceof PRPAMT201302UV02Patient) {
	    ii = new PRPAMT201302UV02PatientId();
	} else {
	    ii = new II();
	}
	// The patient ID goes to extension, the domain ID to root and the namespace to
	// assigningAuthorityName. Example: patId "77" with domainId "1.2" gives extension "77" and
	// root "1.2".
	ii.setExtension(id.getPatId());
	ii.setRoot(id.getDomainId());
	ii.setAssigningAuthorityName(id.getNameSpace());
	return ii;
    }

    /**
     * convert Patient ID object to II
     * 
     * @param id
     * @param pat
     * @return
     */
    public static OtherIDs patIdToOtherII(Hl7PatId id, Patient pat) {
	OtherIDs otherIDs = null;
	// Builds the other-IDs entry matching the patient's message type: one id, plus a scoping
	// organization whose single id holds only that id's root. A patient of any other type, or
	// null, gives null.
	if (pat instanceof PRPAMT201301UV02Patient) {
	    PRPAMT201301UV02OtherIDs newOtherIds = new PRPAMT201301UV02OtherIDs();
	    COCTMT150002UV01Organization org = new COCTMT150002UV01Organization();
	    II orgId = new II();
	    // use patient Id -> root as organization root
	    II ii = patIdToII(id);
	    orgId.setRoot(ii.getRoot());
	    org.getId().add(orgId);
	    newOtherIds.setScopingOrganization(org);
	    newOtherIds.getId().add(ii);
	    otherIDs = newOtherIds;
	} else if (pat instanceof PRPAMT201302UV02Patient) {
	    PRPAMT201302UV02OtherIDs newOtherIds = new PRPAMT201302UV02OtherIDs();
	    COCTMT150002UV01Organization org = new COCTMT150002UV01Organization();
	    II orgId = new II();
	    // Here the id must be the PRPAMT201302UV02OtherIDsId subclass, so the fields are copied by
	    // hand with the same mapping as patIdToII.
	    PRPAMT201302UV02OtherIDsId ii = new PRPAMT201302UV02OtherIDsId();
	    ii.setExtension(id.getPatId());
	    ii.setRoot(id.getDomainId());
	    ii.setAssigningAuthorityName(id.getNameSpace());
	    orgId.setRoot(ii.getRoot());
	    org.getId().add(orgId);
	    newOtherIds.setScopingOrganization(org);
	    newOtherIds.getId().add(ii);
	    otherIDs = newOtherIds;
	} else if (pat instanceof PRPAMT201303UV02Patient) {
	    II ii = patIdToII(id);
	    PRPAMT201303UV02OtherIDs newOtherIds = new PRPAMT201303UV02OtherIDs();
	    COCTMT150002UV01Organization org = new COCTMT150002UV01Organization();
	    II orgId = new II();
	    orgId.setRoot(ii.getRoot());
	    org.getId().add(orgId);
	    newOtherIds.setScopingOrganization(org);
	    newOtherIds.getId().add(ii);
	    otherIDs = newOtherIds;
	}
	return otherIDs;
    }

    /**
     * get unmarshalled XCPD request object
     * 
     * @param rootElem
     * @return
     * @throws Exception
     */
    public static PRPAIN201305UV02 getXCPDParserForRq(Element rootElem) throws Exception {
	// Same serialize-and-unmarshal round trip as the XCPD builder, but starting from an element
	// the caller already holds. A root of another type fails the cast.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	new XmlSerializer().serialize(rootElem, out);
	Unmarshaller unamrshaller = MarshallerProvider.getXcpdGatewayUnmarshaller();
	PRPAIN201305UV02 body = (PRPAIN201305UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
	return body;
    }

    /**
     * 
     * in case a V3 XCPD query "livingSubjectId/value@root" has the same value as the "authorOrPerformer/assignedDevice/id@root"
     * then the matching livingSubjectId is removed from the parameterList
     * 
     * @param rootElemRq
     * @throws Exception
     */
    public static void removeAssignedDeviceRootFromLivingSubject(Element rootElemRq, ArchiveLogMessage log) throws Exception {
	// check if there is an assignedDevice/id found in the Rq
	ArrayList<Node> assignedDevice = XmlInspector.compareNodes(rootElemRq, cnodeAssignedDeviceId);
	// With no assignedDevice id there is nothing to compare against, so the request is left
	// unchanged.
	if (assignedDevice.size() < 1)
	    return;

	// check all "livingSubjectId/value" elements for "@root" values which match the also found assignedDevice/id@root
	// if yes -> remove the livingSubjectId from the xml !
	ArrayList<Node> livingSubjectIds = XmlInspector.compareNodes(rootElemRq, cnodeLivingSubjectIdValue);
	if (livingSubjectIds.size() < 1)
	    return;
	// Every livingSubjectId value is compared with every assignedDevice id by @root alone; the
	// extension is not compared.
	for (int i = 0; i < livingSubjectIds.size(); i++) {
	    String livingSubjectRoot = ((Element) livingSubjectIds.get(i)).getAttribute("root");
	    if (log.shouldLogFine())
		log.fine("removeAssignedDeviceRootFromLivingSubject - livingSubjectId/value@root :" + livingSubjectRoot);

	    for (int j = 0; j < assignedDevice.size(); j++) {
		String root = ((Element) assignedDevice.get(j)).getAttribute("root");
		if (log.shouldLogFine())
		    log.fine("removeAssignedDeviceRootFromLivingSubject - assignedDevice/id@root :" + root);

		// check for root value also value must be the same
		if (livingSubjectRoot.equals(root)) {
		    // On a match, the value's parent (the livingSubjectId element) is removed from its own
		    // parent, which drops that whole parameter from the query. Example: a device root
		    // "1.2" with value roots "1.2" and "3.4" leaves only the "3.4" parameter.
		    log.info("removeAssignedDeviceRootFromLivingSubject - assignedDevice/id@root == livingSubjectId/value@root - remove :" + root);
		    // remove the parent (the livingSubjectId-Element)
		    ((Element) livingSubjectIds.get(i)).getParentNode().getParentNode().removeChild(((Element) livingSubjectIds.get(i)).getParentNode());
		}

	    }

	}

    }


    /**
     * Forward-queue thread group "data:HL7V3SendingOrgRootMapped,codeMap,prefix,field" of an HL7 v3
     * message: the root of sender/device/asAgent/representedOrganization/id, mapped with
     * {@link XdsUtil#getMappedThreadGr}. Null when the message has no such root.
     */
    public static String getSendingOrgRootMapped(SOAPBody body, String threadGroup, STL stl) {
	// Skips text and other non-element nodes to reach the body's first element, which is taken as
	// the message root.
	Node n = body.getFirstChild();
	while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
	// Each step descends to the first child element whose local name equals the step, without
	// checking the namespace. A missing step sets n to null, and every later step stays null.
	for (String step : new String[] { "sender", "device", "asAgent", "representedOrganization", "id" }) {
	    Node c = n == null ? null : n.getFirstChild();
	    while (c != null && !(c.getNodeType() == Node.ELEMENT_NODE && step.equals(c.getLocalName()))) c = c.getNextSibling();
	    n = c;
	}
	// DOM getAttribute gives an empty string when root is absent, so an absent or empty root and a
	// missing path all reach the mapping as null.
	String root = n == null ? null : ((Element) n).getAttribute("root");
	// The mapping itself, including the literal "code" argument, is left to
	// XdsUtil.getMappedThreadGr.
	return XdsUtil.getMappedThreadGr(root == null || root.length() == 0 ? null : root, threadGroup, "code", stl);
    }

}
