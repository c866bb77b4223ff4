/*
 * Answers an XCPD patient discovery query by passing it on to an EHR web service and building the
 * HL7 v3 reply. handleRq parses the PRPAIN201305UV02 request and maps it to an HL7 v2 PDQ query.
 * It pulls the queried demographics out as a PID segment and turns that into a patient DTO for an
 * EhrPatientRq. After the queryPatients call, the returned patients go through a v2 PDQ response
 * and are mapped into a PRPAIN201306UV02. Path overrides on that mapping set a new message id, the
 * target message id, any query error details and a home community id. The result is marshalled to
 * a DOM Document, which is returned and, on request, wrapped as the transaction's SOAP response;
 * every stage is timed as a child of one transaction timer.
 */
package com.lanbelor.proxy.sws;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.ehr.base.common.patient.AcknowledgementDetail;
import com.lanbelor.ehr.base.common.patient.QueryError;
import com.lanbelor.ehr.base.mapper.patient.EhrPatientMapper;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;
import com.lanbelor.ehr.ws.clientint.WelreVan;
import com.lanbelor.ehr.ws.clientint.generated.SpiritEhrWS;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryResponseMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryMapper;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQQueryResult;
import com.melvitro.hl7.command.GetQPDDemographicFields;
import com.melvitro.hl7.command.MakePdqRSP;
import com.melvitro.hl7.mapping.HL72DTO;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SWSCallbackXCPD extends SWSCallbackBase {
	
	/**
	 * Framework entry point: passes no root element, so the transaction's own request is parsed,
	 * and passes setProxyRsp true, so the SOAP response ends up on proxyTrans. The returned
	 * Document is dropped, and the outgoing URL comes from proxyTrans rather than the endpoint
	 * argument.
	 */
	@Override
	public void handleRq(
			ProxyService service, 
			ProxyTransaction proxyTrans, 
			SoapSecurityEndpoint endpoint, 
			ArchiveLogMessage log) throws Exception {
		
		handleRq(service, proxyTrans, null, true, null, log);
	}
	
	/**
	 * Also callable directly. A non-null rootElemRq is parsed in place of the transaction's
	 * request. setProxyRsp decides whether a SOAP response is built and stored on proxyTrans. A
	 * non-null usedHCID takes the place of the home community id lookup. The v3 response Document
	 * is returned in every case.
	 */
	public Document handleRq(
			ProxyService service, 
			ProxyTransaction proxyTrans, 
			Element rootElemRq,
			boolean setProxyRsp, 
			String usedHCID, 
			ArchiveLogMessage log) throws Exception {

		log.addInfo("SWSCallbackXCPD" +
				", handleRq start for service :" + service.getProxyServiceType() + " / " + service.getProxyServiceName() +
				" and transaction :" + proxyTrans.getAction().getRqAction() + " / " + proxyTrans.getSpecificAction());
		

		log.addInfo("SWSCallbackXCPD.handleRq start unmarshal XCPD to PRPAIN201305UV02 .....");
		// tmMain is the parent of every stage timer below; each child timer is stopped before the
		// next one is created.
		TransactionTimer tmMain = log.addOrCreateTransactionTimer("SWSCallbackXCPD.handleRq");
		TransactionTimer tm = tmMain.addChild("SWSCallbackXCPD.handleRq.unmarshal.V3.XCPD-RQ");

		PRPAIN201305UV02 body = null;

		// Both branches strip the assigned device root from the living subject before parsing.
		// Only the source differs: the transaction's request through TransactionCache, or the
		// given element parsed directly.
		if (rootElemRq == null) {
			// no root element given - parse the request of the transaction
			HL7V3Util.removeAssignedDeviceRootFromLivingSubject(proxyTrans.getRootElemFromRq(), log);
			body = TransactionCache.getXCPDParserForRq(proxyTrans);
		} else {
			// parse the given root element
			HL7V3Util.removeAssignedDeviceRootFromLivingSubject(rootElemRq, log);
			body = HL7V3Util.getXCPDParserForRq(rootElemRq);
		}
		
		tm.stopTimer();

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.V3Rq.TO.V2Rq");
		log.addInfo("V2PDQHandler.V2PDQ start to map from V3 to V2 ....");
		// body is kept after this mapping because its id is written later as the acknowledgement's
		// target message.
		Message v2Rq = new FindCandidatesQueryMapper().map_v3v2(body);
		tm.stopTimer();

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.V2PdqRq.To.V2_PID");
		// The demographics of the v2 query are rebuilt as a message holding a PID, and only the
		// first PID (index 0) feeds the rest of the mapping.
		Message pidMsg = new GetQPDDemographicFields(v2Rq, log).execute();
		SegmentFinder finder = new SegmentFinder(pidMsg);
		Segment pid = finder.findSegment("PID", 0);
		tm.stopTimer();

		// Without a PID there is nothing to query with, so the whole request fails, and the
		// encoded v2 message is put in the exception text.
		if (pid == null) {
		    throw new Exception("SWSCallbackXCPD.handleRq NO PID segment found in mapped V2 message :" + new GenericParser().encode(pidMsg));
		}
		
		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.V2PID.TO.PixPatientDto");
		PixPatientDto dbDto = HL72DTO.mapPID2PixPatient(null, pid);
		
		// a PID without domain followed by a PID without patient id but with a domain oid
		// is combined into one PID carrying that domain
		// there may be more than two PIDs
		ArrayList<PixDto> pids = dbDto.getPix();
		
		// Example: pids [A(id 123, no domain id), B(no patient id, domain with universal id), C]
		// becomes [A(123, B's identity domain), C]. remove shifts C down to i+1, and i-- makes the
		// loop check index i again against its new next entry.
		for (int i = 0; i < pids.size(); i++) {
			PixDto pix = pids.get(i);
			if (pix.getDomainID() == null) {
				// All four tests must pass. The size test keeps i+1 in range, so the last entry is
				// never merged forward.
				if ((pids.size() > (i + 1)) && (pids.get(i + 1).getPatientID() == null) && (pids.get(i + 1).getIdentityDom() != null) && (pids.get(i + 1).getIdentityDom().getAuthUniversalID() != null)) {
					pix.setIdentityDom(pids.get(i + 1).getIdentityDom());
					pids.remove(i + 1);
					i--;
				}
			}
		}
		
		tm.stopTimer();

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.PixPatientDto.TO.PixClientPatientDto");
		EhrPatientClientDto clientDto = EhrPatientMapper.mapPixPat(dbDto, null, null);
		tm.stopTimer();
		
		EhrPatientRq patRq = new EhrPatientRq();
		patRq.setRequestData(clientDto);

		if (log.shouldLogFinest()) {
			log.addFinest("SWSCallbackXCPD.handleRq: SpiritEhrWS-REQUEST \n\n" + patRq.toString() + "\n");
		}

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.perform.SpiritWSCall");
		log.addInfo("SWSCallbackXCPD.handleRq: create WebServicePort with enpointUrl= " + proxyTrans.getEndPoint().getEndpoint());
		SpiritEhrWS webService = WelreVan.createWsPort(proxyTrans.getEndPoint().getEndpoint());
		// Assertions go into the request's data map just before the call. Unless addAssertionInfo
		// is configured false, addAssertions also sets the receiving host, address and message id
		// on proxyTrans.
		addAssertions(proxyTrans, patRq);
		EhrPatientRsp rsp = webService.queryPatients(patRq);
		tm.stopTimer();

		// pats and hcID stay null when the response is null, and hcID also stays null for an empty
		// list; the home community id comes only from the first returned patient.
		ArrayList<EhrPatientClientDto> pats = null;
		String hcID = null;

		if (rsp != null) {
			pats = rsp.getResponseData();
			if (pats != null && pats.size() > 0) {
				hcID = pats.get(0).getHomeCommunityId();
			}
		}
		
		log.addInfo("SWSCallbackXCPD.handleRq: received \'" + (pats == null ? null : pats.size()) + "\' from SWS-EP = " + proxyTrans.getEndPoint().getEndpoint() + ", received HCID :" + hcID);
		
		if (log.shouldLogFinest()) {
			log.addFinest("SWSCallbackXCPD.handleRq: SpiritEhrWS-RESPONSE \n\n" + rsp + "\n");
		}
		
		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.PixClientPatientDto.TO.PixPatientDto");
		ArrayList<PixPatientDto> dbPats = EhrPatientMapper.mapEhrPats(pats, log);
		tm.stopTimer();

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.PixPatientDto.TO.V2PID");
		
		// Hits and payload are both the number of mapped patients and remaining is 0, so the PDQ
		// response reports one complete batch with nothing left to fetch.
		PDQQueryResult pdqResult = new PDQQueryResult();
		pdqResult.setPatients(dbPats);
		pdqResult.setHits(dbPats.size());
		pdqResult.setPayload(dbPats.size());
		pdqResult.setRemaining(0);
		Message pdqV2Rsp = new MakePdqRSP(v2Rq, pdqResult, log).execute();
		tm.stopTimer();

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.map.V2Rsp.TO.V3Rsp");
		// Each pair is a path into the generated v3 response plus the value to write there; the
		// whole list is handed to map_v2v3 below.
		List<Pair<String, String>> updatableFields = new ArrayList<Pair<String, String>>();

		// A new UUID-based id for the response. The request body's id then becomes the
		// acknowledgement's target message, which links the reply to the query.
		II ii = BasicCreator.generateUniqueUUID();

		updatableFields.add(new Pair<String, String>("/*/id/@root", ii.getRoot()));
		updatableFields.add(new Pair<String, String>("/*/id/@extension", ii.getExtension()));
		updatableFields.add(new Pair<String, String>("/*/acknowledgement/targetMessage/id/@root", body.getId().getRoot()));
		updatableFields.add(new Pair<String, String>("/*/acknowledgement/targetMessage/id/@extension", body.getId().getExtension()));
		
		// QUERY_ERROR / "detectedIssueEvent"
		QueryError qE = rsp.getQueryError();
		if (qE != null) {
			// we found an QueryError 
			proxyTrans.setHasPartialError(true); // we have to mark the proxyTrans !
			log.addWarn("SWSCallbackXCPD.handleRq: found QueryError:\n" + qE.toString());
			
			updatableFields.add(new Pair<String, String>("/*/acknowledgement/typeCode/@code", "AA"));

			if (qE.getAcknowledgementDetail() != null && qE.getAcknowledgementDetail().size() > 0) {
				if (qE.getAcknowledgementDetail() != null && qE.getAcknowledgementDetail().size() > 0) {
					// use the text of the first detail of type "E"
					String errorText = null;
					// Only the first detail with typeCode E supplies the acknowledgement text. If
					// no detail is of type E, no text override is added.
					for (AcknowledgementDetail detail : qE.getAcknowledgementDetail()) {
						if ("E".equals(detail.getTypeCode())) {
							errorText = detail.getText();
							break;
						}
					}
					if (errorText != null) {
						updatableFields.add(new Pair<String, String>("/*/acknowledgement/acknowledgementDetail/text", errorText));
					}					
				}
			}

			// The response code and the error code are copied only when present.
			if (qE.getQueryResponseCode() != null) {
				updatableFields.add(new Pair<String, String>("/*/controlActProcess/queryAck/queryResponseCode/@code", qE.getQueryResponseCode()));
			}

			if (qE.getQueryErrorCode() != null) {
				// The ack type, compared case-insensitively, chooses where the error code goes:
				// TRIG writes it under triggerFor/actOrderRequired and MITGT under
				// mitigatedBy/detectedIssueManagement. Any other type only logs a warning, and the
				// code is not written.
				if ("TRIG".equalsIgnoreCase(qE.getAckTypeCode())) {
					updatableFields.add(new Pair<String, String>("/*/controlActProcess/reasonOf/detectedIssueEvent/triggerFor/actOrderRequired/code/@codeSystem", qE.getQueryErrorCode().getCodeSystem()));				
					updatableFields.add(new Pair<String, String>("/*/controlActProcess/reasonOf/detectedIssueEvent/triggerFor/actOrderRequired/code/@code", qE.getQueryErrorCode().getCode()));				
				} else if ("MITGT".equalsIgnoreCase(qE.getAckTypeCode())) {
					updatableFields.add(new Pair<String, String>("/*/controlActProcess/reasonOf/detectedIssueEvent/mitigatedBy/detectedIssueManagement/code/@codeSystem", qE.getQueryErrorCode().getCodeSystem()));				
					updatableFields.add(new Pair<String, String>("/*/controlActProcess/reasonOf/detectedIssueEvent/mitigatedBy/detectedIssueManagement/code/@code", qE.getQueryErrorCode().getCode()));				
				} else {
					log.addWarn("SWSCallbackXCPD.handleRq: unknown typeCode of QueryError: " + qE.getAckTypeCode());
				}
			} else {
				log.addWarn("SWSCallbackXCPD.handleRq: ... but no QueryErrorCode found");
			}
		} else {
			log.addInfo("SWSCallbackXCPD.handleRq: found NO QueryError in Response");
		}

		// Applies every collected override while mapping the v2 PDQ response to v3. The cast
		// throws ClassCastException if the mapper returns another message type.
		PRPAIN201306UV02 v3Rsp = (PRPAIN201306UV02) new FindCandidatesQueryResponseMapper().map_v2v3(pdqV2Rsp, updatableFields);
		
		String receivingHCID = null;
		
		// HCID order: a given usedHCID first, then the id returned by the service, then the
		// configured HCID of proxyTrans's receiving country, then the home country's configured
		// HCID. Example: usedHCID null, no HCID in the response and a receiving country set gives
		// CmCountryAccess's HCID ident for that country.
		if (usedHCID == null) {
			// get the HCID to use - by default it IS the HomeCountry
			String cfgHCID = CmCountryAccess.getIdentForCountry(CmCountryAccess.getHomeCountry(), "HCID");
			
			if (hcID != null) {
				// we got a HCID from swsEp response message content
				receivingHCID = hcID;
				log.addInfo("SWSCallbackXCPD.handleRq use received HCID \'" + receivingHCID + "\' for country \'" + proxyTrans.getReceivingCountry() + "\'");
			} else if (proxyTrans.getReceivingCountry() != null) {
				// we got a receiving country
				receivingHCID = CmCountryAccess.getIdentForCountry(proxyTrans.getReceivingCountry(), "HCID");
				log.addInfo("SWSCallbackXCPD.handleRq use HCID \'" + receivingHCID + "\' for receivingCountry \'" + proxyTrans.getReceivingCountry() + "\'");
			} else {
				// what can we do - use the HomeCountry HCID
				receivingHCID = cfgHCID;
				log.addInfo("SWSCallbackXCPD.handleRq use HCID \'" + receivingHCID + "\' for HOME_COUNTRY \'" + CmCountryAccess.getHomeCountry() + "\'");
			}
		} else {
			receivingHCID = usedHCID;
		}

		HL7V3Util.setHCID(v3Rsp, receivingHCID);
		tm.stopTimer();

		tm = tmMain.addChild("SWSCallbackXCPD.handleRq.marshal.V3.XCPD-RSP");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Marshalling to bytes and reading them back yields a DOM Document, which serves both as
		// the return value and as the SOAP body below.
		MarshallerProvider.getXcpdGatewayMarshaller().marshal(v3Rsp, out);
		Document doc = new XmlReader().read(out.toByteArray());
		
		tm.stopTimer();
		
		// When false, proxyTrans's response message is not set here; the caller gets only the
		// returned Document.
		if (setProxyRsp) {
			tm = tmMain.addChild("SWSCallbackXCPD.handleRq.createSoapRSP");

			// The reply is addressed to the sender's address over SOAP 1.2, uses the transaction's
			// response action and carries the sender's message id.
			SoapParameter soap_parameter = new SoapParameter(
					new SoapEndpoint(proxyTrans.getSndAddress(), "SOAP 1.2 Protocol"),
					proxyTrans.getAction().getRspAction(), null, proxyTrans.getSndMsgID(), null, null);
			SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, doc);
			proxyTrans.setRspMessage(soapMsg);

			tm.stopTimer();
		}
		tmMain.stopTimer();
		
		return doc;
	}
}
