/*
 * Rejects every transaction routed to it: handleRq logs an error naming the service type and name
 * and the request and specific action, then throws that same text.
 */
package com.lanbelor.proxy.sws;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.melvitro.archive.log.ArchiveLogMessage;

public class SWSCallbackNotSupported extends SWSCallbackBase {
	
	@Override
	public void handleRq(
			ProxyService service, 
			ProxyTransaction proxyTrans, 
			SoapSecurityEndpoint endpoint, 
			ArchiveLogMessage log) throws Exception {

		String msg = "SWSCallbackNotSupported" + 
				", for service :" + service.getProxyServiceType() + " / " + service.getProxyServiceName() +
				" and transaction :" + proxyTrans.getAction().getRqAction() + " / " + proxyTrans.getSpecificAction();
		
		log.addError(msg);
		// Nothing is sent on the endpoint, and the failure goes back to the caller.
		throw new Exception(msg);			
	}
}
