/*
 * Adds a WS-Security timestamp and a signature confirmation to the outgoing SOAP response.
 * handleRsp does no work on the message itself: it registers a callback, and the real work runs in
 * afterRecreateSoapRsp. At that point the response is turned into a DOM, the timestamp and the
 * confirmation are added, and the result is rebuilt as a SOAP message. Attachments are saved
 * before this round trip and added back afterwards.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.security.soap.SoapSecurity;

import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class NHINXCPDAddTimestampRspHandler extends ProxyRspBaseInjectionHandler {
  
  public NHINXCPDAddTimestampRspHandler() throws Exception, ClassNotFoundException {
    super();
  }

  
  @Override
  protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
    
    trans.log().info("NHINXCPDAddTimestampRspHandler addRspCallBack for afterRspHandlers");
    // The callback is needed because the change must be made after the response SOAP message has
    // been recreated; beforeRspHandlers and afterRspHandlers are left empty.
    trans.addRspCallBack(new ProxyRspCallBack() {

      
      public String getName() {
        return "NHINXCPDAddTimestampRspHandler";
      }

      
      public void beforeRspHandlers(ProxyTransaction proxyTrans) throws Exception {
      }

      
      @SuppressWarnings("unchecked")
      public void afterRspHandlers(ProxyTransaction proxyTrans) throws Exception {
      }

      
      @SuppressWarnings("unchecked")
      public void afterRecreateSoapRsp(ProxyTransaction proxyTrans) throws Exception {
        
        proxyTrans.log().info("NHINXCPDAddTimestampRspHandler - start to handle afterRspHandlers");
        
        SOAPMessage msg = proxyTrans.getRspMessage();
        // The handler config is read when the callback runs. The value is the XPath used to build
        // the signature confirmation from the request.
        String xPathQuery = getCfgValueStrNotNull("xPathQuery");
        
        Iterator<AttachmentPart> iterator = msg.getAttachments();
        int size = msg.countAttachments();
        // The array is sized from countAttachments and then filled from the iterator, so the same
        // parts can be attached again to the rebuilt message.
        AttachmentPart[] attachmentsArray = new AttachmentPart[size];
        int i=0;
        if (size > 0) {
          proxyTrans.log().finest("Storing " + size + " attachments");
        }
        while(iterator.hasNext()) {
          AttachmentPart obj = iterator.next();
          attachmentsArray[i] = obj;
          i++;
        }
        
        SoapSecurity sec = new SoapSecurity();

        Document doc = SoapSecurity.toDocument(msg);
        
        /* 300 seconds valid (5 min.) */
        Document soap_w_timestamp = sec.addTimestamp(doc, 300);
        
        /* Add Signature Confirmation based on previous Request */
        Document soap_w_sc = sec.addSignatureConfirmationWORKAROUND(soap_w_timestamp, SoapSecurity.toDocument(proxyTrans.getRqMessage()), xPathQuery);
        // Only the DOM and the original MIME headers go into the new message, which is why the
        // saved attachments are added back below.
        SOAPMessage responseMessage = SoapSecurity.toSoap(soap_w_sc, msg.getMimeHeaders());
        
        proxyTrans.log().finest("Adding again the attachments");
        for (int j=0;j<size;j++) {
          responseMessage.addAttachmentPart(attachmentsArray[j]);
        }
        // In SAAJ, saveChanges brings the MIME structure up to date after the attachments are
        // added.
        if (responseMessage.saveRequired()) {
          responseMessage.saveChanges();
        }
        
        if (proxyTrans.log().shouldLogFinest()) {
          proxyTrans.log().finest("SoapFromMassiSecurity:\n" + ProxyUtil.soapToString(responseMessage));
        }
        
        // The rebuilt message replaces the transaction's response, so everything after this point
        // sees the secured message.
        proxyTrans.setRspMessage(responseMessage);
      }
    });
    
    return false;
  }
}
