/*
 * Runs a SOAP 1.2 endpoint on a free loopback port and dispatches each request by the first
 * element inside the Body. A policy query looks its ids up in the in-memory store. Any other
 * request is treated as WS-Trust, and its TokenType decides whether the policies in its SAML
 * Statement are removed or stored. Tests read store and tokens directly to see what the client
 * sent, and xml serialises stored entries for them.
 */
package com.lanbelor.ehr.base.plugin.pap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A policy repository for tests, on loopback: it keeps XACML policies and policy sets by id in
 * memory, answers XACMLPolicyQuery (a SOAP fault "No policies found with the given id" when one
 * is missing) and takes WS-Trust submit, update and discard requests.
 */
public class LoopbackPolicyRepository
{
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String XACML = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

	private final HttpServer server;
	/**
	 * Keyed by PolicySetId or PolicyId. Each value is the root of its own document, imported from
	 * the request.
	 */
	final Map<String, Element> store = new ConcurrentHashMap<String, Element>();
	/**
	 * Text of the first Security header of each submit, update or discard request in arrival
	 * order, or null when the request had none.
	 */
	final List<String> tokens = new ArrayList<String>();

	public LoopbackPolicyRepository() throws Exception
	{
		// Port 0 lets the OS pick a free port and backlog 0 takes the system default; url() reads
		// the chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pr", this::handle);
		server.start();
	}

	public String url()
	{
		// Built from the bound port; the path matches the context registered in the constructor.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pr";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS and getLocalName calls
			// below; without it getLocalName returns null.
			dbf.setNamespaceAware(true);
			InputStream in = ex.getRequestBody();
			Document req = dbf.newDocumentBuilder().parse(in);
			Element body = (Element) req.getElementsByTagNameNS(SOAP12, "Body").item(0);
			// Whitespace text nodes are skipped, so op is the operation element itself.
			Element op = first(body);
			String answer;
			int code = 200;
			if ("XACMLPolicyQuery".equals(op.getLocalName()))
			{
				StringBuilder found = new StringBuilder();
				boolean missing = false;
				// Every child whose local name ends in IdReference counts, so policy and policy
				// set references are looked up alike. For example, ids a and b with only a stored
				// give missing = true, and the whole answer becomes a fault rather than a partial
				// result.
				for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n.getNodeType() != Node.ELEMENT_NODE || !n.getLocalName().endsWith("IdReference"))
						continue;
					Element p = store.get(n.getTextContent().trim());
					if (p == null)
						missing = true;
					else
						found.append(xml(p));
				}
				if (missing)
				{
					code = 500;
					answer = "<env:Fault><env:Code><env:Value>env:Receiver</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">No policies found with the given id</env:Text></env:Reason></env:Fault>";
				}
				else
					answer = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r\" Version=\"2.0\">"
							+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
							+ "<saml:Assertion ID=\"_a\" Version=\"2.0\"><saml:Statement>" + found + "</saml:Statement></saml:Assertion></samlp:Response>";
			}
			else
			{
				// The TokenType text ending in discardpolicy removes the policies. Every other
				// value stores them, so submit and update both overwrite by id.
				String type = req.getElementsByTagNameNS("*", "TokenType").item(0).getTextContent();
				NodeList sec = req.getElementsByTagNameNS("*", "Security");
				// One entry per request, so a test can read the last element to see the identity
				// sent with the latest call.
				tokens.add(sec.getLength() == 0 ? null : sec.item(0).getTextContent());
				Element st = (Element) req.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Statement").item(0);
				for (Node n = st.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element p = (Element) n;
					// A policy set is keyed by its PolicySetId, any other element by its PolicyId.
					String id = p.hasAttribute("PolicySetId") ? p.getAttribute("PolicySetId") : p.getAttribute("PolicyId");
					if (type.endsWith("discardpolicy"))
						store.remove(id);
					else
					{
						// Importing into a fresh document keeps the stored policy apart from the
						// request document and makes it serialise as its own root.
						Document d = dbf.newDocumentBuilder().newDocument();
						d.appendChild(d.importNode(p, true));
						store.put(id, d.getDocumentElement());
					}
				}
				// WS-Trust 1.3: the answer to an Issue request is a response collection (the proxy's
				// policy repository service expects it)
				answer = "<wst:RequestSecurityTokenResponseCollection xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
						+ "<wst:RequestSecurityTokenResponse/></wst:RequestSecurityTokenResponseCollection>";
			}
			// Both branches share this envelope. The fault goes out with status 500, every other
			// answer with 200.
			byte[] rsp = ("<env:Envelope xmlns:env=\"" + SOAP12 + "\"><env:Body>" + answer + "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			ex.sendResponseHeaders(code, rsp.length);
			OutputStream out = ex.getResponseBody();
			out.write(rsp);
			out.close();
		}
		catch (Exception e)
		{
			// On a parse or lookup failure the trace is printed and a bare 500 is tried. If
			// headers were already sent, that second call throws and is ignored.
			e.printStackTrace();
			try
			{
				ex.sendResponseHeaders(500, -1);
			}
			catch (Exception e2)
			{
				// closed
			}
		}
		finally
		{
			// Closing in finally releases the exchange on every path, including after an error.
			ex.close();
		}
	}

	/**
	 * Returns the first element child, or null when there is none.
	 */
	private static Element first(Element e)
	{
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	/**
	 * Serialises an element without an XML declaration; used both for query answers and by tests
	 * to inspect stored policies.
	 */
	static String xml(Element e) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(e), new StreamResult(out));
		return out.toString("UTF-8");
	}
}
