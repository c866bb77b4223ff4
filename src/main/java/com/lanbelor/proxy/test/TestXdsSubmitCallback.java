/*
 * Sends a saved submit request through the submit callback of the service configured as Proxy_REP.
 * The device is built from configuration, and a test transaction gets the file as its request
 * message, wrapped with a security endpoint that carries no token. The callback then handles it.
 * The log is written in the finally block, so its entries are kept even when building or handling
 * fails.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.sws.SWSCallbackXSubmit;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class TestXdsSubmitCallback {

  public static void main(String[] args) throws Exception
  {
    ArchiveLogMessage log = new ArchiveLogMessage(new Action("TestXdsSubmitCallback"), "test xdsSubmitCallback");

    try
    {
      // If no service is configured under this key, get returns null, and that null is passed to
      // the callback unchanged.
      ProxyService service = ProxyDevice.instance(log).getMapProxyServices().get("Proxy_REP");

      ProxyTransaction proxyTrans = new ProxyTransaction("TestXdsSubmitCallback", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b");
      proxyTrans.setLog(log);
      
      Element token = null;
      SoapSecurityEndpoint endpoint = new SoapSecurityEndpoint("http://proxy-host.example:8081", "prot", token);
      SoapParameter soapParams = new SoapParameter(endpoint, "AY_rqAction", "AY_msgId", "AY_localhost", "AY_msgID", null);

      SOAPMessage soap = new SoapMessageCreator().createSoap(soapParams, (new XmlReader()).read(new File("ProxySoapLog/XdsRepositoryProxy/RQ/submit.xml")));
      proxyTrans.setRqMessage(soap);
      new SWSCallbackXSubmit().handleRq(service, proxyTrans, endpoint, log);
    }
    finally
    {
      log.log();
    }
  }
}
