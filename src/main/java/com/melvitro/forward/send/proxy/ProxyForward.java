/*
 * Forwards one queued order held in a ForwardDto, choosing the route from the order's service
 * configuration name. process() checks that name and dispatches. A name starting with "http" sends
 * a new processFQEntryRQ SOAP 1.2 request to that service: the order's data file is its attachment
 * and createBody supplies its metadata. FQ_DIRECT instead parses the data file itself as a SOAP
 * message, points its WS-Addressing To header at the order's destination and sends it there. Both
 * routes send through FQSoapSender with the order's "timeout" property and report failure by
 * throwing, so a normal return means the peer reported success.
 */
package com.melvitro.forward.send.proxy;

import com.lanbelor.adapter.forward.proxy.ProxyByteArrayDataHandler;
import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.XmlUtil;
import com.melvitro.forward.send.FQSoapSender;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public
class ProxyForward
{
  /**
   * Order to forward and the log sink. Both are set once by the constructor and read by every
   * later step.
   */
  private ForwardDto dto = null;
  private ArchiveLogMessage log = null;

  public 
  ProxyForward(ForwardDto dto, ArchiveLogMessage log)
  {
    this.dto = dto;
    this.log = log;
  }
    
  public void
  process()
    throws Exception
  {
    String processingService=dto.getServiceCfgName(), fqHandler=dto.getStyUid();
    
    // The data file's length is read here, before any check, so the order must carry a non-null
    // data file even on the error paths.
    log.info("ProxyForward - process start, processingService is :" + processingService + ", fqHandler :" + fqHandler + ", dataFile size :" + dto.getDataFile().length + ".bytes");
    
    // The name is checked before the prefix test, so a missing name fails with its own message
    // instead of a NullPointerException.
    if (null == processingService)      
      throw new Exception("ProxyForward.processingService == null");
    
    if (processingService.startsWith("http")) // means we're sending a SOAP-RQ
    {
      log.info("ProxyForward - process, found http processing service :" + processingService + ", start to build soapRequest");
      processSoapRq();
    }
    else if ( processingService.equalsIgnoreCase("FQ_DIRECT"))
    {
      // Unlike the prefix test, FQ_DIRECT is matched ignoring case, so "fq_direct" also selects
      // this route.
      log.info("ProxyForward - process, found FQ_DIRECT processing service :" + processingService + ", start to unmarshal soapRequest");	
      processLocal();
    }
    else // error
      throw new Exception("ProxyForward.WrongProcessingService :" + processingService);

  }

  /**
   * On the remote route the SOAP body carries only the order's metadata, and the payload travels
   * as a MIME attachment. The reply must contain a processFQEntryRSP element whose status
   * attribute reads SUCCESS; otherwise this throws, with the reply body serialized into the
   * message.
   */
  private void
  processSoapRq()
    throws Exception
  {
    // The timeout property is cast to String and passed on unparsed; a property of another type
    // makes this cast throw ClassCastException.
    String processingService=dto.getServiceCfgName(), timeout=(String)dto.getProp("timeout");

    // The endpoint is the processing service URL itself, paired with the processFQEntryRQ action.
    SoapParameter soapParams = new SoapParameter(new SoapEndpoint(processingService, "SOAP 1.2 Protocol"), "com:spirit:proxy:FQService:processFQEntryRQ");      
    
    DataHandler dh = new DataHandler(new ProxyByteArrayDataHandler(dto.getDataFile(), "SoapMessageAsAttachment"));
    // Each call gives the attachment a fresh UUID as its id, so resending the same order produces
    // a different attachment id.
    SOAPMessage soap = new SoapMessageCreator().createSoapAttachment(soapParams, createBody(), new SoapAttachment[] {new SoapAttachment( dh, "SoapMessageAsAttachment", UUIDFactory.getInstance().newUUID().toString() )});
    SOAPMessage rsp = (new FQSoapSender(processingService, soap, log,timeout)).rq("FqOrder:"+processingService);
    
    if (null == rsp)
      throw new Exception("ProxyForward received NO response from processingService :" + processingService);
    
    // evaluate answer
    NodeList nl = rsp.getSOAPBody().getElementsByTagNameNS("com:spirit:proxy:FQService", "processFQEntryRSP");
    // Only the first matching element is examined; any further ones are ignored.
    if (null == nl || 0 == nl.getLength())
      throw new Exception("ProxyForward received NO 'processFQEntryRSP' from processingService :" + processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
        
    String status = ((Element)nl.item(0)).getAttribute("status");
    if (null == status)
      throw new Exception("ProxyForward received NO status in 'processFQEntryRSP' from processingService :" + processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
    
    // The comparison is case sensitive, so "success" or an empty attribute counts as failure.
    if (!status.equals("SUCCESS"))
      throw new Exception("ProxyForward received NO SUCCESS status in 'processFQEntryRSP' from processingService :" + processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
    
    log.info("ProxyForward received SUCCESS status in 'processFQEntryRSP' from processingService :" + processingService);
  }
  
  /**
   * On the direct route the data file must already hold a serialized SOAP 1.2 message. Only its To
   * header is changed before it is sent, and the reply is judged by ProxyRspHandler for the
   * order's fqHandler value rather than by the status check used on the remote route.
   */
  private void
  processLocal()
    throws Exception
  {
    String timeout=(String)dto.getProp("timeout"), fqHandler=dto.getStyUid();
    SOAPMessage soapRq=null, soapRsp=null;
    
    soapRq = (new SoapSerializer_12()).deserialize(dto.getDataFile());
    
    // set or add WS-Addressing TO-HEADER		
    NodeList nl = soapRq.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To");
    // If a To header exists, only the first one gets the destination as its text; its prefix and
    // attributes are kept.
    if ( null != nl && nl.getLength() > 0)	
    {
      log.fine("ProxyForward SET NodeValue 'TO' for destination :" +dto.getDestination());      
      ((Element)nl.item(0)).setTextContent(dto.getDestination());	      
    }
    else
    {
      log.fine("ProxyForward ADD NodeValue 'TO' for destination :" +dto.getDestination());      
      // The prefix has to be declared before addChildElement can resolve "addressing" to the
      // WS-Addressing namespace.
      soapRq.getSOAPHeader().addNamespaceDeclaration("addressing", "http://www.w3.org/2005/08/addressing");
      SOAPElement To =  soapRq.getSOAPHeader().addChildElement("To",  "addressing");				
      To.addTextNode(dto.getDestination());		  
      // The new header is marked env:mustUnderstand="1" in the SOAP 1.2 envelope namespace, so the
      // receiver has to process it.
      To.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand", "env"), "1");
    }
    
    // Unlike the remote route, this request goes to the order's destination, not to the processing
    // service.
    soapRsp = (new FQSoapSender(dto.getDestination(), soapRq, log, timeout)).rq("FqOrder:"+dto.getDestination()); // url-stub, soapRq, log, timeout
		ProxyRspEvaluation rspEval = ProxyRspHandler.evaluateRsp(fqHandler, soapRsp, log);
		// An error evaluation aborts the forward, and the exception message carries the forward
		// type, the destination and the evaluation text.
		if (rspEval.isError())
			throw new Exception("failed to forward '" + dto.getForwardType() + "' to '" + dto.getDestination() + "' " + rspEval.toString());
		
		log.info("ProxyForward received SUCCESS status from rspHandler '" + rspEval + "'");
  }
  
  /**
   * Builds a standalone document whose root is processFQEntryRQ in the com:spirit:proxy:FQService
   * namespace. The order metadata is set as unqualified attributes on that root, and fqNode takes
   * this host's name from the device configuration.
   */
  private Document
  createBody()	
    throws Exception
  {	
    DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();	
    Document doc = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("com:spirit:proxy:FQService", "processFQEntryRQ", null);
    Element rootElem = doc.getDocumentElement();
    
    rootElem.setAttribute("group", dto.getForwardGroup());
    rootElem.setAttribute("status", dto.getOrderStatus());
    rootElem.setAttribute("type", dto.getForwardType());
    
    rootElem.setAttribute("creationNode", dto.getCreationNode());
    rootElem.setAttribute("fqNode", DcmDeviceCfg.getHostname());
    // String concatenation turns whatever the creation value is into its text form.
    rootElem.setAttribute("creaTime", dto.getCreationDateTime()+"");
    
    rootElem.setAttribute("processingService", dto.getServiceCfgName());
    rootElem.setAttribute("destination", dto.getDestination());
    rootElem.setAttribute("called", dto.getCalled());
    rootElem.setAttribute("calling", dto.getCalling());
    
    // This is the order's StyUid, the same value processLocal hands to ProxyRspHandler.
    rootElem.setAttribute("fqHandler", dto.getStyUid());
    
    return doc;       
  } 
}
