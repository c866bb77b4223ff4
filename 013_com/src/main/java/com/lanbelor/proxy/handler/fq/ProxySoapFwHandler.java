/*
 * Forwards a queued ForwardDto over SOAP 1.2 in one of two ways, chosen by its service config
 * name. processEntry checks that name and dispatches on it. A name starting with "http" makes
 * processSoapRq wrap the stored data file as an attachment to a processFQEntryRQ body built by
 * createBody, then post it to that URL. "FQ_DIRECT" makes processLocal parse the data file as a
 * SOAP message, set or add its WS-Addressing To header to the destination, and send it there. Both
 * paths report failure only by throwing, so a normal return means the forward succeeded.
 */
package com.lanbelor.proxy.handler.fq;

import com.lanbelor.adapter.forward.proxy.ProxyByteArrayDataHandler;
import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.XmlUtil;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.send.FQSoapSender;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
	This class handles data for fq by processing a 
	ForwardDto.
*/
public class ProxySoapFwHandler extends BaseFwHandle<ForwardDto, Object>{

	/**
	 * Handler name returned by getName.
	 */
	public static final String name = "ProxySoap";
	
	
	/**
	 * The queue entry is the DTO itself, taken out of the entry.
	 */
	protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception{
		return data.getData();
	}	

	public Object processEntry(DtoOutputListner l, ForwardDto dto, FQTimeLine timeline) throws Exception {
	
		// The cast needs the listener to be an ArchiveLogMessage; any other type throws
		// ClassCastException.
		ArchiveLogMessage log = (ArchiveLogMessage) l;
		
		String processingService = dto.getServiceCfgName();
		String fqHandler = dto.getStyUid();
		
		// The data file is dereferenced here for its length, so a null data file fails before
		// dispatch.
		log.info("ProxyForward - process start, processingService is :"+processingService + ", fqHandler :"+fqHandler + ", dataFile size :"+dto.getDataFile().length+".bytes");
		
		if ( processingService == null ) {
			throw new Exception("ProxyForward.processingService == null");
		}
		
		if ( processingService.startsWith("http") ) {
			log.info("ProxyForward - process, found http processing service :"+processingService+", start to build soapRequest");
			processSoapRq(log, dto);
		} else if ( processingService.equalsIgnoreCase("FQ_DIRECT") ) {
			log.info("ProxyForward - process, found FQ_DIRECT processing service :"+processingService+", start to unmarshal soapRequest");
			processLocal(log, dto);
		} else {
			throw new Exception("ProxyForward.WrongProcessingService :"+processingService);
		}
		
		//always return null
		return null;
	}
	
	private void processSoapRq(ArchiveLogMessage log, ForwardDto dto) throws Exception {
		
		String processingService = dto.getServiceCfgName();
		// The timeout is handed to FQSoapSender as an unparsed string and is null when the
		// property is absent.
		String timeout = (String) dto.getProp("timeout");
		
		SoapParameter soapParams = new SoapParameter(new SoapEndpoint(processingService, "SOAP 1.2 Protocol"), "com:spirit:proxy:FQService:processFQEntryRQ");
		DataHandler dh = new DataHandler ( new ProxyByteArrayDataHandler(dto.getDataFile(), "SoapMessageAsAttachment"));		
		// The attachment content id is a fresh UUID on each call, so repeated forwards of one
		// entry carry different ids.
		SOAPMessage soap = (new SoapMessageCreator()).createSoapAttachment(soapParams, createBody(dto), new SoapAttachment[] {new SoapAttachment(dh, "SoapMessageAsAttachment", UUIDFactory.getInstance().newUUID().toString() ) } );
		SOAPMessage rsp = (new FQSoapSender(processingService, soap, log, timeout)).rq("FqOrder:"+processingService );

		if ( rsp == null ) {
			throw new Exception("ProxyForward received NO response from processingService :"+processingService );
		}
		
		// Only the first processFQEntryRSP element in this namespace is read; any others are
		// ignored.
		NodeList nl = rsp.getSOAPBody().getElementsByTagNameNS("com:spirit:proxy:FQService", "processFQEntryRSP" );		
		if ( nl == null || nl.getLength() == 0 ) {
			throw new Exception("ProxyForward received NO 'processFQEntryRSP' from processingService :"+processingService + ", RSP :"+ XmlUtil.elemToString( rsp.getSOAPBody()) );			
		}
		
		String status = ((Element)nl.item(0)).getAttribute("status");
		// A missing attribute yields an empty string from DOM getAttribute, which the SUCCESS
		// check below then rejects.
		if ( status == null ) {
			throw new Exception("ProxyForward received NO status in 'processFQEntryRSP' from processingService :"+processingService + ", RSP :"+ XmlUtil.elemToString( rsp.getSOAPBody() ) );
		}
			
		// The comparison is exact and case-sensitive, so "success" is treated as a failure.
		if ( !status.equals("SUCCESS") ) {
			throw new Exception("ProxyForward received NO SUCCESS status in 'processFQEntryRSP' from processingService :"+processingService+", RSP :"+ XmlUtil.elemToString(rsp.getSOAPBody())  );
		}
		
		log.info("ProxyForward received SUCCESS status in 'processFQEntryRSP' from processingService :"+processingService);				
	}
	
	private void processLocal(ArchiveLogMessage log, ForwardDto dto) throws Exception {

		String timeout = (String) dto.getProp("timeout");
		String fqHandler = dto.getStyUid();
		
		// The data file must hold a complete serialized SOAP 1.2 message; this path forwards that
		// message itself instead of wrapping it.
		SOAPMessage soapRq =   (new SoapSerializer_12()).deserialize(dto.getDataFile());

		// Only the first To header is rewritten; for example, a header already addressed elsewhere
		// gets its text replaced with dto.getDestination().
		NodeList nl = soapRq.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To" );		
		if ( nl != null && nl.getLength() > 0 ) { 
			log.fine("ProxyForward SET NodeValue 'TO' for destination :"+dto.getDestination());
			((Element)nl.item(0)).setTextContent( dto.getDestination() ); 
		} else {
			log.fine("ProxyForward ADD NodeValue 'TO' for destination :"+dto.getDestination());
			// With no To header present, the addressing namespace is declared on the header under
			// the prefix "addressing" and a new To element is added, marked mustUnderstand="1" in
			// the SOAP 1.2 envelope namespace.
			soapRq.getSOAPHeader().addNamespaceDeclaration( "addressing", "http://www.w3.org/2005/08/addressing");
			SOAPElement To = soapRq.getSOAPHeader().addChildElement( "To", "addressing");		
			To.addTextNode(dto.getDestination() );
			To.addAttribute( new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand", "env"), "1");
		}


		// Unlike processSoapRq, the target here is the destination, not the processing service.
		SOAPMessage soapRsp = (new FQSoapSender(dto.getDestination(), soapRq, log, timeout) ).rq("FqOrder:"+dto.getDestination() );
		
		// The styUid is passed as the handler name that ProxyRspHandler uses when evaluating the
		// response.
		ProxyRspEvaluation rspEval = ProxyRspHandler.evaluateRsp( fqHandler, soapRsp, log);
		
		if ( rspEval.isError() ) {
			throw new Exception("failed to forward '"+dto.getForwardType()+"' to '"+dto.getDestination()+"' " +rspEval.toString() );			
		}
		
			
		log.info("ProxyForward received SUCCESS status from rspHandler '"+rspEval+"'");				
	}
		
	private Document createBody(ForwardDto dto) throws Exception {
		
		DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();		
		// The root element processFQEntryRQ uses the same namespace in which processSoapRq later
		// looks for processFQEntryRSP.
		Document doc = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("com:spirit:proxy:FQService", "processFQEntryRQ", null);
		
		Element rootElem = doc.getDocumentElement();		
		rootElem.setAttribute("group", dto.getForwardGroup() );
		rootElem.setAttribute("status", dto.getOrderStatus() );
		rootElem.setAttribute("type", dto.getForwardType() );
		rootElem.setAttribute("creationNode", dto.getCreationNode());
		// fqNode records the local host name from DcmDeviceCfg, not a value from the DTO.
		rootElem.setAttribute("fqNode", DcmDeviceCfg.getHostname() );
		// creaTime is produced by string concatenation, so a null creation time becomes the text
		// "null".
		rootElem.setAttribute("creaTime", dto.getCreationDateTime()+"" );
		rootElem.setAttribute("processingService", dto.getServiceCfgName()  );
		rootElem.setAttribute("destination", dto.getDestination()  );
		rootElem.setAttribute("called", dto.getCalled() );
		rootElem.setAttribute("calling", dto.getCalling() );
		rootElem.setAttribute("fqHandler", dto.getStyUid() );
		
		return doc;		
	}
	
	
	public String getName() {
		return name;
	}

}
