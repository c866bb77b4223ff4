/*
 * Delivers a queued forward entry by one of two paths chosen from its service configuration name.
 * With an HTTP service, createBody builds a request body that describes the entry, the stored
 * bytes go in as a SOAP 1.2 attachment, and the request is sent to that service. With FQ_DIRECT,
 * the stored bytes are parsed as a SOAP message, its WS-Addressing To header is pointed at the
 * entry's destination, and the message is sent there. Each path returns only when the reply counts
 * as a success, and throws otherwise.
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
import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;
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
	public final static String name = "ProxySoap";

	/**
	 * The queued value is the dto held by the entry.
	 */
	protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
		return data.getData();

	}

	@Override
	public Object processEntry(DtoOutputListner l, ForwardDto dto, FQTimeLine timeline) throws Exception {
		ArchiveLogMessage log = (ArchiveLogMessage) l;
		String processingService = dto.getServiceCfgName();
		String fqHandler = dto.getStyUid();
		// A null data file fails here, before any path is chosen.
		log.info("ProxyForward - process start, processingService is :" + processingService + ", fqHandler :" + fqHandler + ", dataFile size :" + dto.getDataFile().length + ".bytes");
		if (processingService == null) {
			throw new Exception("ProxyForward.processingService == null");
		} else {
			if (processingService.startsWith("http")) {
				log.info("ProxyForward - process, found http processing service :" + processingService + ", start to build soapRequest");
				processSoapRq(log, dto);
			} else if (processingService.equalsIgnoreCase("FQ_DIRECT")) {
				log.info("ProxyForward - process, found FQ_DIRECT processing service :" + processingService + ", start to unmarshal soapRequest");
				processLocal(log, dto);
			} else {
				throw new Exception("ProxyForward.WrongProcessingService :" + processingService);
			}
		}
		return null;
	}

	/**
	 * Sends the entry to the HTTP service with the original bytes attached. Only a reply whose
	 * processFQEntryRSP element has a status of exactly SUCCESS is accepted. A missing reply, a
	 * missing element or any other status throws, and the exception text includes the reply body.
	 */
	private void processSoapRq(ArchiveLogMessage log, ForwardDto dto) throws Exception {

		String processingService = dto.getServiceCfgName();
		// The timeout must be stored as a String property, or the cast fails.
		String timeout = (String) dto.getProp("timeout");

		SoapParameter soapParams = new SoapParameter(new SoapEndpoint(processingService, "SOAP 1.2 Protocol"), "com:spirit:proxy:FQService:processFQEntryRQ");

		DataHandler dh = new DataHandler(new ProxyByteArrayDataHandler(dto.getDataFile(), "SoapMessageAsAttachment"));

		// When transaction logging is on, the message creator gets a callback bound to this log;
		// otherwise it gets null.
		SOAPMessage soap = new SoapMessageCreator(ArchiveLogMessage.useSTL() ? new QuareTecMsgCreatorCallBack(log.stl(), true, null) : null).createSoapAttachment(soapParams, createBody(dto), new SoapAttachment[] {
				new SoapAttachment(dh, "SoapMessageAsAttachment", UUIDFactory.getInstance().newUUID().toString()) });

		SOAPMessage rsp = new FQSoapSender(processingService, soap, log, timeout).rq("FqOrder:" + processingService);

		if (rsp == null) {
			throw new Exception("ProxyForward received NO response from processingService :" + processingService);
		}

		// Only the first matching element in the reply body is checked.
		NodeList nl = rsp.getSOAPBody().getElementsByTagNameNS("com:spirit:proxy:FQService", "processFQEntryRSP");

		if (nl == null || nl.getLength() == 0) {
			throw new Exception("ProxyForward received NO 'processFQEntryRSP' from processingService :" + processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
		}

		String status = ((Element) nl.item(0)).getAttribute("status");
		if (status == null) {
			throw new Exception("ProxyForward received NO status in 'processFQEntryRSP' from processingService :" + processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
		}

		if (!status.equals("SUCCESS")) {
			throw new Exception("ProxyForward received NO SUCCESS status in 'processFQEntryRSP' from processingService :" + processingService + ", RSP :" + XmlUtil.elemToString(rsp.getSOAPBody()));
		}

		log.info("ProxyForward received SUCCESS status in 'processFQEntryRSP' from processingService :" + processingService);
	}

	/**
	 * Sends the stored SOAP request straight to the dto destination. ProxyRspHandler then judges
	 * the reply, and an error verdict is thrown together with the forward type and destination.
	 */
	private void processLocal(ArchiveLogMessage log, ForwardDto dto) throws Exception {
		String timeout = (String) dto.getProp("timeout");
		String fqHandler = dto.getStyUid();

		SOAPMessage soapRq = new SoapSerializer_12().deserialize(dto.getDataFile());
		// An existing WS-Addressing To header has its text replaced; otherwise a new To marked
		// mustUnderstand is added, so the receiver has to process it.
		NodeList nl = soapRq.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To");
		if (nl != null && nl.getLength() > 0) {
			log.fine("ProxyForward SET NodeValue 'TO' for destination :" + dto.getDestination());
			// an element's node value is always null, so the text content carries the address
			((Element) nl.item(0)).setTextContent(dto.getDestination());
		} else {
			log.fine("ProxyForward ADD NodeValue 'TO' for destination :" + dto.getDestination());
			// The prefix has to be declared before addChildElement can resolve "addressing" on the
			// next line.
			soapRq.getSOAPHeader().addNamespaceDeclaration("addressing", "http://www.w3.org/2005/08/addressing");
			SOAPElement To = soapRq.getSOAPHeader().addChildElement("To", "addressing");
			To.addTextNode(dto.getDestination());
			To.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand", "env"), "1");
		}

		SOAPMessage soapRsp = new FQSoapSender(dto.getDestination(), soapRq, log, timeout).rq("FqOrder:" + dto.getDestination());
		ProxyRspEvaluation rspEval = ProxyRspHandler.evaluateRsp(fqHandler, soapRsp, log);
		if (rspEval.isError()) {
			throw new Exception("failed to forward '" + dto.getForwardType() + "' to '" + dto.getDestination() + "' " + rspEval.toString());
		} else {
			log.info("ProxyForward received SUCCESS status from rspHandler '" + rspEval + "'");
		}
	}

	/**
	 * Builds the processFQEntryRQ root in the FQService namespace and copies the entry's metadata
	 * into its attributes. fqNode is this host's name, and creaTime is the creation date-time
	 * turned into a string by concatenation.
	 */
	private Document createBody(ForwardDto dto) throws Exception {
		DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		Document doc = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("com:spirit:proxy:FQService", "processFQEntryRQ", null);
		Element rootElem = doc.getDocumentElement();
		rootElem.setAttribute("group", dto.getForwardGroup());
		rootElem.setAttribute("status", dto.getOrderStatus());
		rootElem.setAttribute("type", dto.getForwardType());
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

	public String getName() {
		return name;
	}

}
