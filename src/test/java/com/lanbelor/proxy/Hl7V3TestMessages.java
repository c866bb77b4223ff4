/*
 * Builds the HL7 v3 SOAP traffic for the proxy tests and reads answers back. message loads a
 * sample file from the source tree. soap wraps that file in a SOAP 1.2 envelope with WS-Addressing
 * headers. post sends the envelope to the proxy, and answer installs it as the peer's reply, both
 * through ProxyTestServer. xpath parses a reply namespace-aware and resolves the prefixes s, a and
 * v3, returning the matched texts as one string.
 */
package com.lanbelor.proxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The HL7 v3 messages of the proxy tests (src/test/resources/hl7v3), sent in SOAP 1.2
 * envelopes with WS-Addressing as IHE clients send them, to the {@link ProxyTestServer} or
 * answered by its peer; and XPath reading of the answers (prefixes s: SOAP 1.2, a: WS-Addressing,
 * v3: HL7 v3).
 */
public final class Hl7V3TestMessages
{
	/**
	 * Holds static helpers only, so the class is never instantiated.
	 */
	private Hl7V3TestMessages()
	{
	}

	/** @return the message file hl7v3/&lt;name&gt;.xml without its XML declaration */
	public static String message(String name) throws Exception
	{
		// Climbs from the working directory to the first ancestor holding
		// src/test/resources/hl7v3, so tests run from a module folder or from above it find the
		// same files.
		File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (!new File(d, "src/test/resources/hl7v3").isDirectory())
			d = d.getParentFile();
		String s = new String(Files.readAllBytes(new File(d, "src/test/resources/hl7v3/" + name + ".xml").toPath()), StandardCharsets.UTF_8);
		// Strips a leading XML declaration and the whitespace after it, because a declaration is
		// only allowed at the very start of a document and would make the envelope ill-formed.
		return s.replaceFirst("^<\\?xml[^>]*\\?>\\s*", "");
	}

	/** @return the message in a SOAP 1.2 envelope with wsa:Action, MessageID and To */
	public static String soap(String action, String to, String message)
	{
		// Every call gets a new random MessageID. Action and To carry mustUnderstand, so the
		// receiver must process them. The three strings are inserted as they are, so action and to
		// must contain no markup characters.
		return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
				+ "<a:Action s:mustUnderstand=\"1\">" + action + "</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
				+ "<a:To s:mustUnderstand=\"1\">" + to + "</a:To></s:Header><s:Body>" + message + "</s:Body></s:Envelope>";
	}

	/** Posts message file <code>name</code> with the SOAP action to the proxy at <code>path</code>. */
	public static ProxyTestServer.Reply post(ProxyTestServer p, String path, String action, String name) throws Exception
	{
		// The action goes both into the Content-Type action parameter and into wsa:Action. To is
		// the proxy's own URL for the path.
		return p.post(path, "application/soap+xml; charset=UTF-8; action=\"" + action + "\"", soap(action, p.baseUrl() + path, message(name)));
	}

	/** The peer answers requests to <code>path</code> with message file <code>name</code>. */
	public static void answer(ProxyTestServer p, String path, String action, String name) throws Exception
	{
		// The reply's To is the WS-Addressing anonymous address, since it travels back on the same
		// connection rather than to an endpoint.
		p.peer().answer(path, "application/soap+xml; charset=UTF-8; action=\"" + action + "\"", soap(action, "http://www.w3.org/2005/08/addressing/anonymous", message(name)));
	}

	/** @return the text of every node the XPath selects in the XML, joined with '|' */
	public static String xpath(String xml, String expression) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for prefixed steps in the expression to match any element.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		javax.xml.xpath.XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext()
		{
			@Override
			public String getNamespaceURI(String prefix)
			{
				// Any prefix other than s and a resolves to the HL7 v3 namespace, not only v3.
				return "s".equals(prefix) ? "http://www.w3.org/2003/05/soap-envelope"
						: "a".equals(prefix) ? "http://www.w3.org/2005/08/addressing" : "urn:hl7-org:v3";
			}

			@Override
			public String getPrefix(String uri)
			{
				// Evaluation only maps prefixes to URIs, so the reverse lookups are left without
				// answers.
				return null;
			}

			@Override
			public java.util.Iterator<String> getPrefixes(String uri)
			{
				return null;
			}
		});
		// The expression must select a node-set; any other result raises XPathExpressionException.
		NodeList nl = (NodeList) xp.evaluate(expression, doc, XPathConstants.NODESET);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nl.getLength(); i++)
			sb.append(i == 0 ? "" : "|").append(nl.item(i).getTextContent());
		return sb.toString();
	}
}
