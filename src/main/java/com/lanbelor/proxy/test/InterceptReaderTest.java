/*
 * Reads a stored registry query response and wraps its AdhocQueryResponse element in a new SOAP
 * message. It parses that message with XdsRegisterAndQueryRspParser. For each document node it
 * prints the id attribute and two values, read with tag readers 0 and 5 and keyed by UUID strings.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.parser.XdsRegisterAndQueryRspParser;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InterceptReaderTest
{

    public static void main(String[] args) throws Exception
    {
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("InterceptReaderTest"), "InterceptReaderTest.......");
        
        Document doc = new XmlReader().read(new File("ProxySoapLog/XdsRegistryProxy/RSP/queryRspEventCode.xml"));
        // The AdhocQueryResponse element in the ebXML query 3.0 namespace is taken out of the
        // file's root element and becomes the body of the new SOAP message.
        SOAPMessage soap = new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint("http://some", ""), "AdhocQueryResponse"), new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(doc.getDocumentElement(), "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse", true)));
        
        // The returned string is discarded; the call only runs the serialization.
        ProxyUtil.soapToString(soap);
        
        XdsRegisterAndQueryRspParser parser = new XdsRegisterAndQueryRspParser(true);
        parser.parseRegisterOrQueryResult(log, soap);
        
        List<Node> docs = parser.getResultParserObjs().getDocumentsList();
        
        for(int i=0; i < docs.size(); i++)
        {
            // Caches are cleared before each element, so each document is read without cached
            // state from the previous one.
            parser.getResultParser().clearParserCaches();
            Element elem = (Element)docs.get(i);
            
            // The resource id is passed to each tag reader together with the element.
            String resourceID = elem.getAttribute("id");
            
            System.out.println("resourceID :" + resourceID);
            
            // Tag reader 0 is cast to a single String and tag reader 5 to an ArrayList. Any other
            // return type fails with ClassCastException.
            String patID = (String)parser.getTagReader(0).readTag(resourceID, elem, "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", true);
            
            System.out.println("patID :" +patID);
            
            ArrayList<String> eventCode = (ArrayList<String>)parser.getTagReader(5).readTag(resourceID, elem, "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", true);
            
            System.out.println("eventCode :" +eventCode);
            
        }
    }

}
