/*
 * This response handler does not change the response itself. It registers a callback that runs
 * after the SOAP response has been recreated. In that callback, the signature value of the request
 * is added to the response as a SignatureConfirmation, and a timestamp is added too. The SOAP
 * message is then rebuilt, as multipart when needed, and the original attachments are carried
 * over. handleRsp always returns false.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class AddSignatureConfirmationHandler extends ProxyRspBaseInjectionHandler {

    public AddSignatureConfirmationHandler() throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
        
        //add callBackHandler, and inject security to rsp
        trans.log().info("AddSignatureConfirmationHandler - add ProxyRspCallBack for afterRecreateSoapRsp");
        // Of the callback's hooks, only afterRecreateSoapRsp does any work; beforeRspHandlers and
        // afterRspHandlers are empty.
        trans.addRspCallBack(new ProxyRspCallBack() {
            
            @Override
            public String getName() {
                return "AddSignatureConfirmationHandler-CallBack";
            }
            
            @Override
            public void beforeRspHandlers(ProxyTransaction proxyTrans) throws Exception {
            }
            
            @Override
            public void afterRspHandlers(ProxyTransaction proxyTrans) throws Exception {
            }
            
            @Override
            public void afterRecreateSoapRsp(ProxyTransaction trans) throws Exception {
                
                
                ArchiveLogMessage log = trans.log();
                //take the SignatureValue of the rq signature (selected by xPathQuery)
                //and add a SignatureConfirmation element for it to the RSP
                String xPathQuery = getCfgValueStr("xPathQuery",
                                                   "/s:Envelope/s:Header[1]/*[namespace-uri()='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd' and local-name()='Security'][1]/*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature'][1]/*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='SignatureValue'][1]/text()");

                SoapSecurity sec = new SoapSecurity();
                log.info("AddSignatureConfirmationHandler - call SoapSecurity.addSignatureConfirmationWORKAROUND with xPathQuery :" + xPathQuery);
                // Both messages are turned into DOM documents. The request supplies the signature
                // value, and the response document receives the confirmation.
                Document confirmed= sec.addSignatureConfirmationWORKAROUND(SoapSecurity.toDocument(trans.getRspMessage()),
                                                                            SoapSecurity.toDocument(trans.getRqMessage()),
                                                                            xPathQuery);

                // The document is serialized only when finest logging is on, because serializing
                // it costs time on every response.
                if(log.shouldLogFinest()) {
                    log.addFinest(new XmlSerializer().serialize(confirmed));
                }

                //and ADD TIMESTAMP
                Document withTimestamp = sec.addTimestamp(confirmed, getCfgValueInt("timeToliveSeconds",10));
                if(log.shouldLogFinest()) {
                    log.addFinest(new XmlSerializer().serialize(withTimestamp));
                }

                //and create new SOAP message to be able to return multipart if nec. 
                trans.setRspChanged(true);

                SOAPMessage newSoap = null;
                // A plain message is built only when there are no attachments and the action does
                // not demand multipart. For example, 0 attachments with the flag false gives a
                // plain message, while 0 attachments with the flag true gives multipart with
                // nothing to copy.
                if(trans.getRspMessage().countAttachments() <= 0 && trans.getAction().isCreateMultipartRspAlsoWithoutAttachs()==false) {
                    //NO multipart
                    newSoap = SoapSecurity.toSoap(withTimestamp,false);    //no multipart
                }
                else {
                    //use multipart
                    newSoap = SoapSecurity.toSoap(withTimestamp,true);     //multipart
                    
                    trans.log().info("AddSignatureConfirmationHandler found attachments on SOAPRsp message -> add attachments :"+trans.getRspMessage().countAttachments()+" - and save changes");
                    // A DOM document holds only the envelope, so any attachments must be copied
                    // from the old response message into the new one.
                    Iterator it = trans.getRspMessage().getAttachments();
                    
                    while(it.hasNext()) {
                        AttachmentPart attachPart = (AttachmentPart)it.next();
                        newSoap.addAttachmentPart(attachPart);
                    }
                    
                    // In SAAJ, saveChanges updates the MIME structure and headers after
                    // attachments have been added.
                    newSoap.saveChanges();
                }
                
                // The rebuilt message replaces the response that is sent.
                trans.setRspMessage(newSoap);
            }
        });
        
        return false;
    }
}
