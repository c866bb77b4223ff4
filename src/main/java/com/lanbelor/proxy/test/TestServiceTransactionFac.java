/*
 * Builds ProxyTransaction objects from saved SOAP files for the test programs. The chain of
 * request overloads fills in defaults step by step: no message ID, an empty namespace, a root
 * element equal to the action, device initialization on, and no reply-to. The chain ends in one
 * method that stores the extracted request element as the request message. The response builder
 * always initializes the proxy device and stores the whole file as the response message; both
 * builders configure log4j and give the transaction a log named after the description.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

public class TestServiceTransactionFac {

  public static ProxyTransaction createRqTestTransaction(File soapMsg, String usedService, String rqAction, String desc) throws Exception {
	  return createRqTestTransaction(soapMsg, usedService, rqAction, desc, null);
  }

  public static ProxyTransaction createRqTestTransaction(File soapMsg, String usedService, String rqAction, String desc, String msgID) throws Exception {
	  // Passes an empty namespace and reuses the action as the root element name; for example,
	  // action "X" becomes the call (file, service, "", "X", "X", desc, msgID).
	  return createRqTestTransaction(soapMsg, usedService, "", rqAction, rqAction, desc, msgID);
  }
  
  public static ProxyTransaction createRqTestTransaction(File soapMsg, String usedService, String rqNs, String rqAction, String rootElem, String desc, String msgID) throws Exception {
	  return createRqTestTransaction(soapMsg, usedService, rqNs, rqAction, rootElem, desc, msgID, true);
  }
  
  public static ProxyTransaction createRqTestTransaction(File soapMsg, String usedService, String rqNs, String rqAction, String rootElem, String desc, String msgID, boolean initProxy) throws Exception {
	    return createRqTestTransaction(soapMsg, usedService, rqNs, rqAction, rootElem, desc, msgID, initProxy, null);	  
  }
  
  public static ProxyTransaction createRqTestTransaction(File soapMsg, String usedService, String rqNs, String rqAction, String rootElem, String desc, String msgID, boolean initProxy, String replyTo) throws Exception {

    DOMConfigurator.configureAndWatch("log4j.xml", 60000);

    ArchiveLogMessage log = new ArchiveLogMessage(new Action(desc), desc);

    // Only this flag decides whether the device singleton is built from its configuration here,
    // whereas the response builder always builds it.
    if (initProxy) {
      ProxyDevice.instance(log);
    }

    ProxyTransaction proxyTrans = new ProxyTransaction(usedService, rqAction);

    proxyTrans.setLog(log);

    // msgID and replyTo from the caller go into the SOAP parameters, and both are null when the
    // shorter overloads are used.
    SoapParameter soapParams = new SoapParameter(new SoapEndpoint("dummy......","SOAP 1.2 Protocol"), rqAction, msgID, null, replyTo, null);

    Document doc = new XmlReader().read(soapMsg);

    System.out.println("read test SOAP from :" + soapMsg.getAbsolutePath() + ", used msgID :" + msgID);	    
    
    SOAPMessage soap = 
    	new SoapMessageCreator().createSoap(soapParams, 
										new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(doc.getDocumentElement(), rqNs, rootElem, true)));
    proxyTrans.setRqMessage(soap);

    return proxyTrans;
  }

  public static ProxyTransaction createRspTestTransaction(File soapMsg, String usedService, String rqAction, String desc) throws Exception {

    DOMConfigurator.configureAndWatch("log4j.xml", 60000);

    ArchiveLogMessage log = new ArchiveLogMessage(new Action(desc), desc);

    ProxyDevice.instance(log);

    ProxyTransaction proxyTrans = new ProxyTransaction(usedService, rqAction);

    proxyTrans.setLog(log);

    // Unlike the request path, these SOAP parameters are fixed strings, and the whole file becomes
    // the body unchanged.
    SoapParameter soapParams = new SoapParameter(new SoapEndpoint("dummy......","SOAP 1.2 Protocol"), "rqAction", "msgId", "localhost", "msgID", null);

    System.out.println("read test SOAP from :" + soapMsg.getAbsolutePath());
    
    SOAPMessage soap = 
    	new SoapMessageCreator().createSoap(soapParams, new XmlReader().read(soapMsg));

    proxyTrans.setRspMessage(soap);

    return proxyTrans;
  }


}
