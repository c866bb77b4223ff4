/*
 * Registers a response callback that adds a WS-Security timestamp and a signature confirmation to
 * the outgoing response, then installs the rebuilt message as the transaction's response.
 * handleRsp changes nothing itself; the anonymous ProxyRspCallBack does the work in
 * afterRecreateSoapRsp and reads the enclosing handler's "xPathQuery" setting through
 * NHINXCPDAddTimestampRspHandler.this. Its beforeRspHandlers and afterRspHandlers hooks are empty,
 * so only the post-recreation step acts.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.security.soap.SoapSecurity;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class NHINXCPDAddTimestampRspHandler extends ProxyRspBaseInjectionHandler {

        public NHINXCPDAddTimestampRspHandler() throws Exception, ClassNotFoundException {
    	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
            trans.log().info("NHINXCPDAddTimestampRspHandler addRspCallBack for afterRspHandlers");
                // The callback is queued on the transaction instead of editing now, so the
                // timestamp and confirmation are applied to the response as it stands after it has
                // been recreated.
                trans.addRspCallBack(new ProxyRspCallBack() {
                    @Override
                    public String getName() {
                            return "NHINXCPDAddTimestampRspHandler";
                    }                        
                    @Override
                    public void beforeRspHandlers(ProxyTransaction proxyTrans) throws Exception {
                    }                        
                    @Override
                    public void afterRspHandlers(ProxyTransaction proxyTrans) throws Exception {
                    }                        
                    @Override
                    public void afterRecreateSoapRsp(ProxyTransaction proxyTrans) throws Exception {
                        proxyTrans.log().info(NHINXCPDAddTimestampRspHandler.class.getSimpleName()+" - start to handle afterRspHandlers");                        
                        SOAPMessage msg = proxyTrans.getRspMessage();
                        // Read from the handler's configuration each time the callback runs, and
                        // used only by the signature-confirmation step below.
                        String xPathQuery = NHINXCPDAddTimestampRspHandler.this.getCfgValueStrNotNull("xPathQuery");
                        SoapSecurity sec = new SoapSecurity();
                        Document doc = SoapSecurity.toDocument(msg);
                        // The timestamp validity argument here is 300, while
                        // ReIssuerNHINTokenHandler passes 600 for its outgoing requests.
                        Document soap_w_timestamp = sec.addTimestamp(doc, 300);
                        // The confirmation is added to the already timestamped document, and the
                        // request is converted to a DOM from proxyTrans.getRqMessage() so that the
                        // confirmation is derived from the original request.
                        Document soap_w_sc = sec.addSignatureConfirmationWORKAROUND(soap_w_timestamp, SoapSecurity.toDocument(proxyTrans.getRqMessage()), xPathQuery);
                        SOAPMessage responseMessage = SoapSecurity.toSoap(soap_w_sc);

                        // The guard keeps the whole message from being serialized unless finest
                        // logging is enabled.
                        if(proxyTrans.log().shouldLogFinest()) proxyTrans.log().finest("SoapFromAlexSecurity:\n"+ProxyUtil.soapToString(responseMessage));
                        proxyTrans.setRspMessage(responseMessage);

                    }
                  });
                // Returns false, the same value NHINValidateSOAPHandler returns when a request
                // passes.
                return false;
     }


}
