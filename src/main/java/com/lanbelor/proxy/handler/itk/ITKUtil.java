package com.lanbelor.proxy.handler.itk;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.itk.data.ITKAcknowledgedBy;
import com.lanbelor.proxy.handler.itk.data.ITKAcknowledgementDetail;
import com.lanbelor.proxy.handler.itk.data.ITKActEvent;
import com.lanbelor.proxy.handler.itk.data.ITKAuthor;
import com.lanbelor.proxy.handler.itk.data.ITKBusinessAck;
import com.lanbelor.proxy.handler.itk.data.ITKBusinessAckPayload;
import com.lanbelor.proxy.handler.itk.data.ITKCommunicationFunction;
import com.lanbelor.proxy.handler.itk.data.ITKConveyingTransmission;
import com.lanbelor.proxy.handler.itk.data.ITKDevice;
import com.lanbelor.proxy.handler.itk.data.ITKDistributionEnvelope;
import com.lanbelor.proxy.handler.itk.data.ITKEntity;
import com.lanbelor.proxy.handler.itk.data.ITKErrorInfo;
import com.lanbelor.proxy.handler.itk.data.ITKHeader;
import com.lanbelor.proxy.handler.itk.data.ITKInfrastructureAck;
import com.lanbelor.proxy.handler.itk.data.ITKInfrastructureAckPayload;
import com.lanbelor.proxy.handler.itk.data.ITKItem;
import com.lanbelor.proxy.handler.itk.data.ITKManifest;
import com.lanbelor.proxy.handler.itk.data.ITKOrganization;
import com.lanbelor.proxy.handler.itk.data.ITKTypeItem;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.validation.XmlValidator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ITKUtil {

  public ITKUtil() {

  }

  public SOAPMessage createSuccessRspSOAP(ProxyTransaction trans) throws Exception {
    // The endpoint is the sender's address of the transaction, and the action is the configured
    // response action. The sender's message id is passed into the SOAP parameters alongside them.
    SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(trans.getSndAddress(), "SOAP 1.1 Protocol"), trans.getAction().getRspAction(), null, trans.getSndMsgID(), null, null);
    // createSuccessRspElem returns only the root element, so its owner document is taken here to
    // supply the whole body to the SOAP creator.
    SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, createSuccessRspElem(trans).getOwnerDocument());
    return soapMsg;
  }

  public Element createSuccessRspElem(ProxyTransaction trans) throws Exception {

    trans.log().info("ITKUtil createSuccessRsp for message :" + trans.getSndMsgID());

    DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
    // The document is created fresh for each call, with its root namespace and name taken from the
    // action's response configuration and no doctype.
    Document rsp = document_factory.newDocumentBuilder().getDOMImplementation().createDocument(trans.getAction().getNsRsp(), trans.getAction().getRootElemRsp(), null);
    // The root holds only the text "OK" and has no child elements.
    rsp.getDocumentElement().setTextContent("OK");

    return rsp.getDocumentElement();
  }
  
  /**
   * Retrieve 'trackingid' attribute from header
   * Does exception handling
   *
   * @param elemSoapBody SOAP body node
   * @return Tracking id value
   * @throws Exception
   */
  public String getTrackingId(Element elemSoapBody) throws Exception {
    // Retrieve DistributionEnvelope element
    Element elemDistributionEnvelope = XmlInspector.getSpecificElementByName(elemSoapBody, "DistributionEnvelope", "urn:nhs-itk:ns:201005");
    // Each lookup level has its own error code, so the caller can tell a missing envelope from a
    // missing header or attribute.
    if (elemDistributionEnvelope == null) {
      throw new ProxyException("ITK_DISTRIBUTION_ENVELOPE_MISSING", "Unable to retrieve 'DistributionEnvelope' element from received SOAP body with NS :urn:nhs-itk:ns:201005");
    }

    // Retrieve header element
    Element elemHeader = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "header", "urn:nhs-itk:ns:201005");
    if (elemHeader == null) {
      throw new ProxyException("ITK_HEADER_MISSING", "Unable to retrieve 'header' element from received SOAP body with NS :urn:nhs-itk:ns:201005");
    }

    // Retrieve tracking id from header
    String strTrackingId = XmlInspector.getAttributeValue(elemHeader, "trackingid");
    // An empty attribute counts as missing, so a caller never receives an empty tracking id.
    if (strTrackingId == null || strTrackingId.equals("")) {
      throw new ProxyException("ITK_TRACKING_ID_MISSING", "Unable to retrieve 'trackingid' attribute from received SOAP body with NS :urn:nhs-itk:ns:201005");
    }

    return strTrackingId;
  }
  
  /**
   * Retrieve 'service' attribute from header
   * Does exception handling
   *
   * @param elemSoapBody SOAP body node
   * @return Service value
   * @throws Exception
   */
  public String getService(Element elemSoapBody) throws Exception {
    // Retrieve DistributionEnvelope element
    Element elemDistributionEnvelope = XmlInspector.getSpecificElementByName(elemSoapBody, "DistributionEnvelope", "urn:nhs-itk:ns:201005");
    if (elemDistributionEnvelope == null) {
      throw new ProxyException("ITK_DISTRIBUTION_ENVELOPE_MISSING", "Unable to retrieve 'DistributionEnvelope' element from received SOAP body with NS :urn:nhs-itk:ns:201005");
    }

    // Retrieve header element
    Element elemHeader = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "header", "urn:nhs-itk:ns:201005");
    if (elemHeader == null) {
      throw new ProxyException("ITK_HEADER_MISSING", "Unable to retrieve 'header' element from received SOAP body with NS :urn:nhs-itk:ns:201005");
    }

    // Retrieve service from header
    String strService = XmlInspector.getAttributeValue(elemHeader, "service");
    // Follows the same rule as the tracking id: a null or empty service attribute raises
    // ITK_SERVICE_MISSING.
    if (strService == null || strService.equals("")) {
      throw new ProxyException("ITK_SERVICE_MISSING", "Unable to retrieve 'service' attribute from received SOAP body with NS :urn:nhs-itk:ns:201005");
    }

    return strService;
  }
  
  /**
   * Checks whether a 'business-ack' is required
   * Evaluation is based on specifications within message header
   *
   * @param elemSoapHeader Message header node
   * @return True if an acknowledgement is required otherwise false
   */
  public boolean isBusinessAckRequired(Element elemSoapHeader) throws Exception {
      // Collects every "spec" element whose parent is a handlingSpecification element in the ITK
      // namespace, searching below the given SOAP header node.
      ArrayList<Element> objSpecList = new ArrayList<Element>();
      XmlInspector.getSpecificElementsByNameAndParent(objSpecList, elemSoapHeader, "handlingSpecification", "spec", "urn:nhs-itk:ns:201005", false);
      Iterator<Element> obuIt = objSpecList.iterator();
      while(obuIt.hasNext()) {
          Element elemSpec = obuIt.next();
          String strKey   = XmlInspector.getAttributeValue(elemSpec, "key"   );
          String strValue = XmlInspector.getAttributeValue(elemSpec, "value" );
          // The first matching spec decides, and the value check ignores case. For example, key
          // ackrequested with value "TRUE" gives true, but value "yes" or a missing value is
          // skipped. If no spec matches, including when there are none, the result is false.
          if(strKey != null && strKey.equals("urn:nhs-itk:ns:201005:ackrequested") &&
             strValue != null && strValue.equalsIgnoreCase("true")) {
              return true;
          }
      }
    return false;
  }

  /**
   * Build distribution envelope message for an infrastructure acknowledgement
   * Result of an exception will be reflected in an infrastructure acknowledgement
   *
   * @param strRqTrackingId     Tracking id from request message
   * @param strRqService        Service from request message
   * @param objCodeMap          CodeMap with configuration data
   * @param objExceptionList    Exception list (might be null or empty)
   * @return                    Distribution envelope document
   * @throws Exception
   */
  public Document sendInfrastructureAckResponse(String strRqTrackingId, String strRqService, CodeMap objCodeMap, ArrayList<ProxyException.ExceptionDetail> objExceptionList) throws Exception {
      
      ITKDistributionEnvelope<ITKInfrastructureAckPayload> objRspEnvelope = new ITKDistributionEnvelope<ITKInfrastructureAckPayload>();
      
      ITKHeader objHeader = new ITKHeader();
      objRspEnvelope.setHeader(objHeader);
      // The response gets its own new upper-cased UUID as tracking id. The request's tracking id
      // is carried only inside the acknowledgement as trackingRef.
      objHeader.setTrackingId(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
      objHeader.setService("urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0");
      // Passing true selects the "specificationList_Infra" entry from ITKConfigMap for the
      // header's handling specifications.
      setHeaderInfo(objHeader, true);
      
      ITKManifest objManifest = new ITKManifest();
      objHeader.getManifestList().add(objManifest);
      objManifest.setMimeType ("text/xml");
      // This manifest id is not upper-cased, unlike the header tracking id. It is passed to the
      // payload constructor below, which is how payload and manifest share the same id.
      objManifest.setId       ("uuid_" + UUIDFactory.getInstance().newUUID().toString());
      objManifest.setProfileId("urn:nhs-en:profile:SendInfrastructureAck-v1-0");
      
      ITKInfrastructureAck objInfrastructureAck = new ITKInfrastructureAck();
      ITKInfrastructureAckPayload objInfrastructureAckPayload = new ITKInfrastructureAckPayload(objManifest.getId(), "", null, objManifest, objInfrastructureAck);
      objRspEnvelope.getPayloadList().add(objInfrastructureAckPayload);
      // The timestamp is the current instant in UTC.
      objInfrastructureAck.setTimestamp (new DateTime(DateTimeZone.UTC));
      objInfrastructureAck.setTrackingRef(strRqTrackingId);
      objInfrastructureAck.setServiceRef (strRqService   );
      // The reporting identity value comes from the code map passed in by the caller, not from
      // ITKConfigMap.
      objInfrastructureAck.getReportingIdentityList().add(new ITKTypeItem(objCodeMap.getNotNull("ReportingIdentity"), "2.16.840.1.113883.2.1.3.2.4.18.27"));
      
      // In case of an error, fill the Infrastructure Ack response
      if(objExceptionList != null && objExceptionList.size() > 0) {
          Iterator<ProxyException.ExceptionDetail> objItExceptionDetail = objExceptionList.iterator();
          while(objItExceptionDetail.hasNext()) {
              ProxyException.ExceptionDetail e = objItExceptionDetail.next();
              objInfrastructureAck.setResult("Failure");
              // The full stack trace of the wrapped exception becomes the diagnostic text. Its
              // message becomes the error text, and the detail's code becomes the error code.
              String strDiagnosticText = ProxyUtil.stacktraceToString(e.getE());
              ITKErrorInfo objErrorInfo = new ITKErrorInfo("uuid_" + UUIDFactory.getInstance().newUUID().toString().toUpperCase(), e.getCode(), "2.16.840.1.113883.2.1.3.2.4.17.268", e.getE().getMessage(), strDiagnosticText);
              objInfrastructureAck.getErrorList().add(objErrorInfo);
          }
      }
      else {
          objInfrastructureAck.setResult("OK");
      }

      // Serialization happens only after all header, manifest and payload fields are set. Changes
      // made to the objects afterwards would not reach the returned document.
      Document xmlInfrastructureAckRsp = objRspEnvelope.toDocument();
      
      // Validation runs only when "ValidateSchema" is set in the code map, because the default
      // here is false. If reading the schema or validating throws, the stack trace is printed and
      // the document is still returned.
      if (objCodeMap.getCIValueBool("ValidateSchema", false)) {
          try {
              InputStream[] objInStreamArray = new InputStream[1];
              // The schema file is looked up in the "schema" directory resolved from the proxy
              // code mapper's property files.
              objInStreamArray[0] = FileUtilities.readFile(ProxyCodeMapper.instance().getPropFile("schema", "schema").getPath(), "schema", "distributionEnvelope-v2-0.xsd");
              new XmlValidator().validate(xmlInfrastructureAckRsp, objInStreamArray);
          } 
          catch (Exception e) {
              e.printStackTrace();
          }
      }
      
      return xmlInfrastructureAckRsp;
  }
  
  public Document sendBusinessAckResponse(String strRqTrackingId, String strRqService, CodeMap objCodeMap) throws Exception {
      
      ITKDistributionEnvelope<ITKBusinessAckPayload> objRspEnvelope = new ITKDistributionEnvelope<ITKBusinessAckPayload>();
      
      ITKHeader objHeader = new ITKHeader();
      objRspEnvelope.setHeader(objHeader);
      // As with the infrastructure ack, the envelope gets a fresh upper-cased UUID as its own
      // tracking id.
      objHeader.setTrackingId(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
      objHeader.setService("urn:nhs-itk:services:201005:SendBusinessAck-v1-0");
      // Passing false selects the "specificationList_Business" entry from ITKConfigMap.
      setHeaderInfo(objHeader, false);

      ITKManifest objManifest = new ITKManifest();
      objHeader.getManifestList().add(objManifest);
      objManifest.setProfileId("urn:nhs-en:profile:ITKBusinessAcknowledgement-v1-0");
      objManifest.setMimeType ("text/xml");
      objManifest.setId       ("uuid_" + UUIDFactory.getInstance().newUUID().toString());
      
      // Create business-ack object and add intermediates
      ITKBusinessAck objBusinessAck = new ITKBusinessAck();
      // The payload is built with the manifest id, which ties the business ack body to its
      // manifest entry.
      ITKBusinessAckPayload objBusinessAckPayload = new ITKBusinessAckPayload(objManifest.getId(), "", null, objManifest, objBusinessAck);
      objRspEnvelope.getPayloadList().add(objBusinessAckPayload);
      // The ack's own id is another new UUID, separate from the envelope tracking id and the
      // manifest id.
      objBusinessAck.setId(new Identifier(UUIDFactory.getInstance().newUUID().toString().toUpperCase()));
      objBusinessAck.setCreationTime(new Date());
      // The interaction id is fixed and does not depend on the request service passed in.
      objBusinessAck.setInteractionId(new Identifier("2.16.840.1.113883.2.1.3.2.4.12", "urn:nhs-itk:interaction:primaryRecipientNonCodedCDADocument-v1-0"));
      
      // One acknowledgedBy collection must exist
      ITKAcknowledgedBy objAcknowledgedBy3 = new ITKAcknowledgedBy();
      objBusinessAck.setAcknowledgedBy3(objAcknowledgedBy3);
      objAcknowledgedBy3.setSuffix("3");
      objAcknowledgedBy3.setTypeCode("AA");
      
      // One conveying transmission (DistributionEnvelope) must be part of acknowledgedBy collection
      ITKConveyingTransmission objConvTransmission = new ITKConveyingTransmission();
      objAcknowledgedBy3.setConvTransmission(objConvTransmission);
      // The conveying transmission carries the request's tracking id, which is what links this
      // business ack back to the envelope it acknowledges.
      objConvTransmission.setId(new Identifier(strRqTrackingId));

      // One or more optional acknowledgement detail elements can be part of acknowledgedBy collection
      ITKAcknowledgementDetail objAckDetail = new ITKAcknowledgementDetail();
      objAcknowledgedBy3.getAckDetailList().add(objAckDetail);
      objAckDetail.setTypeCode("IF");
      // The acknowledgement detail uses a constant code, display name and code system, the same on
      // every call.
      objAckDetail.setCode(new ConceptDescriptor("LOCAL1234567", "For Information display name", "1.2.3.4.5.6.7.8.9.0", "codesystemname"));
      
      // Acknowledging service instance
      ITKCommunicationFunction objCommFunction1 = new ITKCommunicationFunction();
      objBusinessAck.setCommunicationFunction1(objCommFunction1);
      objCommFunction1.setSuffix("1");
      objCommFunction1.setTypeCode("RCV");
      ITKEntity objEntity1 = new ITKEntity();
      objCommFunction1.setEntity(objEntity1);
      objEntity1.setClassCode("ENT");
      objEntity1.setDeterminerCode("INSTANCE");
      // The receiving side's id comes from "ReceivingAddress" in the caller's code map. The
      // sending side below reads "SendingAddress" from the same map.
      objEntity1.setId(new Identifier("2.16.840.1.113883.2.1.3.2.4.18.22", objCodeMap.getNotNull("ReceivingAddress")));
      
      // Acknowledging originating service 
      ITKCommunicationFunction objCommFunction = new ITKCommunicationFunction();
      // Unlike the receiving function, this one is set without a suffix.
      objBusinessAck.setCommunicationFunction(objCommFunction);
      objCommFunction.setTypeCode("SND");
      ITKEntity objEntity = new ITKEntity();
      objCommFunction.setEntity(objEntity);
      objEntity.setClassCode("ENT");
      objEntity.setDeterminerCode("INSTANCE");
      objEntity.setId(new Identifier("2.16.840.1.113883.2.1.3.2.4.18.22", objCodeMap.getNotNull("SendingAddress")));
      
      // Control Act and Author
      ITKActEvent objControlAct = new ITKActEvent();
      objBusinessAck.setActEvent1(objControlAct);
      objControlAct.setSuffix("1");
      objControlAct.setClassCode("CACT");
      objControlAct.setMoodCode("EVN");
      ITKAuthor objAuthor = new ITKAuthor();
      objControlAct.setAuthor(objAuthor);
      objAuthor.setTypeCode("AUT");
      objAuthor.setContextControlCode("OP");
      // The author device and its organization are filled with constant values by getDemoDevice.
      ITKDevice objDevice = getDemoDevice();
      objAuthor.setAuthorDevice(objDevice);

      Document xmlBusinessAckRsp = objRspEnvelope.toDocument();
      
      // The default here is true, so the business ack is validated unless the code map turns
      // "ValidateSchema" off. Schema or validation errors are printed and the document is still
      // returned.
      if (objCodeMap.getCIValueBool("ValidateSchema", true)) {
          try {
              InputStream[] objInStreamArray = new InputStream[1];
              objInStreamArray[0] = FileUtilities.readFile(ProxyCodeMapper.instance().getPropFile("schema", "schema").getPath(), "schema", "distributionEnvelope-v2-0.xsd");
              new XmlValidator().validate(xmlBusinessAckRsp, objInStreamArray);
          } 
          catch (Exception e) {
              e.printStackTrace();
          }
      }
      
      return xmlBusinessAckRsp;
  }
  
  private void setHeaderInfo(ITKHeader objHeader, boolean isInfra) throws Exception {
      // Header values come from the global "ITKConfigMap", independent of the code map the public
      // builders receive. The three typed items use getCIValue with a null default, so a missing
      // type entry gives an item with a null type.
      CodeMap cmITK = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap");
      objHeader.getAuditIdentityList().add(new ITKTypeItem(cmITK.getNotNull("auditIdentity"            ), cmITK.getCIValue("auditIdentityType"         , null)));
      objHeader.getAddressList      ().add(new ITKTypeItem(cmITK.getNotNull("destinationAddress"        ), cmITK.getCIValue("destinationAddressType"    , null)));
      objHeader.setSenderAddress           (new ITKTypeItem(cmITK.getNotNull("senderAddress"             ), cmITK.getCIValue("senderAddressType"         , null)));
      // The entry is a comma-separated list of key|value pairs. For example, "k1|v1,k2|v2" gives
      // two items, (k1, v1) and (k2, v2).
      String[] objSpecificationList = cmITK.getNotNull("specificationList_" + (isInfra?"Infra":"Business")).split(",");
      ArrayList<ITKItem> objSpecItem = new ArrayList<ITKItem>();
      for(int i = 0; i < objSpecificationList.length; i++) {
          // String.split drops trailing empty strings, so "k|" yields one element and is rejected.
          // An empty entry or "a|b|c" is rejected as well, because the list must be exactly two
          // parts per tuple.
          String[] strSpecTuple = objSpecificationList[i].split("\\|");
          if(strSpecTuple.length != 2)
              throw new Exception("Required specification tuple for ITKSpecifiaction value 'key|value' not available.");
          objSpecItem.add(new ITKItem(strSpecTuple[0], strSpecTuple[1]));
      }
      // The list replaces any specification list already on the header rather than appending to
      // it.
      objHeader.setSpecificationList        (objSpecItem);
  }
  
  /**
   * Returns a new device on each call, with fixed template ids, device id, class and determiner
   * codes, names and represented organization.
   */
  private ITKDevice getDemoDevice() throws Exception {
      ITKDevice objDevice = new ITKDevice();
      objDevice.setAuthorClassCode("ASSIGNED");
      objDevice.setAuthorTemplateId(new Identifier("2.16.840.1.113883.2.1.3.2.4.18.2", "COCD_TP145207GB01#AssignedAuthorDevice"));
      objDevice.setId(new Identifier("2.16.840.1.113883.2.1.3.2.4.18.24", "DEVICEID001"));
      objDevice.setClassCode("DEV");
      objDevice.setDeterminerCode("INSTANCE");
      objDevice.setManufacturerModelName("Example Vendor Ltd");
      objDevice.setSoftwareName("EldaZo");
      objDevice.setTemplateId(new Identifier("2.16.840.1.113883.2.1.3.2.4.18.2", "COCD_TP145207GB01#assignedAuthoringDevice"));
      ITKOrganization objOrganization = new ITKOrganization();
      objDevice.setOrganization(objOrganization);
      objOrganization.setClassCode("ORG");
      objOrganization.setDeterminerCode("INSTANCE");
      objOrganization.setId(new Identifier("2.16.840.1.113883.2.1.3.2.4.19.1", "Y896543"));
      objOrganization.setName("Example Vendor Ltd");
      objOrganization.setTemplateId(new Identifier("2.16.840.1.113883.2.1.3.2.4.18.2", "COCD_TP145207GB01#representedOrganization"));
      return objDevice;
  }
  
  public static void main(String[] args) throws Exception {
  }
}
