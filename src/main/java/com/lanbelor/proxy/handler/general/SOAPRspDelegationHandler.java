/*
 * Forwards the transaction to an external SOAP service on the response path and stores that
 * service's reply as the transaction response. The target URL comes from handler config, searched
 * from the most specific key down to the general 'URL' key. A SOAP 1.2 message carrying the
 * endpoint's security tokens is built for that URL. It is sent with a timeout chosen for the URL
 * and the service type. handleRsp returns false after replacing the response.
 */
package com.lanbelor.proxy.handler.general;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

/**
 * This class delegates the current request from the Client to the respective 'external' SOAP Service and sets the returned SOAP Response inside the ProxyTransaction<br><br>
 * The delegation URL is retrieved from the config values for this handler
 *
 */
public class SOAPRspDelegationHandler extends ProxyRspBaseInjectionHandler {

	public SOAPRspDelegationHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		String transKey = trans.getService().getProxyServiceType() + "/" + trans.getAction().getRqAction();
		
		log.info("SOAPRspDelegationHandler - handleRsp for transaction :" + transKey );
		
		String delegationUrl = null;
		
		// Only the config lookup is supported; setting getUrlFromCfg to false makes every call
		// throw.
		if( getCfgValueBool("getUrlFromCfg", true) ) {
			delegationUrl = getUrlFromCfg(log, trans);
		} else {
			throw new Exception("ONLY getUrlFromCfg supported right now but getUrlFromCfg == FALSE");
		}

		
		// Times only the message creation; the timer is stopped before the remote call.
		TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyUtil.createSoapRsp");
		SOAPMessage rq = ProxyUtil.createSoapRsp( 		new SoapSecurityEndpoint( delegationUrl, 
																				  SOAPConstants.SOAP_1_2_PROTOCOL,
																				  trans.getEndPoint().getSecurityTokens()), 
														trans );
		tm.stopTimer();
		
		
		SOAPMessage soapRsp = new ProxyCall( trans, 
											 delegationUrl,
											 rq, 
											 log, 
								 			 ProxyUtil.getTimeout(delegationUrl, log,service.getProxyServiceType())).rq();
		
		
		log.addFine("SOAPRspDelegationHandler - handleRsp finished - set new SoapRsp as proxyTransaction response " );
		// The delegated reply replaces whatever response the transaction held before.
		trans.setRspMessage(soapRsp);
		

		return false;
	}

	private String getUrlFromCfg(ArchiveLogMessage log, ProxyTransaction trans) throws Exception {
		String delegationUrl;
		// Lookup order, e.g. for service type 'Svc' and action 'Query': URL_Svc_Query, then
		// URL_Query, then URL_Svc, then URL. The first non-null value wins.
		String urlKey = "URL_" + trans.getService().getProxyServiceType() + "_" + trans.getAction().getRqAction();
		delegationUrl = getCfgValueStr(urlKey, null);
		if( delegationUrl == null ) {
			log.info("SOAPRspDelegationHandler - handleRsp - getUrlFromCfg NO URL found with key '" + urlKey + "'");
			urlKey = "URL_" + trans.getAction().getRqAction();
			delegationUrl = getCfgValueStr(urlKey, null);
			if( delegationUrl == null ) {
				log.info("SOAPRspDelegationHandler - handleRsp - getUrlFromCfg NO URL found with key '" + urlKey + "'");
				urlKey = "URL_" + trans.getAction().getRqAction();
				delegationUrl = getCfgValueStr(urlKey, null);
				if( delegationUrl == null ) {
					log.info("SOAPRspDelegationHandler - handleRsp - getUrlFromCfg NO URL found with key '" + urlKey + "'");
					urlKey = "URL_" + trans.getService().getProxyServiceType();
					delegationUrl = getCfgValueStr(urlKey, null);
				}
				if( delegationUrl == null ) {
					log.info("SOAPRspDelegationHandler - handleRsp - getUrlFromCfg NO URL found with key '" + urlKey + "'");
					urlKey = "URL";
					delegationUrl = getCfgValueStr(urlKey, null);
					if( delegationUrl == null ) {
						// Reached only after every key has missed; the message names just the last
						// key tried.
						throw new Exception("SOAPRspDelegationHandler - handleRsp - getUrlFromCfg NO URL found with key '" + urlKey + "'");
					}
				}
			}
		}
		// urlKey here is the key that produced the URL, which helps trace which config entry was
		// used.
		log.info("SOAPRspDelegationHandler - handleRsp - getUrlFromCfg found URL '" + delegationUrl + "' with key :" + urlKey );
		return delegationUrl;
	}

}
