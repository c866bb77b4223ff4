/*
 * Answers an IHE XDS stored-query SOAP request by parsing it, turning it into a SpiritEhrWS
 * document query, calling the web service and wrapping the result in a SOAP 1.2 response that is
 * stored on the transaction. handleRq runs its phases in a fixed order: parse, create the port
 * from the endpoint URL, map and call for the query id, then build the response. Each phase is
 * timed by a child of one transaction timer taken from the log. Both supported query ids end in
 * queryDocuments, with GetAll first rewritten as a find-documents request.
 */
package com.lanbelor.proxy.sws;

import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQDocumentRq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQRsp;
import com.lanbelor.ehr.ws.clientint.WelreVan;
import com.lanbelor.ehr.ws.clientint.generated.SpiritEhrWS;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsQGetAll;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.sws.mapper.QueryResponseCreator;
import com.lanbelor.proxy.sws.mapper.XdsQFindDocsMapper;
import com.lanbelor.proxy.sws.mapper.XdsQGetAllMapper;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Holds no fields, so all per-request state lives in locals and in the ProxyTransaction passed to
 * handleRq.
 */
public class SWSCallbackXSQ extends SWSCallbackBase {

	@Override
	public void handleRq(ProxyService service, ProxyTransaction proxyTrans,
			SoapSecurityEndpoint endpoint, ArchiveLogMessage log) throws Exception {
		
		log.addInfo("SWSCallbackXSQ.handleRq: start for service :" + service.getProxyServiceType() + " / " + service.getProxyServiceName() +
				    " and transaction :" + proxyTrans.getAction().getRqAction() + " / " + proxyTrans.getSpecificAction());
		
		
		// Transaction
		TransactionTimer t  = log.addOrCreateTransactionTimer("SWSCallbackXSQ.handleRq");
		TransactionTimer t2 = t.addChild("parse Request");
								
		
		// Parse Request 
		log.addInfo("SWSCallbackXSQ.handleRq: parse Request");
		// The parser reads only the SOAP body; the query id and query object are taken from it
		// only after parseAllQueryRq has run.
		XdsQRqParser qRqParser = new XdsQRqParser(proxyTrans.getRqMessage().getSOAPBody());
		qRqParser.parseAllQueryRq(log);
		// rqId picks the branch below. Only the GetAll and FindDocuments ids are mapped, any other id throws.
		String rqId = qRqParser.getXdsQRq().getqRqID();  
		t2.stopTimer();
				
		// Preparation for WebService-Call
		TransactionTimer t3 = t.addChild("create WebServicePort");
		String eu = endpoint.getEndpoint();
		log.addInfo("SWSCallbackXSQ.handleRq: create WebServicePort with enpointUrl= " + eu);
		// The port is created before the id is checked, so an unsupported id still pays for port
		// creation before it throws.
		SpiritEhrWS webService = WelreVan.createWsPort(eu);	
		t3.stopTimer();

		
		// Both supported branches assign this and the else branch throws, so no path reaches the
		// response mapping without a queryDocuments call.
		EhrXdsQRsp rsp = null;
			
		// Stored query id: GetAll
		if (rqId.equals("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3"))
		{
			log.warn("GET_ALL_NOT_IMPL_ON_WS_INTERFACE -> map GetAll to findDocuments ");
			
			// Map to proxy objects
			XdsQGetAll xdsQ = (XdsQGetAll) qRqParser.getXdsQRq().getqRq();
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: IHE-REQUEST \n\n" + xdsQ.toString() +"\n");
			
			// Map to SpiritEhrWS Objects
			log.addInfo("SWSCallbackXSQ.handleRq: map Request: IHE -> SpiritEhrWS");
			TransactionTimer t4 = t.addChild("map Request: IHE -> SpiritEhrWS");	
			// mapFindDocs yields the same EhrXdsQDocumentRq type the FindDocuments branch
			// produces, which is why both branches call queryDocuments.
			EhrXdsQDocumentRq rq = new XdsQGetAllMapper(xdsQ).mapFindDocs();
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: SpiritEhrWS-REQUEST \n\n" + rq.toString() +"\n");
			t4.stopTimer();
			
			// Webservice-Call 
			log.addInfo("SWSCallbackXSQ.handleRq: perform WebServiceCall: queryPatientContent");
			TransactionTimer t5 = t.addChild("perform WebServiceCall: queryPatientContent");
			// Placed after mapping and before the call because it receives the finished request
			// object.
			this.addAssertions(proxyTrans, rq);
			rsp = webService.queryDocuments(rq);
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: SpiritEhrWS-RESPONSE \n\n" + rsp +"\n");
			t5.stopTimer();
		}
		// Stored query id: FindDocuments
		else if (rqId.equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d"))
		{
			// Map to proxy objects 
			XdsQFindDocs xdsQ = (XdsQFindDocs) qRqParser.getXdsQRq().getqRq();
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: IHE-REQUEST \n\n" + xdsQ.toString(new XdsObjToStringCfg(true, true, true)) +"\n");
			
			
			// Map to SpiritEhrWS Objects 
			log.addInfo("SWSCallbackXSQ.handleRq: map Request: IHE -> SpiritEhrWS");
			TransactionTimer t4 = t.addChild("map Request");			
			EhrXdsQDocumentRq rq = new XdsQFindDocsMapper(xdsQ).map();	
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: SpiritEhrWS-REQUEST \n\n"  + rq + "\n");
			t4.stopTimer();
			
			// Webservice-Call
			log.addInfo("SWSCallbackXSQ.handleRq: perform WebServiceCall: queryDocuments");
			TransactionTimer t5 = t.addChild("perform WebServiceCall: queryDocuments"); 
			this.addAssertions(proxyTrans, rq);
			rsp =  webService.queryDocuments(rq);
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: SpiritEhrWS-RESPONSE \n\n" + rsp +"\n");	
			t5.stopTimer();
		}
		else
		{
			String msg = "SWSCallbackXSQ.handleRq: stored query not supported on WebService interface :" + rqId;
			log.addError(msg);
			throw new Exception(msg);
		}

		log.addInfo("SWSCallbackXSQ.handleRq: map Response: SpiritEhrWS -> IHE");	
		TransactionTimer t6 = t.addChild("map Response: SpiritEhrWS -> IHE");
			
		// Set has partialError for transaction
		if (rsp.getPartialErros()!= null && rsp.getPartialErros().size()>0)
			proxyTrans.setHasPartialError(true);
				
		// Create Response
		Document xml = new QueryResponseCreator().create(rsp.getResponseData(), rsp.getPartialErros());
		String rspAction = proxyTrans.getAction().getRspAction();
		// The reply goes to the request's sender address, with the response action taken from the
		// same action object that supplied the request action.
		SoapEndpoint ep		    = new SoapEndpoint(proxyTrans.getSndAddress(), "SOAP 1.2 Protocol"); 
		SoapParameter param 	= new SoapParameter(ep, rspAction);
		
		SOAPMessage soapRsp = new SoapMessageCreator().createSoap(param, xml);
		if (log.shouldLog(Level.FINEST)) 
			if (log.shouldLog(Level.FINEST)) 
				log.addFinest("SWSCallbackXSQ.handleRq: IHE-RESPONSE \n\n" + ProxyUtil.soapToString(soapRsp));
		
		t6.stopTimer();
		

		// Set Response, and close transaction		
		proxyTrans.setRspMessage(soapRsp);		
		// Reached only on success; an exception in any earlier step leaves this timer and any
		// started child unstopped.
		t.stopTimer();
	}

}
