/*
 * Fans one patient discovery request out to every destination group found by
 * FindPatientDestinationDiscovery, one worker thread per group, and merges the subject elements
 * they return into a single HL7 v3 response. handleDispatch asks the discovery helper for groups
 * and, when none are found, hands the transaction to ProxyDispatcher.dispatchRq unchanged.
 * Otherwise queryAndCollect serializes the request once, gives each thread its own parsed copy,
 * waits for all threads, and then fills the queryAck counts and codes before wrapping the document
 * in SOAP as the transaction's response. Each thread picks its forwarding route from the class of
 * the endpoint resolved for its group URL. init must run before handleDispatch, because it creates
 * the discovery helper and reads the thread limit.
 */
package com.lanbelor.proxy.handler.xcpd;

import com.lanbelor.generalpurpose.utils.thread.BaseMultiThread;
import com.lanbelor.generalpurpose.utils.thread.MultiThreadContainer;
import com.lanbelor.proxy.cfg.ProxySecurityEndpoint;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.cfg.ServiceDestination;
import com.lanbelor.proxy.cfg.SpiritWSSecurityEndpoint;
import com.lanbelor.proxy.cfg.XCPDSecurityEndpoint;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.handler.hl7.Hl7ErrorCallBackHandler;
import com.lanbelor.proxy.sws.SWSCallbackXCPD;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyAction;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Proxy handler that replaces the normal single-destination dispatch with a parallel query of
 * several patient destination groups whenever discovery returns at least one group.
 */
public class FindPatientGroupingHandler extends ProxyDispatchBaseInjectionHandler {

	/**
	 * Static, so it is shared by every instance and is overwritten each time a handler is
	 * constructed. It matches the subject elements under controlActProcess in a PRPA_IN201306UV02
	 * response and is applied to each group's response root.
	 */
	private static CNode cNodeSubject;
	private static CNode cNodeCustodian = null;
	/**
	 * Stays null until init runs; exec in the worker threads also uses it to look up each group's
	 * HCID.
	 */
	private FindPatientDestinationDiscovery destinationDiscovery = null;
	/**
	 * Upper bound on how many group threads the MultiThreadContainer runs at the same time; set in
	 * init, with a default of 10.
	 */
	private int maxParallelThreads=0;
	
	// ****************************************************************************************************************
	// ****************************************************************************************************************
	public FindPatientGroupingHandler() throws Exception, ClassNotFoundException {
		// The path starts at the response root element, so it is applied to the element a thread
		// returns, not to the SOAP envelope.
		cNodeSubject = new CNode(new CExpression ("v3:PRPA_IN201306UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/subject"));
		cNodeCustodian = new CNode(new CExpression ("v3:registrationEvent[@xmlns:v3='urn:hl7-org:v3']/custodian"));
	}
	
	// ****************************************************************************************************************
	// ****************************************************************************************************************
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		// The base init has to run first so that getCfgValueInt below can read this handler's
		// configuration map.
		super.init(handlerCfgMap, index, log);
		// The discovery helper receives this handler so it can work with the handler's
		// configuration and context.
		destinationDiscovery = new FindPatientDestinationDiscovery(this);
		// When the configuration has no maxParallelThreads entry, the limit is 10, so with 25
		// groups at most 10 requests are in flight at any moment.
		maxParallelThreads = this.getCfgValueInt("maxParallelThreads", 10);
	}

	// ****************************************************************************************************************
	// ****************************************************************************************************************
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		log.addInfo("FindPatientGroupingHandler start for action :"+trans.getAction().getRqAction());
		// This timer measures only group discovery; the fan-out is timed separately inside
		// queryAndCollect.
		TransactionTimer tm = log.addOrCreateTransactionTimer("destinationDiscovery.getDestinationsGroups");
		Element rootElemRq = trans.getRootElemFromRq();
		// Each entry carries a group name, a URL and a destination type, which the worker threads
		// use for routing and action mapping.
		ArrayList<FindPatientDestinationDiscovery.PatientDestinationUrl> groups = destinationDiscovery.getDestinationsGroups(trans, rootElemRq);
		tm.stopTimer();
		
		// An empty group list means there is nothing to fan out, so the request follows the
		// proxy's ordinary dispatch path and no merged response is built.
		if (groups.size() == 0) {
			log.addInfo("FindPatientGroupingHandler did not find any groups - process normal with - ProxyDispatcher.dispatchRq");
			ProxyDispatcher.dispatchRq(service, trans, log);
		} else {
			queryAndCollect(trans, groups);
		}
	    
	}
	
	// ****************************************************************************************************************
	// ****************************************************************************************************************
	private void queryAndCollect(ProxyTransaction trans, ArrayList<FindPatientDestinationDiscovery.PatientDestinationUrl> groups) throws IOException, ParserConfigurationException, Exception {
		ArchiveLogMessage log = trans.log();
		log.addInfo("FindPatientGroupingHandler queryAndCollect :"+trans.getAction().getRqAction()+" - group size :"+groups.size());
		// ****************************************************************************************************************************************************
		// Convert the Document to byte[], for better copying
		// ****************************************************************************************************************************************************
		TransactionTimer tm = log.addOrCreateTransactionTimer("queryRqToByteArray");
		// The request is serialized once so that every thread can parse its own independent
		// Document below. setSndRecAppFac rewrites sender and receiver ids in that copy per group,
		// so a shared DOM would let one group's ids end up in another group's request.
		byte [] rq = ProxyUtil.xmlToByteA(new XmlReader().read(trans.getRootElemFromRq()));
		tm.stopTimer();
		// ****************************************************************************************************************************************************
		// ****************************************************************************************************************************************************
		tm = log.addOrCreateTransactionTimer("prepareAndStartThreads("+groups.size()+")");
		// Only the service type XcpdRspGwProxy counts as an XCPD request. This flag decides
		// whether threads look up an HCID and which SOAP action forwardXcpd uses.
		boolean isXCPDRq = trans.getService().getProxyServiceType().equals("XcpdRspGwProxy");
		// The container receives every group thread and is later used both to wait and to iterate
		// over the results.
		MultiThreadContainer<Object, Element> threadContainer = new MultiThreadContainer<Object, Element>("FindPatientGrouping", maxParallelThreads);
		for (FindPatientDestinationDiscovery.PatientDestinationUrl destination : groups) {
			// The thread constructor calls start itself, so each group request is already running
			// while the empty response below is being built.
			threadContainer.add(new FindPatientGroupThread(trans, destination, new XmlReader().read(rq), isXCPDRq));
		}
		tm.stopTimer();
		
		
		// ****************************************************************************************************************************************************
		// create Document
		// ****************************************************************************************************************************************************
		tm = log.addOrCreateTransactionTimer("createEmptyResponse");
		// The response skeleton is derived from the original request, the sender address, the
		// action and the sender message id. The elements looked up next are the insertion point
		// and the fields set after collection.
		Document rsp = HL7V3Util.createXCPDRspXml(trans.getRqMessage(), null, trans.getSndAddress(), trans.getAction(), trans.getSndMsgID(), log);
		Element controlActProcess = XmlInspector.getSpecificElementByName(rsp.getDocumentElement(), "controlActProcess", "urn:hl7-org:v3");
		Element queryAck = XmlInspector.getSpecificElementByName(controlActProcess, "queryAck", "urn:hl7-org:v3");
		Element ack = XmlInspector.getSpecificElementByName(rsp.getDocumentElement(), "acknowledgement", "urn:hl7-org:v3");
		Element ackTypeCode = XmlInspector.getSpecificElementByName(ack, "typeCode", "urn:hl7-org:v3");
		// exe accumulates one entry per failed group. allErrors remains true only if no thread
		// delivers a usable response.
		ProxyException exe = null;
		int cntSubjects = 0;
		boolean allErrors = true;
		tm.stopTimer();
		// ****************************************************************************************************************************************************
		// ****************************************************************************************************************************************************
		tm = log.addOrCreateTransactionTimer("waitForAllThreads");
	    // Must complete before any getRsp or getError call below; the merge reads every thread's
	    // result.
	    threadContainer.waitForAll();
	    tm.stopTimer();
	    // ****************************************************************************************************************************************************
		// ****************************************************************************************************************************************************
		tm = log.addOrCreateTransactionTimer("collectResponse");
	    // Threads are visited in the container's iteration order, which is also the order their
	    // subjects appear in the merged response.
	    for (Iterator iterator = threadContainer.iterator(); iterator.hasNext();) {
			BaseMultiThread<Object, Element> t = (BaseMultiThread<Object, Element>) iterator.next();
			FindPatientGroupThread thread = (FindPatientGroupThread)t;
			// ****************************************************************************************************************************************************
			// append the result to the final response
			// ****************************************************************************************************************************************************
			if (thread.getRsp() == null || thread.getError() != null ) {
				if (exe == null) {
					exe = new ProxyException("FindPatientGroupingDestinationError", "failed to forward to group '"+thread.getDestination().getGroup()+"', Err:"+thread.getErrorString(), thread.getDestination().getGroup(), ProxyException.level_WARN);
				} else {
					exe.addException("FindPatientGroupingDestinationError", "failed to forward to group '"+thread.getDestination().getGroup()+"', Err:"+thread.getErrorString(), thread.getDestination().getGroup(), ProxyException.level_WARN, (Exception)thread.getError());
				}
			} else {
				allErrors = false;
				// The count is the number of subject elements matched in this group's response,
				// whether or not each one was inserted.
				cntSubjects += addSubjectsToControlActProcess(controlActProcess, queryAck, thread, isXCPDRq, log);
			}
	    }
	    // ****************************************************************************************************************************************************
	    // if exe != null - there was an exception inside, lets add this error to response
	    // ****************************************************************************************************************************************************
	    if (exe != null) {
	    	log.addWarn("FindPatientGroupingHandler for XCPD found - add Hl7ErrorCallBackHandler");
	    	// Failures do not abort the merge; they are handed to a response callback with the
	    	// collected exception, while the subjects from successful groups stay in the response.
	    	trans.addRspCallBack(new Hl7ErrorCallBackHandler(exe));
	    }
		// ****************************************************************************************************************************************************
		// Result functions, write cntAllSubjects
		// ****************************************************************************************************************************************************
		Element RspCode = XmlInspector.getSpecificElementByName(queryAck, "queryResponseCode", "urn:hl7-org:v3");
		// Example with two groups: one fails and the other returns 0 subjects gives QE; both
		// succeed with 0 subjects gives NF; any group returning at least one subject gives OK,
		// even if other groups failed.
		if (cntSubjects == 0 && exe != null) {
			RspCode.setAttribute("code", "QE");
		} else if (cntSubjects == 0) {
			RspCode.setAttribute("code", "NF");
		} else {
			RspCode.setAttribute("code", "OK");	
		}
		// Total and current quantity are both the merged subject count, and remaining is fixed at
		// 0 because every result is returned in this one response.
		Element e =XmlCreator.appendElementNS(queryAck, "urn:hl7-org:v3", "resultTotalQuantity");
		e.setAttribute("value", cntSubjects+"");
		e = XmlCreator.appendElementNS(queryAck, "urn:hl7-org:v3", "resultCurrentQuantity");
		e.setAttribute("value", cntSubjects+"");
		e = XmlCreator.appendElementNS(queryAck, "urn:hl7-org:v3", "resultRemainingQuantity");
		e.setAttribute("value", "0");
	    // The acknowledgement type is changed to AE only when every group failed; otherwise it
	    // keeps the value set by createXCPDRspXml.
	    if (allErrors)
	    	ackTypeCode.setAttribute("code", "AE");
	    
	    tm.stopTimer();
	    tm = log.addOrCreateTransactionTimer("FindPatientGroupingHandler.createSoapRSP");
	    // ****************************************************************************************************************************************************
	    // create SoapMessage and set the response to the transaction
	    // ****************************************************************************************************************************************************
	    SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(trans.getSndAddress(), "SOAP 1.2 Protocol"), trans.getAction().getRspAction(), null, trans.getSndMsgID(), null, null);
	    SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, rsp);
		trans.setRspMessage(soapMsg);		
		tm.stopTimer();
	}
	
	// ****************************************************************************************************************
	// ****************************************************************************************************************
	private int addSubjectsToControlActProcess(Element controlActProcess, Element queryAck, FindPatientGroupThread thread, boolean isXCPDRq, ArchiveLogMessage log) throws Exception {
		// The full response is dumped at finest level only for groups that went through
		// forwardXcpd, because only that route sets isSoapRsp.
		if (thread.isSoapRsp() && log.shouldLogFinest()) {
			log.addFinest("FindPatientGroupingHandler addSubjectsToControlActProcess result from group "+thread.getDestination().getGroup());
			log.addFinest(ProxyUtil.elemToString((org.w3c.dom.Element)thread.getRsp()));
		}
		// Applies the static subject expression to the root element this thread returned; each
		// match is one patient subject.
		ArrayList<Node> subjects = XmlInspector.compareNodes((org.w3c.dom.Element)thread.getRsp(), cNodeSubject);
		log.addInfo("FindPatientGroupingHandler addSubjectsToControlActProcess for group "+thread.getDestination().getGroup()+", subjects.size :"+subjects.size());
		// Each subject is handled independently, so one empty subject does not stop the others
		// from being added.
		for (int i = 0; i < subjects.size(); i++) {
			NodeList nl = subjects.get(i).getChildNodes();
			// A subject without child nodes is logged and skipped, but it is still included in the
			// size returned below.
			if (nl != null && nl.getLength() != 0) {
				// The HCID is written into the subject only for XCPD requests and only when the
				// group's code map entry produced a value.
				if (isXCPDRq & thread.getHcid() != null) {
					HL7V3Util.setHCID((Element)subjects.get(i), thread.getHcid(), log);
				}
				// The subject belongs to the thread's response document, so it is deep-imported
				// into the merged document before insertion. Inserting before queryAck keeps all
				// subjects ahead of queryAck inside controlActProcess.
				Element elem = (Element)controlActProcess.getOwnerDocument().importNode(subjects.get(i), true);
				controlActProcess.insertBefore(elem, queryAck);		
			} else {
				log.addWarn("FindPatientGroupingHandler addSubjectsToControlActProcess for group "+thread.getDestination().getGroup()+", subject has no child nodes, do NOT add it");
			}
		}
		// Returns the matched count, not the inserted count. For example, three subjects where one
		// has no children adds 3 to cntSubjects while only 2 are inserted.
		return subjects.size(); 
	}
	
	// ****************************************************************************************************************
	// ****************************************************************************************************************
	class FindPatientGroupThread extends BaseMultiThread<Object, Element> {
		private FindPatientDestinationDiscovery.PatientDestinationUrl destination;
		/**
		 * This thread's private parse of the serialized request; forwardXcpd rewrites it in place.
		 */
		private Document rootRq;
		/**
		 * Set during exec, and stays null for non-XCPD requests or when no HCID is mapped for the
		 * group.
		 */
		private String hcid = null;
		private ProxyTransaction trans;
		/**
		 * Becomes true only when the request is sent through forwardXcpd; read by
		 * addSubjectsToControlActProcess to decide on finest logging.
		 */
		private boolean isSoapRsp = false;
		private boolean isXCPDRq = true;
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		public FindPatientGroupThread(ProxyTransaction trans, FindPatientDestinationDiscovery.PatientDestinationUrl destination, Document rootRq, boolean isXCPDRq) {
			// The group name is used as the thread's name in the container.
			super(destination.getGroup(), null, false);
			this.trans = trans;
			this.destination = destination;
			this.rootRq = rootRq;
			this.isXCPDRq = isXCPDRq;
			// Every field is assigned before start, so exec sees the destination, the request copy
			// and the XCPD flag.
			this.start();
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		public FindPatientDestinationDiscovery.PatientDestinationUrl getDestination() {
			return destination;
		}
	
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		public Document getRootRq() {
			return rootRq;
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		public boolean isSoapRsp() {
			return isSoapRsp;
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		@Override
		public Element exec(Object rq) throws Throwable {
			// Runs on the worker thread; the Element returned here is what the handler later reads
			// through getRsp.
			trans.log().addInfo("FindPatientGroupingHandler Thread start exec :"+destination);
	
			// ****************************************************************************************************************
			// get HCID for every group
			// ****************************************************************************************************************
			if (isXCPDRq) {
				// The HCID is looked up once per group from the discovery helper's code map
				// access, before routing, so that the PDQ routes receive it.
				hcid = destinationDiscovery.getCmAccess().getIdentForGroup(destination.getGroup(), "HCID");
			}
			
			// ****************************************************************************************************************
			// get the endpoint from the destination and execute
			// ****************************************************************************************************************
			SoapSecurityEndpoint newEndpoint = ServiceDestination.getEndpoint(trans.getEndPoint(), destination.getUrl(), trans.log());
			trans.log().info("FindPatientGroupingHandler Thread :"+destination.getGroup()+", URL :"+destination.getUrl()+", hcID :"+hcid+" endpointClass :" +newEndpoint.getClass());
			Element rsp;
			// The checks run in order and the first matching class wins. XCPD endpoints and
			// generic proxy endpoints both end in forwardXcpd, and any other class ends this group
			// with an exception instead of a response.
			if (newEndpoint instanceof XCPDSecurityEndpoint) {
				// ****************************************************************************************************************
				// XCPD endpoint soap based
				// ****************************************************************************************************************
				rsp = forwardXcpd(newEndpoint);
			} else if (newEndpoint instanceof V2PDQCallBack) {
				// ****************************************************************************************************************
				// PDQ V2 endpoint
				// ****************************************************************************************************************
				rsp = forwardPDQV2(newEndpoint, hcid);
			} else if (newEndpoint instanceof SpiritWSSecurityEndpoint) {
				// ****************************************************************************************************************
				// WS endpoint
				// ****************************************************************************************************************
				rsp = wsPDQ(newEndpoint, hcid);
			} else if (newEndpoint instanceof ProxySecurityEndpoint) {
				rsp = forwardXcpd(newEndpoint);
			} else {
				// The exception message includes the endpoint, which shows up as this group's
				// error text in the merged failure report.
				throw new Exception("FindPatientGroupingHandler.DestinationThread - unsupported EndPointType :"+newEndpoint);
			}
			return rsp;
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		public String getHcid() {
			return hcid;
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		private Element wsPDQ(SoapSecurityEndpoint newEndpoint, String hcID) throws Exception {
			trans.log().info("FindPatientGroupingHandler.WS-PDQThread ("+destination.getGroup()+") - wsPDQ to :"+newEndpoint.getEndpoint());
			// The endpoint is only logged here; the request root and the group HCID go to a new
			// SWSCallbackXCPD, and the root of the document it returns becomes this group's
			// result.
			Document xmlDoc = new SWSCallbackXCPD().handleRq(trans.getService(), trans, rootRq.getDocumentElement(), false, hcID, trans.log());
			return xmlDoc.getDocumentElement();
		}

		// ****************************************************************************************************************
		// ****************************************************************************************************************
		private Element forwardPDQV2(SoapSecurityEndpoint newEndpoint, String hcID) throws Exception {
			trans.log().info("FindPatientGroupingHandler.V2-PDQThread ("+destination.getGroup()+") - forwardPDQV2 to :"+newEndpoint.getEndpoint());
			// For this route the resolved endpoint object is itself the callback that handles the
			// request and builds the response document.
			Document xmlDoc = ((V2PDQCallBack)newEndpoint).handleRq(trans.getService(), trans, rootRq.getDocumentElement(), false, hcID, trans.log());
			return xmlDoc.getDocumentElement();
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		private Element forwardXcpd(SoapSecurityEndpoint newEndpoint) throws Exception {
			// Marked before anything is sent, so a response from this route gets its full dump at
			// finest level when merged.
			isSoapRsp = true;
			// Sender and receiver ids in this thread's request copy are rewritten for this group
			// before the SOAP message is built from it.
			setSndRecAppFac(rootRq.getDocumentElement(), trans.log(), destination.getGroup());
			// ****************************************************************************************************************
			// prepare Message, Send the XCPD Request and catch the result
			// ****************************************************************************************************************
			ProxyAction usedAction = trans.getAction();
			trans.log().info("FindPatientGroupingHandler.XCPD/PDQV3-QThread ("+destination.getGroup()+") - forwardXcpd/PDQV3 to :"+newEndpoint.getEndpoint());
			// Action mapping: an XCPD request to an XCPD gateway keeps the transaction's action;
			// an XCPD request to a PDQ V3 destination uses plain PRPA_IN201305UV02; a PDQ V3
			// request to an XCPD gateway uses the CrossGatewayPatientDiscovery variant. Every
			// other combination keeps the transaction's action.
			if (isXCPDRq && destination.getDestinationType() == FindPatientDestinationDiscovery.PatientDestinationType.XcpdRspGw) {
				trans.log().info("FindPatientGroupingHandler.XCPD/PDQV3-QThread ("+destination.getGroup()+") - request and destination is XCPD");
			} else if (isXCPDRq && destination.getDestinationType() == FindPatientDestinationDiscovery.PatientDestinationType.PDQ_V3) {
				usedAction = ProxyUtil.getAction("urn:hl7-org:v3:PRPA_IN201305UV02");
				trans.log().info("FindPatientGroupingHandler.XCPD/PDQV3-QThread ("+destination.getGroup()+") - request is XCPD and destination is PDQV3 - use action :"+usedAction.getRqAction());
			}  else if (!isXCPDRq && destination.getDestinationType() == FindPatientDestinationDiscovery.PatientDestinationType.XcpdRspGw) {
				usedAction = ProxyUtil.getAction("urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery");
				trans.log().info("FindPatientGroupingHandler.XCPD/PDQV3-QThread ("+destination.getGroup()+") - request is PDQV3 and destination is XCPD - use action :"+usedAction.getRqAction());
			}
			// The SOAP request is built from this thread's rewritten Document using the action
			// chosen above.
			SOAPMessage rq = ProxyUtil.createSoap(newEndpoint, trans, rootRq, null, true, usedAction);
			// ****************************************************************************************************************
			// Send the Request out to the destination
			// ****************************************************************************************************************
			SOAPMessage soapRsp = new ProxyCall(trans, newEndpoint.getEndpoint(), rq, trans.log(), ProxyUtil.getTimeout(newEndpoint.getEndpoint(), trans.log(), trans.getService().getProxyServiceType())).rq("url:"+newEndpoint.getEndpoint(), trans.log().getTransactionTimer());
			// The body root is extracted with the same action that was used to send, so the
			// expected response matches the mapped request action.
			return ProxyUtil.getRootElemFromSoapRsp(soapRsp, usedAction, true);
		}
		
		// ****************************************************************************************************************
		// set the sender and Reciever with the values from the mapping
		// ****************************************************************************************************************
		private void setSndRecAppFac(Element rootElemBody, ArchiveLogMessage log, String country) throws Exception {
			// Each flag, when false, makes the matching side's device and organization ids be
			// overwritten from the country mapping.
			boolean KeepOrgReceiverInfo = getCfgValueBool("KeepOrgReceiverInfo");
			boolean KeepOrgSenderInfo = getCfgValueBool("KeepOrgSenderInfo");
			String homeCountry =   CmCountryAccess.getHomeCountry();
			log.fine("FindPatientGroupingHandler KeepOrgReceiverInfo :"+KeepOrgReceiverInfo+", receiving country '"+country+"', KeepOrgSenderInfo :"+KeepOrgSenderInfo+", homeCountry :"+homeCountry);
			if (!KeepOrgReceiverInfo) {
				// Receiver ids come from the destination group's mapping and sender ids from the
				// home country's mapping. The device id falls back to HCID, and the organization
				// id falls back to DeviceID and then to HCID.
				setRecSndDevice(rootElemBody, log, "receiver", true, getValueFromMapping(country, "DeviceID,HCID"));
				setRecSndDevice(rootElemBody, log, "receiver", false, getValueFromMapping(country, "RepresentedOrgID,DeviceID,HCID"));
			}
			if (!KeepOrgSenderInfo) {
				setRecSndDevice(rootElemBody, log, "sender", true, getValueFromMapping(homeCountry, "DeviceID,HCID"));
				setRecSndDevice(rootElemBody, log, "sender", false, getValueFromMapping(homeCountry, "RepresentedOrgID,DeviceID,HCID"));
			}
		}
		
		// ****************************************************************************************************************
		// ****************************************************************************************************************
		private String getValueFromMapping(String country, String key) throws Exception {
			// Example: for key "RepresentedOrgID,DeviceID,HCID" the lookup tries RepresentedOrgID
			// first and returns it if present, otherwise DeviceID, otherwise HCID. If none of the
			// three yields a value, the result is null.
			String [] keyChain = key.split(",");
			for (int i = 0; i < keyChain.length; i++) {
				String val = CmCountryAccess.getIdentForCountry(country, keyChain[i]);
				if ( val != null)
					return val;
			}
			return null;
		}

		// ****************************************************************************************************************
		// ****************************************************************************************************************
		private void setRecSndDevice(Element rootElemBody, ArchiveLogMessage log, String elem, boolean id, String value) throws Exception {
			///urn:hl7-org:v3/receiver/device/id@root
			NodeList nlElem = rootElemBody.getElementsByTagNameNS("urn:hl7-org:v3", elem);
			// getElementsByTagNameNS matches all descendants in document order, so every sender or
			// receiver element in the message is rewritten, not only the first one.
			if (nlElem != null) {
				int len = nlElem.getLength();
				for (int i = 0; i < len; i++) {
					Element e = (Element) nlElem.item(i);
					// In id mode only id elements whose direct parent is a device are changed, so
					// ids under representedOrganization keep their values.
					if (id) {
						NodeList ids = e.getElementsByTagNameNS("urn:hl7-org:v3","id");
						for (int a = 0; a < ids.getLength(); a++) {
							if (((Element)ids.item(a)).getParentNode().getLocalName().equals("device")) {
								log.info("FindPatientGroupingHandler set 'urn:hl7-org:v3/"+elem+"/device/id@root' TO '"+value+"', old :"+((Element)ids.item(a)).getAttribute("root"));
								((Element)ids.item(a)).setAttribute("root", value);
							}
						}
					} else {
						// In organization mode every id under any representedOrganization within
						// the sender or receiver element is set to the value. The outer device
						// loop repeats that same assignment once per device, and the result is the
						// same each time.
						NodeList devices = e.getElementsByTagNameNS("urn:hl7-org:v3","device");
						for (int j = 0; j < devices.getLength(); j++) {
							NodeList representedOrganizations = e.getElementsByTagNameNS("urn:hl7-org:v3","representedOrganization");
							for (int a = 0; a < representedOrganizations.getLength(); a++) {
								NodeList ids = ((Element)representedOrganizations.item(a)).getElementsByTagNameNS("urn:hl7-org:v3","id");
								for (int b = 0; b < ids.getLength(); b++) {
									log.info("FindPatientGroupingHandler set 'urn:hl7-org:v3/"+elem+"/device/asAgent/representedOrganization/id@root' TO '"+value+"', old :"+((Element)ids.item(b)).getAttribute("root"));
									((Element)ids.item(b)).setAttribute("root", value);
								}
							}
						}
					}
				}
			}
			
			
		}
		
	}

	
}
