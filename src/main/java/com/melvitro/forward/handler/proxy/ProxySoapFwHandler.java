/*
 * Forwards the data bytes of a queued ForwardDto in one of two ways, chosen by the dto's service
 * config name. For an http service, the bytes go as an attachment of a processFQEntryRQ SOAP 1.2
 * request. For FQ_DIRECT, the bytes are read as a SOAP message themselves, its WS-Addressing To
 * header is pointed at the destination, and it is sent there. Both routes report failure only by
 * throwing and otherwise return null.
 */
package com.melvitro.forward.handler.proxy;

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

public class ProxySoapFwHandler extends BaseFwHandle<ForwardDto, Object> {

	public static final String name = "ProxySoap";

	@Override
	protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
		return data.getData();
	}

	@Override
	public Object processEntry(DtoOutputListner output, ForwardDto dto, FQTimeLine timeLine) throws Exception {
		// The cast requires the listener to be an ArchiveLogMessage; any other implementation
		// fails here with a ClassCastException.
		ArchiveLogMessage log = (ArchiveLogMessage) output;
		String processingService = dto.getServiceCfgName();
		String fqHandler = dto.getStyUid();
		// Reading the data file's length here means a null data file fails before the service name
		// is checked.
		log.info("ProxyForward - process start, processingService is :" + processingService + ", fqHandler :"
				+ fqHandler + ", dataFile size :" + dto.getDataFile().length + ".bytes");
		if (processingService == null)
			throw new Exception("ProxyForward.processingService == null");
		if (processingService.startsWith("http")) {
			log.info("ProxyForward - process, found http processing service :" + processingService
					+ ", start to build soapRequest");
			processSoapRq(log, dto);
		}else if(processingService.equalsIgnoreCase("FQ_DIRECT")){
			log.info("ProxyForward - process, found FQ_DIRECT processing service :" + processingService
					+ ", start to unmarshal soapRequest");
			processLocal(log, dto);
		}else
			throw new Exception("ProxyForward.WrongProcessingService :" + processingService);
		// Success always yields null; errors surface only as exceptions.
		return null;
	}

	private void processSoapRq(ArchiveLogMessage log, ForwardDto dto) throws Exception {
		String processingService = dto.getServiceCfgName();
		// The timeout stays the raw String property and is handed to FQSoapSender as it is.
		String timeout = (String) dto.getProp("timeout");
		SoapParameter soapParams = new SoapParameter(new SoapEndpoint(processingService, "SOAP 1.2 Protocol"),
				"com:spirit:proxy:FQService:processFQEntryRQ");
		// The stored bytes travel untouched as one attachment, and each call gives it a fresh
		// UUID.
		DataHandler dh = new DataHandler(new ProxyByteArrayDataHandler(dto.getDataFile(), "SoapMessageAsAttachment"));
		SOAPMessage soap = new SoapMessageCreator().createSoapAttachment(soapParams, createBody(dto),
				new SoapAttachment[] { new SoapAttachment(dh, "SoapMessageAsAttachment",
						UUIDFactory.getInstance().newUUID().toString()) });
		SOAPMessage rsp = new FQSoapSender(processingService, soap, log, timeout).rq("FqOrder:" + processingService);
		if (rsp == null)
			throw new Exception("ProxyForward received NO response from processingService :" + processingService);
		// Only an element with the same namespace as the request's root, local name
		// processFQEntryRSP, counts as an answer; anything else in the body fails the forward.
		NodeList nodes = rsp.getSOAPBody().getElementsByTagNameNS("com:spirit:proxy:FQService", "processFQEntryRSP");
		if (nodes == null || nodes.getLength() == 0)
			throw new Exception("ProxyForward received NO 'processFQEntryRSP' from processingService :"
					+ processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
		// Only the first matching element is checked. A DOM element returns an empty string for an
		// absent attribute, and that fails the exact SUCCESS comparison below.
		String status = ((Element) nodes.item(0)).getAttribute("status");
		if (status == null)
			throw new Exception("ProxyForward received NO status in 'processFQEntryRSP' from processingService :"
					+ processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
		if (status.equals("SUCCESS"))
			log.info("ProxyForward received SUCCESS status in 'processFQEntryRSP' from processingService :"
					+ processingService);
		else
			throw new Exception("ProxyForward received NO SUCCESS status in 'processFQEntryRSP' from processingService :"
					+ processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
	}

	private void processLocal(ArchiveLogMessage log, ForwardDto dto) throws Exception {
		String timeout = (String) dto.getProp("timeout");
		String fqHandler = dto.getStyUid();
		// This route needs the stored bytes to be a complete SOAP 1.2 envelope.
		SOAPMessage soapRq = (new SoapSerializer_12()).deserialize(dto.getDataFile());
		NodeList nodes = soapRq.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To");
		// If a To header exists, only the first one is rewritten. Otherwise a new one is added,
		// marked mustUnderstand="1" in the SOAP 1.2 envelope namespace.
		if(nodes != null && nodes.getLength() > 0) {
			log.fine("ProxyForward SET NodeValue 'TO' for destination :" + dto.getDestination());
			((Element) nodes.item(0)).setTextContent(dto.getDestination());
		}else{
			log.fine("ProxyForward ADD NodeValue 'TO' for destination :" + dto.getDestination());
			// The prefix must be declared first, because addChildElement resolves "addressing" by
			// prefix.
			soapRq.getSOAPHeader().addNamespaceDeclaration("addressing", "http://www.w3.org/2005/08/addressing");
		    SOAPElement To = soapRq.getSOAPHeader().addChildElement("To","addressing");
		    To.addTextNode(dto.getDestination());
		    To.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand", "env"), "1");
		}
		// Unlike the http route, this sends to the dto's destination, not to the processing
		// service.
		SOAPMessage soapRsp = new FQSoapSender(dto.getDestination(), soapRq, log, timeout).rq("FqOrder:" + dto.getDestination());
		// ProxyRspHandler judges the response. The error message carries the forward type and the
		// rqAction property to identify the failed order.
		ProxyRspEvaluation rspEval = ProxyRspHandler.evaluateRsp(fqHandler, soapRsp, log);
		if (rspEval.isError())
			throw new Exception("failed to forward '" + dto.getForwardType() + "/" + dto.getProp("rqAction") + "' to '"
					+ dto.getDestination() + "' " + rspEval.toString());
		log.info("ProxyForward received SUCCESS status from rspHandler '" + rspEval + "'");
	}

	/**
	 * Builds a standalone DOM document whose root, processFQEntryRQ in the proxy namespace,
	 * carries the dto's routing fields as attributes. fqNode is this host's name, and creaTime is
	 * the creation date-time turned into text by string concatenation.
	 */
	private Document createBody(ForwardDto dto) throws Exception {
		DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		Document doc = document_factory.newDocumentBuilder().getDOMImplementation()
				.createDocument("com:spirit:proxy:FQService", "processFQEntryRQ", null);
		Element rootElem = doc.getDocumentElement();
		rootElem.setAttribute("group", dto.getForwardGroup());
		rootElem.setAttribute("status", dto.getOrderStatus());
		rootElem.setAttribute("type", dto.getPropStr("rqAction"));
		rootElem.setAttribute("creationNode", dto.getCreationNode());
		rootElem.setAttribute("fqNode", DcmDeviceCfg.getHostname());
		rootElem.setAttribute("creaTime", dto.getCreationDateTime() + "");
		rootElem.setAttribute("processingService", dto.getServiceCfgName());
		rootElem.setAttribute("destination", dto.getDestination());
		rootElem.setAttribute("called", dto.getCalled());
		rootElem.setAttribute("calling", dto.getCalling());
		rootElem.setAttribute("fqHandler", dto.getStyUid());
		return doc;
	}

	/**
	 * Returns the constant "ProxySoap".
	 */
	@Override
	public String getName() {
		return name;
	}
}
