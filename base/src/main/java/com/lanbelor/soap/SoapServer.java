/*
 * Subclasses supply the WSDL location, port paths and action table and override the soap11/12
 * handlers, while the servlet methods here do the dispatch. doPost reads the request into a SAAJ
 * message with readMessage, finds the action with getSoapAction and checks it against the action
 * table. It then either commits a 202 before calling the asynchronous handler, or writes the
 * synchronous answer through writeMessage. While the response is not committed, errors become SOAP
 * faults built by writeFault with SoapMessageCreator. GET and non-SOAP POST go through runHttp to
 * executeHttp, which relies on isWsdlRequest, openWsdl and sendWsdl.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet base of the SOAP services.
 * <p>
 * POST with a SOAP content type (text/xml, application/soap+xml, multipart/related for SwA and
 * MTOM/XOP) is read with SAAJ. The action is taken from the SOAPAction header (SOAP 1.1) or the
 * action parameter of the content type (SOAP 1.2), else from the WS-Addressing Action header. A
 * request without action goes to the listener's noSOAPActionFound, one whose action is not a key
 * of getRequestResponseActionMap() to its soapActionNotSupported; without listener both get a
 * SOAP fault. A request with a WS-Addressing ReplyTo other than anonymous (see isAsynchrone) is
 * answered with HTTP 202 and then handed to soap11/12RequestAsynchrone; every other request to
 * soap11Request or soap12Request, with the HttpServletResponse as well when the subclass was made
 * with useExtSoapMethod, and the SOAP message returned is the answer (a fault gets HTTP 500, or
 * 400 for a SOAP 1.2 Sender fault).
 * <p>
 * Plain HTTP (GET, or POST without SOAP content type) goes to executeHttp, which serves the WSDL
 * getWsdlPath()+getWsdlName() for "?wsdl" (and for a GET without parameters), with the addresses
 * of the ports in getPortContextPathMap() set to this server, and hands every other request to
 * httpRequest. Requests with one of getWsdlHttpRequestExcludeParameter() never get the WSDL.
 */
public abstract class SoapServer extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SoapServer.class);

	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	/**
	 * Finds an action parameter that follows the start, ';', whitespace or a quote, with its value
	 * bare, quoted or escape-quoted; for application/soap+xml; charset=utf-8; action="urn:a",
	 * group 1 is urn:a.
	 */
	private static final Pattern ACTION_PARAM = Pattern.compile("(?i)(?:^|[;\\s\"])action\\s*=\\s*\\\\?\"?([^\";\\\\\\s]+)");

	/**
	 * Fixed per instance; doPost uses it to choose between the two forms of soap11Request and
	 * soap12Request.
	 */
	private final boolean useExtSoapMethod;
	private final SoapServerListener listener;

	public SoapServer()
	{
		this(false, null);
	}

	/**
	 * @param useExtSoapMethod call the soap11Request/soap12Request forms that get the
	 *            HttpServletResponse too
	 * @param listener answers requests without or with an unsupported action, may be null
	 */
	public SoapServer(boolean useExtSoapMethod, SoapServerListener listener)
	{
		this.useExtSoapMethod = useExtSoapMethod;
		this.listener = listener;
	}

	// ---- what a service declares ----

	/** @return port name of the WSDL to context path of this service, e.g. "/EldaZo/registry" */
	protected abstract HashMap<String, String> getPortContextPathMap();

	/** @return supported request action to the action of its answer */
	protected abstract HashMap<String, String> getRequestResponseActionMap();

	/** @return the target namespace of the service's WSDL */
	protected abstract String getTargetNamespace();

	/** @return request parameters that mark a GET as plain HTTP request, never a WSDL request */
	protected abstract String[] getWsdlHttpRequestExcludeParameter();

	/** @return file name of the WSDL, e.g. "registry.wsdl" */
	protected abstract String getWsdlName();

	/** @return folder of the WSDL (web application resource or class path), e.g. "wsdl/" */
	protected abstract String getWsdlPath();

	// ---- what a service implements ----

	protected SOAPMessage soap11Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException
	{
		// A service that does not override this ends in doPost's catch, so the client gets a
		// Receiver/Server fault with this message and HTTP 500.
		throw new IOException(getClass().getSimpleName() + " does not support SOAP 1.1");
	}

	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException
	{
		throw new IOException(getClass().getSimpleName() + " does not support SOAP 1.2");
	}

	/**
	 * Called instead of soap11Request(SOAPMessage, HttpServletRequest, String) when the service
	 * was made with useExtSoapMethod.
	 * 
	 * @return the answer, or null if the method wrote the HTTP answer itself
	 */
	protected SOAPMessage soap11Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, HttpServletResponse httpResponse, String requestAction) throws IOException
	{
		// By delegating, this lets a subclass that overrides only the three-argument form work
		// with useExtSoapMethod too.
		return soap11Request(requestMessage, httpRequest, requestAction);
	}

	/**
	 * Called instead of soap12Request(SOAPMessage, HttpServletRequest, String) when the service
	 * was made with useExtSoapMethod.
	 * 
	 * @return the answer, or null if the method wrote the HTTP answer itself
	 */
	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, HttpServletResponse httpResponse, String requestAction) throws IOException
	{
		return soap12Request(requestMessage, httpRequest, requestAction);
	}

	/**
	 * Handles a request whose answer goes to replyTo; the HTTP request was already answered with
	 * 202.
	 */
	protected void soap11RequestAsynchrone(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, String replyTo)
	{
		// The client already has its 202, so with this default it never gets an answer.
		logger.error(getClass().getSimpleName() + " does not support asynchronous SOAP 1.1 requests, action " + requestAction + ", replyTo " + replyTo);
	}

	/**
	 * Handles a request whose answer goes to replyTo; the HTTP request was already answered with
	 * 202.
	 */
	protected void soap12RequestAsynchrone(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, String replyTo)
	{
		logger.error(getClass().getSimpleName() + " does not support asynchronous SOAP 1.2 requests, action " + requestAction + ", replyTo " + replyTo);
	}

	/**
	 * Plain HTTP request that is no WSDL request.
	 */
	protected void httpRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException
	{
		// By default a plain HTTP request that is not for the WSDL gets 405.
		httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, getClass().getSimpleName() + " takes SOAP requests only");
	}

	/**
	 * Entry for plain HTTP: the WSDL for a WSDL request, else httpRequest.
	 */
	protected void executeHttp(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException
	{
		if (isWsdlRequest(httpRequest))
			sendWsdl(httpRequest, httpResponse);
		else
			httpRequest(httpRequest, httpResponse);
	}

	// ---- helpers for services ----

	/**
	 * @return the WS-Addressing MessageID of the message, or null
	 */
	public String getRequestMessageID(SOAPMessage requestMessage) throws SOAPException
	{
		return getWsaValue(requestMessage, "MessageID", false);
	}

	/**
	 * @return the WS-Addressing ReplyTo address of the message if the answer is to be sent there
	 *         (neither missing, anonymous nor "none"), else null
	 */
	protected String isAsynchrone(SOAPMessage requestMessage, HttpServletRequest httpRequest, HttpServletResponse httpResponse, String requestAction) throws SOAPException
	{
		String replyTo = getWsaValue(requestMessage, "ReplyTo", true);
		if (replyTo == null || replyTo.length() == 0 || replyTo.equals(SoapMessageCreator.WSA_ANONYMOUS) || replyTo.equals(SoapMessageCreator.WSA_NS + "/none"))
			return null;
		return replyTo;
	}

	// ---- servlet ----

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// A GET is never read as SOAP; it always goes to the plain HTTP path.
		runHttp(req, resp);
	}

	/**
	 * Dispatch order: read the message, then the action, then the action table, then asynchronous
	 * or synchronous handling; each step that fails answers and returns.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		if (!isSoapContentType(req.getContentType()))
		{
			runHttp(req, resp);
			return;
		}
		// A first guess at the version, used only for the fault if reading fails: a SOAP content
		// type without text/xml counts as 1.2, while multipart/related with type="text/xml" stays
		// 1.1.
		boolean soap12 = req.getContentType().toLowerCase().indexOf("text/xml") == -1;
		SOAPMessage rq;
		try
		{
			rq = readMessage(req);
			// Once the message is read, the envelope namespace decides, so a SOAP 1.1 envelope
			// always goes to the 1.1 handlers.
			soap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(rq.getSOAPPart().getEnvelope().getNamespaceURI());
		}
		catch (Exception e)
		{
			logger.warn(getClass().getSimpleName() + " unable to read SOAP request from " + req.getRemoteAddr() + ": " + e.getMessage());
			// An unreadable request is the sender's fault: writeMessage answers 400 for SOAP 1.2
			// and 500 for SOAP 1.1.
			writeFault(resp, soap12, true, "unable to read the SOAP message: " + e.getMessage(), null);
			return;
		}
		// Read before dispatch, so every fault below can point back at the request.
		String msgId = getWsaValue(rq, "MessageID", false);
		String action = getSoapAction(req, rq);
		try
		{
			if (action == null)
			{
				logger.info(getClass().getSimpleName() + " received SOAP request without action from " + req.getRemoteAddr());
				if (listener != null)
					listener.noSOAPActionFound(req, resp);
				else
					writeFault(resp, soap12, true, "The SOAP request has no action", msgId);
				return;
			}
			HashMap<String, String> actions = getRequestResponseActionMap();
			if (actions == null || !actions.containsKey(action))
			{
				logger.info(getClass().getSimpleName() + " received unsupported SOAP action '" + action + "' from " + req.getRemoteAddr());
				if (listener != null)
				{
					// A null answer means the listener wrote the response itself.
					SOAPMessage answer = listener.soapActionNotSupported(req, resp);
					if (answer != null)
						writeMessage(resp, answer);
				}
				else
					writeFault(resp, soap12, true, "The SOAP action '" + action + "' is not supported by this service", msgId);
				return;
			}
			String replyTo = isAsynchrone(rq, req, resp, action);
			if (replyTo != null)
			{
				// An isAsynchrone override that already answered leaves nothing more to do.
				if (resp.isCommitted())
					return;
				logger.info(getClass().getSimpleName() + " asynchronous request '" + action + "', replyTo " + replyTo);
				// The 202 is flushed before the handler runs, so the client is released while the
				// work goes on in this request thread; later failures can no longer change the
				// status and are only logged.
				resp.setStatus(HttpServletResponse.SC_ACCEPTED);
				resp.setContentLength(0);
				resp.flushBuffer();
				if (soap12)
					soap12RequestAsynchrone(rq, req, action, replyTo);
				else
					soap11RequestAsynchrone(rq, req, action, replyTo);
				return;
			}
			SOAPMessage answer;
			if (useExtSoapMethod)
				answer = soap12 ? soap12Request(rq, req, resp, action) : soap11Request(rq, req, resp, action);
			else
				answer = soap12 ? soap12Request(rq, req, action) : soap11Request(rq, req, action);
			// A null answer from a useExtSoapMethod handler means it wrote the response itself.
			if (answer != null)
				writeMessage(resp, answer);
		}
		catch (Exception e)
		{
			logger.error(getClass().getSimpleName() + " error processing SOAP action '" + action + "': " + e.getMessage(), e);
			// Only an uncommitted response can still carry a fault; resetBuffer drops any partial
			// output, and sender is false, so the status becomes 500.
			if (!resp.isCommitted())
			{
				resp.resetBuffer();
				writeFault(resp, soap12, false, e.getMessage() == null ? e.toString() : e.getMessage(), msgId);
			}
		}
	}

	private void runHttp(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Only IOException becomes a 500 here; runtime exceptions reach the container.
		try
		{
			executeHttp(req, resp);
		}
		catch (IOException e)
		{
			logger.error(getClass().getSimpleName() + " error processing HTTP request " + req.getRequestURI() + ": " + e.getMessage(), e);
			if (!resp.isCommitted())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private static boolean isSoapContentType(String contentType)
	{
		if (contentType == null)
			return false;
		String ct = contentType.toLowerCase().trim();
		// Compares prefixes after lowercasing and trimming, so TEXT/XML; charset=utf-8 matches and
		// the parameters are ignored.
		return ct.startsWith("text/xml") || ct.startsWith("application/soap+xml") || ct.startsWith("multipart/related");
	}

	private static SOAPMessage readMessage(HttpServletRequest req) throws IOException, SOAPException
	{
		// Every header value, repeated ones included, is copied, so SAAJ sees Content-Type with
		// its boundary and start parameters.
		MimeHeaders headers = new MimeHeaders();
		Enumeration<String> names = req.getHeaderNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			Enumeration<String> values = req.getHeaders(name);
			while (values.hasMoreElements())
				headers.addHeader(name, values.nextElement());
		}
		// The dynamic factory takes the SOAP version from Content-Type instead of assuming one.
		SOAPMessage msg = SoapMessageCreator.getMessageFactory(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, req.getInputStream());
		// read all now: the request stream is gone once the servlet returns
		msg.getSOAPPart().getEnvelope();
		msg.countAttachments();
		return msg;
	}

	/**
	 * SOAPAction header or action parameter of the content type, else WS-Addressing Action.
	 */
	private static String getSoapAction(HttpServletRequest req, SOAPMessage msg)
	{
		String action = req.getHeader("SOAPAction");
		if (action != null)
			action = action.replace("\"", "").trim();
		if (action == null || action.length() == 0)
		{
			// The content type is never null here, because doPost only reads SOAP content types.
			Matcher m = ACTION_PARAM.matcher(req.getContentType());
			action = m.find() ? m.group(1) : null;
		}
		if (action == null || action.length() == 0)
			action = getWsaValue(msg, "Action", false);
		return action == null || action.length() == 0 ? null : action;
	}

	/** text of a WS-Addressing header (or of its wsa:Address child) */
	private static String getWsaValue(SOAPMessage msg, String localName, boolean address)
	{
		try
		{
			SOAPHeader header = msg.getSOAPHeader();
			if (header == null)
				return null;
			// getElementsByTagNameNS searches the whole header subtree, and the first match in
			// document order wins.
			NodeList nl = header.getElementsByTagNameNS(SoapMessageCreator.WSA_NS, localName);
			if (nl.getLength() == 0)
				return null;
			Element e = (Element) nl.item(0);
			if (address)
			{
				NodeList a = e.getElementsByTagNameNS(SoapMessageCreator.WSA_NS, "Address");
				if (a.getLength() == 0)
					return null;
				e = (Element) a.item(0);
			}
			// getTextContent joins all descendant text, and the result is trimmed.
			return e.getTextContent().trim();
		}
		catch (SOAPException e)
		{
			logger.warn("unable to read wsa:" + localName + ": " + e.getMessage());
			return null;
		}
	}

	private static void writeMessage(HttpServletResponse resp, SOAPMessage msg) throws IOException, SOAPException
	{
		if (msg.saveRequired())
			msg.saveChanges();
		SOAPBody body = msg.getSOAPBody();
		// The status changes only while it is still 200, so a status the service set is kept; a
		// SOAP 1.2 Sender fault gives 400, every other fault, SOAP 1.1 Client included, gives 500.
		if (body != null && body.hasFault() && resp.getStatus() == HttpServletResponse.SC_OK)
		{
			boolean sender = false;
			if (SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(body.getNamespaceURI()))
			{
				QName code = body.getFault().getFaultCodeAsQName();
				sender = code != null && "Sender".equals(code.getLocalPart());
			}
			resp.setStatus(sender ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		String[] ct = msg.getMimeHeaders().getHeader("Content-Type");
		// A message without a Content-Type MIME header is sent as SOAP 1.2 in UTF-8.
		resp.setContentType(ct != null && ct.length > 0 ? ct[0] : "application/soap+xml; charset=utf-8");
		// The message is buffered so that Content-Length can be set before the body is written.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		resp.setContentLength(out.size());
		out.writeTo(resp.getOutputStream());
		resp.getOutputStream().flush();
	}

	/**
	 * Writes a SOAP fault built here (Sender/Client or Receiver/Server) answering relatesTo.
	 */
	private static void writeFault(HttpServletResponse resp, boolean soap12, boolean sender, String reason, String relatesTo) throws IOException
	{
		try
		{
			// Built through SoapMessageCreator, so the fault carries WS-Addressing headers, with
			// WSA_NS + "/fault" as its action.
			SoapParameter params = new SoapParameter(new SoapEndpoint(SoapMessageCreator.WSA_ANONYMOUS, soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL),
					SoapMessageCreator.WSA_NS + "/fault", null, relatesTo, null, null);
			SOAPMessage msg = new SoapMessageCreator().createSoap(params, null);
			// SOAP 1.2 uses the Sender and Receiver codes; SOAP 1.1 uses Client and Server in the
			// 1.1 envelope namespace.
			QName code = soap12 ? (sender ? SOAPConstants.SOAP_SENDER_FAULT : SOAPConstants.SOAP_RECEIVER_FAULT)
					: new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, sender ? "Client" : "Server");
			// A null reason becomes an empty fault string.
			msg.getSOAPBody().addFault(code, reason == null ? "" : reason);
			msg.saveChanges();
			writeMessage(resp, msg);
		}
		catch (SOAPException e)
		{
			logger.error("unable to create SOAP fault: " + e.getMessage(), e);
			// If even the fault cannot be built, the client gets a plain HTTP 500 with the reason.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, reason);
		}
	}

	// ---- WSDL ----

	private boolean isWsdlRequest(HttpServletRequest req)
	{
		// Only GET can fetch the WSDL; a plain POST always goes to httpRequest.
		if (!"GET".equalsIgnoreCase(req.getMethod()))
			return false;
		// The excluded parameters are checked first, so one of them wins even next to ?wsdl.
		String[] exclude = getWsdlHttpRequestExcludeParameter();
		Map<String, String[]> params = req.getParameterMap();
		if (exclude != null)
		{
			for (String p : exclude)
			{
				if (params.containsKey(p))
					return false;
			}
		}
		// No parameters means the WSDL, so the bare service URL returns it; otherwise a parameter
		// named wsdl in any case is needed, so ?WSDL matches and ?foo goes to httpRequest.
		if (params.isEmpty())
			return true;
		for (String p : params.keySet())
		{
			if ("wsdl".equalsIgnoreCase(p))
				return true;
		}
		return false;
	}

	private void sendWsdl(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String name = getWsdlPath() + getWsdlName();
		InputStream in = openWsdl(name);
		if (in == null)
		{
			logger.warn(getClass().getSimpleName() + " WSDL '" + name + "' not found");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "WSDL " + name + " not found");
			return;
		}
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document wsdl;
			try
			{
				wsdl = f.newDocumentBuilder().parse(in);
			}
			finally
			{
				// The stream is closed whether or not parsing succeeds.
				in.close();
			}
			// The WSDL's targetNamespace is only logged, never compared with getTargetNamespace.
			logger.debug(getClass().getSimpleName() + " send WSDL " + name + ", targetNamespace " + wsdl.getDocumentElement().getAttribute("targetNamespace") + " (service: " + getTargetNamespace() + ")");
			String base = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
			HashMap<String, String> ports = getPortContextPathMap();
			NodeList nl = wsdl.getElementsByTagNameNS(WSDL_NS, "port");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element port = (Element) nl.item(i);
				// A port without an entry in the map keeps the address it has in the file.
				String path = ports == null ? null : ports.get(port.getAttribute("name"));
				if (path == null)
					continue;
				for (Node n = port.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n.getNodeType() == Node.ELEMENT_NODE && "address".equals(n.getLocalName()))
						((Element) n).setAttribute("location", base + path);
				}
			}
			// The WSDL is buffered so that Content-Length can be set first.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(wsdl), new StreamResult(out));
			resp.setContentType("text/xml; charset=UTF-8");
			resp.setContentLength(out.size());
			out.writeTo(resp.getOutputStream());
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// IOExceptions pass through unchanged and everything else is wrapped, so runHttp
			// answers 500 in both cases.
			throw new IOException("unable to send WSDL " + name + ": " + e.getMessage(), e);
		}
	}

	/** the WSDL from the web application, the class path or the file system */
	private InputStream openWsdl(String name) throws IOException
	{
		// getServletContext fails without a servlet config, so before init, or outside a
		// container, only the class path and the file system are tried.
		ServletContext ctx = getServletConfig() == null ? null : getServletContext();
		if (ctx != null)
		{
			// The web application root is tried first, then WEB-INF.
			InputStream in = ctx.getResourceAsStream("/" + name);
			if (in == null)
				in = ctx.getResourceAsStream("/WEB-INF/" + name);
			if (in != null)
				return in;
		}
		InputStream in = getClass().getClassLoader().getResourceAsStream(name);
		if (in != null)
			return in;
		// The last resort is a file relative to the working directory; null means the WSDL was not
		// found anywhere, which sendWsdl answers with 404.
		File f = new File(name);
		return f.isFile() ? new FileInputStream(f) : null;
	}
}
