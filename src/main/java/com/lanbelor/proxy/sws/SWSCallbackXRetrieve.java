/*
 * Serves an IHE document retrieve by passing it to an EHR web service and turning the reply into
 * an IHE SOAP response. handleRq maps the transaction's SOAP request to an EhrXdsRetrReq, adds
 * assertions, and calls retrieveDocument on a port for the given endpoint. Partial errors in the
 * reply are flagged on the transaction, and the reply is converted into a SOAP 1.2 response with
 * XOP enabled, which is stored on proxyTrans. Every stage is timed under one parent timer.
 */
package com.lanbelor.proxy.sws;

import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrReq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrRsp;
import com.lanbelor.ehr.ws.clientint.WelreVan;
import com.lanbelor.ehr.ws.clientint.generated.SpiritEhrWS;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.sws.mapper.RetrieveResponseCreator;
import com.lanbelor.proxy.sws.mapper.XdsRMapper;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

public class SWSCallbackXRetrieve extends SWSCallbackBase {

	/**
	 * The web service URL comes from the endpoint argument, while addAssertions still looks up
	 * assertions and the receiving host from proxyTrans's own endpoint.
	 */
	@Override
	public void handleRq(
			ProxyService service, 
			ProxyTransaction proxyTrans, 
			SoapSecurityEndpoint endpoint, 
			ArchiveLogMessage log) throws Exception {
		
		log.addInfo("SWSCallbackXRetrieve.handleRq: start for service :" + service.getProxyServiceType() + " / " + service.getProxyServiceName() +
				" and transaction :" + proxyTrans.getAction().getRqAction() + " / " + proxyTrans.getSpecificAction());
		TransactionTimer t = log.addOrCreateTransactionTimer("SWSCallbackXRetrieve.handleRq");
		
		log.addInfo("SWSCallbackXRetrieve.handleRq: map Request: IHE -> SpiritEhrWS");
		TransactionTimer t2 = t.addChild("map Request");
		
		// map Request IHE -> SpiritEhrWS
		SOAPMessage soapRq = proxyTrans.getRqMessage();
		// Finest-level dumps are checked first, so the SOAP-to-string conversion runs only when
		// that level is enabled.
		if (log.shouldLog(Level.FINEST)) {
			log.addFinest("SWSCallbackXRetrieve.handleRq: IHE-REQUEST \n\n" + ProxyUtil.soapToString(soapRq));
		}
		EhrXdsRetrReq wsRq = new XdsRMapper(soapRq, log).map();
		if (log.shouldLog(Level.FINEST)) {
			log.addFinest("SWSCallbackXRetrieve.handleRq: SpiritEhrWS-REQUEST \n\n" + wsRq + "\n");
		}
		t2.stopTimer();		
		
		TransactionTimer t3 = t.addChild("create WebServicePort");
		
		// create WebServicePort
		String eu = endpoint.getEndpoint();
		log.addInfo("SWSCallbackXRetrieve.handleRq: create WebServicePort with enpointUrl= " + eu);
		SpiritEhrWS webService = WelreVan.createWsPort(eu);
		t3.stopTimer();
		
		// perform WebServiceCall
		log.addInfo("SWSCallbackXRetrieve.handleRq: perform WebServiceCall: retrieveDocument");
		TransactionTimer t5 = t.addChild("perform WebServiceCall: retrieveDocument");
		addAssertions(proxyTrans, wsRq);
		EhrXdsRetrRsp wsRsp = webService.retrieveDocument(wsRq);
		
		if (log.shouldLog(Level.FINEST)) {
			log.addFinest("SWSCallbackXRetrieve.handleRq: SpiritEhrWS-RESPONSE \n\n" + wsRsp + "\n");
		}
		t5.stopTimer();		
		
		// map SpiritEhrWS -> IHE
		log.addInfo("SWSCallbackXRetrieve.handleRq: map Response: SpiritEhrWS -> IHE");
		TransactionTimer t6 = t.addChild("map Response: SpiritEhrWS -> IHE");
		String rspAction = proxyTrans.getAction().getRspAction();

		SoapEndpoint ep = new SoapEndpoint(proxyTrans.getSndAddress(), "SOAP 1.2 Protocol");
		SoapParameter param = new SoapParameter(ep, rspAction);

		// useXOP is fixed at true, so the response creator always gets XOP enabled.
		boolean useXOP = true;
		log.addInfo("SWSCallbackXRetrieve.handleRq: useXOP= " + useXOP);
		

		// Any non-empty partial error list flags the transaction, but the response is still built
		// from whatever wsRsp holds.
		if (wsRsp.getPartialErros() != null && wsRsp.getPartialErros().size() > 0) {
			proxyTrans.setHasPartialError(true);
		}

		SOAPMessage soapRsp = new RetrieveResponseCreator(useXOP).createRetrieveRsp(wsRsp, param);
		if (log.shouldLog(Level.FINEST)) {
			log.addFinest("SWSCallbackXRetrieve.handleRq: IHE-RESPONSE \n\n" + ProxyUtil.soapToString(soapRsp));
		}
		t6.stopTimer();
		
		// The response reaches the caller only through proxyTrans, since the method returns
		// nothing.
		proxyTrans.setRspMessage(soapRsp);
		t.stopTimer();
	}
}
