/*
 * Manual harness for the query-response and submit-request parser. It wraps a query XML file in a
 * SOAP message and prints the body. It then pre-parses that body with the default object factory
 * and a log4j-backed listener, collects the documents, and prints the parser through a to-string
 * config.
 */
package com.lanbelor.proxy.parser.xds.test;

import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsObjFac;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.dto.base.Log4jOutputListener;

import java.io.File;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class TestXdsParserQRspSubRq {

    public static void main(String[] args) throws Exception {
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);

        String newXdsPatIdStr="newPatId";


        SoapParameter para = new SoapParameter(new SoapEndpoint("/Users/jdoe/Downloads/xxxxxxxxx", "prot"), "rqAction", null, "msgID", "localhost", null);

        File f = new File("/Users/jdoe/dev/workspaceHead/EldaZo/ProxySoapLog/query.xml");

        SOAPMessage msgToIntercept = new SoapMessageCreator().createSoap(para, new XmlReader().read(f));
        System.out.println(ProxyUtil.elemToString(msgToIntercept.getSOAPBody()));


        // The parser works on the SOAP body only, not the whole message.
        XdsQRspSubRqParser parser = new XdsQRspSubRqParser(msgToIntercept.getSOAPBody(), XdsObjFac.defaultFac());

        // Pre-parsing runs before getDocs and the printout, and reports through this logger.
        parser.preParseQueryOrRegister(new Log4jOutputListener(Logger.getLogger(TestXdsParserQRspSubRq.class)));
        // Called for its effect only; the returned documents are not used here.
        parser.getDocs();
        System.out.println(parser.toString(new XdsObjToStringCfg(true, false, true)));

    }

}
