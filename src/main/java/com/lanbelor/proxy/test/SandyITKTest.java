/*
 * main only prints how many parts a slash-separated group path splits into. The static helpers
 * build two kinds of acknowledgement document through ITKUtil, each from a code map filled in
 * code, and print them. testEnvelope finds the distribution envelope in a SOAP body and wraps each
 * payload element as an ITKCdaPayload. It then processes each payload with a code map of document
 * codes and prints the payloads and the envelope.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.handler.itk.ITKUtil;
import com.lanbelor.proxy.handler.itk.data.ITKCdaPayload;
import com.lanbelor.proxy.handler.itk.data.ITKDistributionEnvelope;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SandyITKTest
{

    public static void main(String[] args) throws Exception
    {
        String group = "US/IL/SampleOrg";
        
        // "US/IL/SampleOrg" splits into US, IL and SampleOrg, so this prints 3. String.split drops
        // trailing empty strings, so "US/IL/" would give 2.
        System.out.println(group.split("/").length);
    }
    
    
    public static void sendInfrastructureAckResponse(ArchiveLogMessage log, Element body, ArrayList<ProxyException.ExceptionDetail> errors) throws Exception
    {
        CodeMap cm = new CodeMap();
        // The code map holds one ReportingIdentity item and is passed to the infrastructure
        // acknowledgement as its settings.
        cm.addCodeItem(new CodeItem("ReportingIdentity", "hallo", null, null, null, null, null, null,true, null));
        
        ITKUtil util = new ITKUtil();
            
        // The tracking id and service are read from the received body, and the caller's error list
        // is passed through unchanged.
        Document document = util.sendInfrastructureAckResponse(util.getTrackingId(body), util.getService(body), cm, errors);
        
        System.out.println(ProxyUtil.xmlToString(document));
    }
    
    
    public static void sendBusinessAckResponse(ArchiveLogMessage log, Element body) throws Exception
    {
        CodeMap cm = new CodeMap();
        // The business acknowledgement gets three items: reporting identity, receiving address and
        // sending address.
        cm.addCodeItem(new CodeItem("ReportingIdentity",  "hallo",  null, null, null, null, null, null, true, null));
        cm.addCodeItem(new CodeItem("ReceivingAddress",   "daham",  null, null, null, null, null, null, true, null));
        cm.addCodeItem(new CodeItem("SendingAddress",     "netDaham",null, null, null, null, null, null, true, null));

        ITKUtil util = new ITKUtil();
        
        Document document = util.sendBusinessAckResponse(util.getTrackingId(body), util.getService(body), cm);
        
        System.out.println(ProxyUtil.xmlToString(document));
    }
    
    
    public static void testEnvelope(ArchiveLogMessage log, SOAPMessage soap) throws Exception
    {
        // The element is searched by local name and namespace. If it is not found, a
        // ProxyException with code ITK_DISTRIBUTION_ENVELOPE_MISSING is thrown.
        Element elemDistributionEnvelope = XmlInspector.getSpecificElementByName(soap.getSOAPBody(), "DistributionEnvelope", "urn:nhs-itk:ns:201005");

        if(elemDistributionEnvelope == null)
            throw new ProxyException("ITK_DISTRIBUTION_ENVELOPE_MISSING", "Unable to retrieve 'DistributionEnvelope' element from received SOAP body with NS :urn:nhs-itk:ns:201005");
            
        CodeMap cm = new CodeMap();
        // Format, practice setting and facility type codes that processContent receives for each
        // payload.
        cm.addCodeItem(new CodeItem("FormatCode",                 "CDAR2/IHE 1.0",  null, null, null, null, null, null, true, null));
        cm.addCodeItem(new CodeItem("PracticeSettingCode",        "Anesthesia",     null, null, null, null, null, null, true, null));
        cm.addCodeItem(new CodeItem("HealthcareFacilityTypeCode", "Home",           null, null, null, null, null, null, true, null));
            
        Element elemPayloads = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "payloads", "urn:nhs-itk:ns:201005");
            
        ArrayList<Element> objPayloadList = new ArrayList<Element>();
        // The list passed in is filled in place with the payload children of the payloads element.
        XmlInspector.getSpecificElementsByName(objPayloadList, elemPayloads, "payload", "urn:nhs-itk:ns:201005");
            
        ArrayList<ITKCdaPayload> objCdaPayloadList = new ArrayList<ITKCdaPayload>();
            
        for(Node objPayloadNode: objPayloadList )
        {
            ITKCdaPayload objITKCdaPayload = new ITKCdaPayload((Element)objPayloadNode);
            objCdaPayloadList.add(objITKCdaPayload);
        }
            
        // The envelope is built from the envelope element and the wrapped payload list before any
        // payload is processed.
        ITKDistributionEnvelope<ITKCdaPayload> objEnvelope = new ITKDistributionEnvelope<ITKCdaPayload>(elemDistributionEnvelope, objCdaPayloadList);
            
        for(ITKCdaPayload objITKCdaPayload: objCdaPayloadList)
        {
            // Each payload is processed with the shared log and code map, then printed with
            // toString(true).
            objITKCdaPayload.processContent(log, cm);
            System.out.println("objITKCdaPayload :" + objITKCdaPayload.toString(true));
        }

        System.out.println("objEnvelope :" + objEnvelope.toString());
    }
    

}
