/*
 * Reads two saved XML files and wraps each as the body of a SOAP message built with identical
 * fixed parameters. It then logs the two SOAP bodies one after the other so their structure can be
 * compared. Nothing is sent or intercepted, and the log only collects text, with a transaction
 * timer started under the test name.
 */
package com.lanbelor.proxy.test;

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

public class XCPDSetAppFacTest {

	  public static void main(String[] args) throws Exception {
	
	    // log4j reads log4j.xml from the working directory and checks it for changes every 60000
	    // ms.
	    DOMConfigurator.configureAndWatch("log4j.xml", 60000);
	
	    ArchiveLogMessage log = new ArchiveLogMessage(new Action("OddQueryHandlerTest"), "OddQueryHandlerTest",  "EldaZo");
	    log.addOrCreateTransactionTimer("OddQueryHandlerTest");
	
	    log.info("create dummy SoapParameter .....");
	
	    SoapParameter soapParams = new SoapParameter(new SoapEndpoint("/Users/devuser/Downloads/xxxxxxxxx","prot"), "rqAction", "msgId", "localhost", "msgID", null);
	
	    File f = new File("/Users/devuser/Downloads/NHIN.xml");
	
	    log.info("SoapMessageCreator read file :" + f.getAbsolutePath());
	    SOAPMessage msgToIntercept = (new SoapMessageCreator()).createSoap(soapParams, (new XmlReader()).read(f));
	
	    SoapParameter soapParams2 = new SoapParameter(new SoapEndpoint("/Users/devuser/Downloads/xxxxxxxxx","prot"), "rqAction", "msgId", "localhost", "msgID", null);
	
	    File f2 = new File("/Users/devuser/Downloads/massi.xml");
	
	    log.info("SoapMessageCreator read file :" + f2.getAbsolutePath());
	    SOAPMessage msgToIntercept2 = (new SoapMessageCreator()).createSoap(soapParams2, (new XmlReader()).read(f2));
	    
	    // Only the SOAP bodies are logged, so the two files' contents can be compared without the
	    // headers that are added from the parameters.
	    log.info("NHIN :\n" + ProxyUtil.elemToString(msgToIntercept.getSOAPBody()));
	    
	    log.info("MASSI :\n" + ProxyUtil.elemToString(msgToIntercept2.getSOAPBody()));
	  }
}
