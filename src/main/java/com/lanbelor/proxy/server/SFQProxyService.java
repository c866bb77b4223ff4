/*
 * Handles FQ requests sent over SOAP, where the real payload travels as a single attachment
 * holding a serialized SOAP message. createTransaction checks the request root's type attribute,
 * deserializes that one attachment and wraps the result in a ProxyTransaction. soap12Request reads
 * fqHandler and destination from the root element and passes the request to the inherited
 * handleMessage. It then has ProxyRspHandler judge the forwarded response and answers with a
 * SUCCESS or FAILED body built by createRsp. Exceptions in that path go to handleError, and the
 * handleSpecificError override builds a FAILED body through the same createRsp.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyAction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.translog.soap.QuareTec;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SFQProxyService extends SProxyBaseSoapServer {

	public static final String serviceName = "FQProxyService";

	/**
	 * Registers the SOAP 1.1 and 1.2 ports on the same context path and maps the single request
	 * action to its response action.
	 */
	public SFQProxyService() {
		super(serviceName, "FQ.wsdl", "com:spirit:proxy");
		mapPortContextPath.put("InitiatingGateway_Port_Soap11", "/EldaZo/FQService");
		mapPortContextPath.put("InitiatingGateway_Port_Soap12", "/EldaZo/FQService");
		mapRequestResponseActions.put("com:spirit:proxy:FQService:processFQEntryRQ",
				"com:spirit:proxy:FQService:processFQEntryRSP");
	}

	@Override
	protected ProxyTransaction createTransaction(String requestAction, String readableAction,
			final HttpServletRequest httpRequest, SOAPMessage requestMessage, ArchiveLogMessage log) throws Exception {

		TransactionTimer timer = log.addOrCreateTransactionTimer("createTransaction");
		SoapSerializer_12 serializer_12 = null;
		ProxyAction proxFQAction = ProxyUtil.getAction(requestAction);
		Element elemRoot = ProxyUtil.getRootElemFromSoapRq(requestMessage, proxFQAction, true);

		// DOM getAttribute gives an empty string for an absent attribute, so the length test is
		// what rejects a request without type.
		final String fqType = elemRoot.getAttribute("type");
		log.addInfo("SFQProxyService fqType is '" + fqType + "'");

		if (fqType == null || fqType.length() == 0) {
			throw new Exception("missing type value in request");
		}

		if (log.shouldLogFine()) {
			log.fine("SFQProxyService received :" + ProxyUtil.elemToString(elemRoot));
		}

		log.info("SFQProxyService unmarshal attachement to SoapMessage ");
		final SOAPMessage soap;
		// Exactly one attachment is accepted: zero or two and more each throw before any
		// deserialization.
		final int attachCnt = requestMessage.countAttachments();
		if (attachCnt == 0) {
			throw new Exception("SFQProxyService missing attachment");
		}
		if (attachCnt > 1) {
			throw new Exception("SFQProxyService only one attachment supported");
		}
		TransactionTimer tm = timer.addChild("SoapSerializer_12.deserialize");
		// The single attachment's data stream is itself a serialized SOAP message, which becomes
		// the transaction's payload instead of the outer envelope.
		final AttachmentPart attach = (AttachmentPart) requestMessage.getAttachments().next();
		serializer_12 = new SoapSerializer_12();
		soap = serializer_12.deserialize(attach.getDataHandler().getInputStream());
		tm.stopTimer();

		// The transaction pairs the inner message and fqType with the outer request's message ID.
		final ProxyTransaction transaction = new ProxyTransaction(log, serviceName, readableAction, soap, httpRequest,
				fqType, getRequestMessageID(requestMessage));

		log.setSubject(transaction.toShortString());
		timer.stopTimer();
		return transaction;
	}

	protected SOAPMessage soap12Request(SOAPMessage requestMessage, final HttpServletRequest httpRequest,
			final String requestAction) throws IOException {

		// For example, "com:spirit:proxy:FQService:processFQEntryRQ" becomes "processFQEntryRQ",
		// which also names the log.
		final String readableAction = getReadableRqAction(requestAction, requestMessage);
		final ArchiveLogMessage log = createLog(readableAction);
		// When STL logging is on, the incoming HTTP request is recorded before any parsing that
		// could fail.
		if (ArchiveLogMessage.useSTL()) {
			((QuareTec) log.stl()).addHttpRequest(httpRequest, null);
		}

		try {
			ProxyAction proxFQAction = ProxyUtil.getAction(requestAction);
			Element elemRoot = ProxyUtil.getRootElemFromSoapRq(requestMessage, proxFQAction, true);

			// Absent attributes come back as empty strings, so they are logged and passed on
			// rather than rejected here.
			String fqHandler = elemRoot.getAttribute("fqHandler");
			String destination = elemRoot.getAttribute("destination");
			log.addInfo("fqHandler :" + fqHandler + ", destination :" + destination);

			// The inherited handleMessage forwards the request to destination and the SOAP message
			// of its result is the response to evaluate.
			SOAPMessage rsp = handleMessage(requestMessage, httpRequest, readableAction, requestAction, destination,
					log).getSoap();

			// fqHandler selects how the response is judged; on error the evaluation's text becomes
			// the exception message in the FAILED body.
			ProxyRspEvaluation eval = ProxyRspHandler.evaluateRsp(fqHandler, rsp, log);
			log.addInfo(
					"fqHandler :" + fqHandler + ", destination :" + destination + " - ProxyRspEvaluation :" + eval);

			if (eval.isError()) {
				return createRsp(new Exception(eval.toString() + ""), httpRequest.getRemoteAddr(),
						ProxyUtil.getAction(requestAction), getRequestMessageID(rsp), httpRequest.getRequestURL().toString(),
						true, log);
			}

			// The reply carries the message ID read from the forwarded response, not from the
			// incoming request.
			return createRsp(null, httpRequest.getRemoteAddr(), ProxyUtil.getAction(requestAction), getRequestMessageID(rsp),
					httpRequest.getRequestURL().toString(), false, log);
		} catch (Exception e) {
			return handleError(log, requestAction, e, requestMessage, httpRequest.getRequestURL().toString(),
					httpRequest.getRemoteAddr(), null);
		}
	}

	@Override
	protected SOAPMessage handleSpecificError(final ArchiveLogMessage log, final String requestAction, final Exception e,
			final SOAPMessage requestMessage, final String requestUrl, final String requestAddr, ProxyTransaction trans)
					throws Exception {
		return createRsp(e, requestAddr, ProxyUtil.getAction(requestAction), getRequestMessageID(requestMessage),
				requestUrl, true, log);
	}

	/**
	 * Builds a SOAP 1.2 reply addressed to the caller's remote address with the response action of
	 * actInfo and the given message ID; error picks the body, and e must be non-null when error is
	 * true.
	 */
	private SOAPMessage createRsp(final Exception e, String remAddress, ProxyAction actInfo, String msgId, String rqUrl,
			boolean error, ArchiveLogMessage log) {

		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(remAddress, "SOAP 1.2 Protocol"),
				actInfo.getRspAction(), null, msgId, null, null);

		try {
			SoapMessageCreator soapCreator = new SoapMessageCreator();
			SOAPMessage soapMsg = soapCreator.createSoap(soap_parameter,
					error ? createErrorBody(e, actInfo.getRootElemRsp(), rqUrl)
							: createSuccessBody(e, actInfo.getRootElemRsp(), rqUrl));

			// Failed replies are printed in full into the error log so the returned fault content
			// is kept.
			if (error) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				SoapMessagePrinter.getInstance().printMessage(soapMsg, "ErrorRsp", out);
				log.addError(new String(out.toByteArray()));
			}

			return soapMsg;
		} catch (Exception ee) {
			log.addError("Error createRsp :" + ee.getMessage(), ee);
		}
		// Reached only when building or printing the reply threw, so callers can receive null.
		return null;
	}

	/**
	 * Builds a lone root element in the FQService namespace, named by the action's response root,
	 * carrying status FAILED, "class:message", the stack trace, the proxy host and the request
	 * URL.
	 */
	private Document createErrorBody(final Exception e, String rootElemStr, String rqUrl) throws Exception {
		final DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder document_builder = document_factory.newDocumentBuilder();
		final DOMImplementation implementation = document_builder.getDOMImplementation();
		Document doc = implementation.createDocument("com:spirit:proxy:FQService", rootElemStr, null);
		Element rootElem = doc.getDocumentElement();
		rootElem.setAttribute("status", "FAILED");
		rootElem.setAttribute("message", e.getClass().getName() + ":" + e.getMessage());
		rootElem.setAttribute("stacktrace", ProxyUtil.stacktraceToString(e));
		rootElem.setAttribute("processingHost", ProxyDevice.instanceNullAble().getProxyHost());
		rootElem.setAttribute("processingService", rqUrl);
		return doc;
	}

	/**
	 * Same root as the error body but with status SUCCESS and only the host and request URL; e is
	 * not read.
	 */
	private Document createSuccessBody(final Exception e, String rootElemStr, String rqUrl) throws Exception {
		final DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder document_builder = document_factory.newDocumentBuilder();
		final DOMImplementation implementation = document_builder.getDOMImplementation();
		Document doc = implementation.createDocument("com:spirit:proxy:FQService", rootElemStr, null);
		Element rootElem = doc.getDocumentElement();
		rootElem.setAttribute("status", "SUCCESS");
		rootElem.setAttribute("processingHost", ProxyDevice.instanceNullAble().getProxyHost());
		rootElem.setAttribute("processingService", rqUrl);
		return doc;
	}

	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {
		// replaceAll treats the prefix as a regular expression; its colons and letters match
		// literally, so only that prefix text is removed.
		return fullRequestAction.replaceAll("com:spirit:proxy:FQService:", "");
	}
}
