/*
 * Sends a stored ProvideAndRegisterDocumentSet-b request to a repository URL as SOAP and prints
 * the response. The file is read into a DOM and printed. It is then wrapped in a SOAP message
 * built from an endpoint described as SOAP 1.2 and sent with SoapClient.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.io.File;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class SoapTestClient
{

    public static void main(String[] args) throws Exception
    {
        String url    = "http://demo.example:8081/EldaZo/repository/efa"; 
        String action = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
        
        
        
        File f = new File("/Users/alex/dev/workspaceHead/EldaZo/ProxySoapLog/XdsRepositoryProxy/RQ/eFAsubmit.xml");
        
        // Prints whether the file exists; the read below runs either way.
        System.out.println(f.exists());
        
        Document xml = new XmlReader().read(f);
        
        System.out.println(XmlDumpUtil.xmlToString(xml));
        
        SoapParameter param = new SoapParameter(new SoapEndpoint(url, "SOAP 1.2 Protocol"), action);
        
        SOAPMessage soap = new SoapMessageCreator().createSoap(param, xml);
        
        
        // The URL is passed again here, separately from the endpoint in the parameters.
        SOAPMessage rsp = new SoapClient().request(soap, url);
        
        System.out.println(ProxyUtil.soapToString(rsp));
        
    }

}
