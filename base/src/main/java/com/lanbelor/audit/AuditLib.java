/*
 * Gives the audit library two entry points: init forces the one-time load of the audit repository
 * client configuration and logs it, and toString turns a DOM node, such as the AuditMessage
 * element of an Audit, into indented XML text.
 */
package com.lanbelor.audit;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Entry of the audit library: {@link #init()} reads the audit repository client configuration once
 * (so a wrong setting shows at start rather than at the first audit), {@link #toString(Node)}
 * writes an audit message as indented XML text.
 */
public class AuditLib {

	private static final Logger log = Logger.getLogger(AuditLib.class);

	/**
	 * Classpath location of the audit message schema (DICOM PS3.15 A.5.1 / RFC 3881).
	 */
	public static final String SCHEMA_RESOURCE = "/com/lanbelor/audit/schema/dicom-audit-message.xsd";

	private AuditLib() {
	}

	/**
	 * reads the audit repository client configuration
	 */
	public static synchronized void init() {
		// The string concatenation calls getInstance, so the first call reads and validates the
		// configuration here; an IllegalArgumentException for a bad transport or format, or a
		// NumberFormatException for a bad port, reaches the caller of init.
		log.info("audit library initialized, repository " + AuditRepositoryClientConfiguration.getInstance());
	}

	/**
	 * @return the node as indented XML text without XML declaration
	 */
	public static String toString(Node node) {
		try {
			// A new Transformer is made on each call because a Transformer instance is not meant
			// to be shared between threads.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			// Any transform failure becomes an unchecked IllegalStateException that names the
			// node, so callers need no checked exception handling.
			throw new IllegalStateException("unable to serialize " + node.getNodeName() + ": " + e.getMessage(), e);
		}
	}
}
