/*
 * Answers an XDS submit SOAP request by mapping the whole message to a submit request, sending it
 * to the SpiritEhrWS submitDocument operation and replying with a SOAP 1.2 success response stored
 * on the transaction. A static initializer prepares configuration and DTO factories once, before
 * handleRq can run. Each phase is timed by a child of one transaction timer from the log. The
 * web-service response is only logged, so the reply does not depend on its content.
 */
package com.lanbelor.proxy.sws;

import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.ws.clientint.WelreVan;
import com.lanbelor.ehr.ws.clientint.generated.SpiritEhrWS;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.sws.mapper.SubmitResponseCreator;
import com.lanbelor.proxy.sws.mapper.XdsSubmitMapper;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldtoehr.creator.DtoCreatorFacClEHR;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class SWSCallbackXSubmit extends SWSCallbackBase {

	
	/**
	 * Runs once at class load; exceptions are only printed, so the class still loads and later
	 * handleRq calls go ahead even if configuration or factory registration failed.
	 */
	static
	{
		try {	
						
			// Config-Properties
			ConfigProps.init();
			
			// EHR DTO factories
			DtoInfoFacEHR.getInstance();
			DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClEHR());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void handleRq(ProxyService service, ProxyTransaction proxyTrans,
			SoapSecurityEndpoint endpoint, ArchiveLogMessage log) throws Exception {
		
		
		log.addInfo("SWSCallbackXSubmit.handleRq: start for service :" + service.getProxyServiceType() + " / " + service.getProxyServiceName() +
	    		" and transaction :" + proxyTrans.getAction().getRqAction() + " / " + proxyTrans.getSpecificAction());
		
		
		// Transaction
		TransactionTimer t  = log.addOrCreateTransactionTimer("SWSCallbackXSubmit.handleRq");
		
		log.addInfo("SWSCallbackXSubmit.handleRq: map Request: IHE -> SpiritEhrWS");
		TransactionTimer t2 = t.addChild("map Request");
	
		// Map SOAP request to SpiritEhrWS DTO
		SOAPMessage soapRq = proxyTrans.getRqMessage();
		if (log.shouldLog(Level.FINEST)) 
			log.addFinest("SWSCallbackXSubmit.handleRq: IHE-REQUEST \n\n" + ProxyUtil.soapToString(soapRq));
		
		// Unlike the query path, which parses only the SOAP body, this mapper receives the whole
		// message and the log.
		XdsSrcSubmitReq rq =  new XdsSubmitMapper(soapRq, log).map();
		if (log.shouldLog(Level.FINEST)) 
			log.addFinest("SWSCallbackXSubmit.handleRq: SpiritEhrWS-REQUEST \n\n" + rq + "\n");
		t2.stopTimer();

		
		// Preparation for WebService-Call
		TransactionTimer t3 = t.addChild("create WebServicePort");
		String eu = endpoint.getEndpoint();
		log.addInfo("SWSCallbackXSubmit.handleRq: create WebServicePort with enpointUrl= " + eu);
		SpiritEhrWS webService = WelreVan.createWsPort(eu);	
		t3.stopTimer();
		
		
		// Webservice-Call 
		log.addInfo("SWSCallbackXSubmit.handleRq: perform WebServiceCall: submitDocument");
		TransactionTimer t5 = t.addChild("perform WebServiceCall: submitDocument");
		this.addAssertions(proxyTrans, rq);
		// The returned value is used only for FINEST logging.
		XdsSrcSubmitRsp rsp = webService.submitDocument(rq);
		if (log.shouldLog(Level.FINEST)) 
			log.addFinest("SWSCallbackXSubmit.handleRq: SpiritEhrWS-RESPONSE \n\n" + rsp +"\n");
		t5.stopTimer();


		// Create Response
		log.addInfo("SWSCallbackXSubmit.handleRq: map Response: SpiritEhrWS -> IHE");
		TransactionTimer t6 = t.addChild("map Response: SpiritEhrWS -> IHE");

		// Built without looking at rsp, so a failed submit only changes the reply if
		// submitDocument throws.
		Document soapBody = new SubmitResponseCreator().createSuccessRsp();
		String rspAction = proxyTrans.getAction().getRspAction();
		// The reply goes to the sender address of the request, with the response action from the
		// transaction's action.
		SoapEndpoint ep		    = new SoapEndpoint(proxyTrans.getSndAddress(), "SOAP 1.2 Protocol"); 
		SoapParameter param 	= new SoapParameter(ep, rspAction);
			
		SOAPMessage soapRsp	= new SoapMessageCreator().createSoap(param, soapBody);
		if (log.shouldLog(Level.FINEST)) 
			log.addFinest("SWSCallbackXSubmit.handleRq: IHE-RESPONSE \n\n" + ProxyUtil.soapToString(soapRsp));
		t6.stopTimer();
	
		
		// Set Response, and close transaction
		proxyTrans.setRspMessage(soapRsp);
		// Stopped only on success; an exception earlier leaves the outer timer running.
		t.stopTimer();
		
	}

}
