/*
 * Writes an operation configuration to a temp file and parses it into one operation context
 * holding two operations in configuration order. It then runs that context on a namespace-aware
 * DOM of a two-patient message and inspects the returned document. The context root //hl7:patient
 * is evaluated first, and each operation's xpath and condition are taken relative to every
 * selected patient. So the insert applies only where that patient's id root matches, while the
 * update applies to both patients.
 */
package com.lanbelor.xml.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanbelor.xml.tools.operation.InsertAttributeOperation;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XMLContentManager reads an operation configuration and edits an HL7 v3 message with it:
 * INSERTATTRIBUTE (with a condition) and UPDATE run on every patient the context root selects.
 */
public class XMLContentManagerTest {

	/**
	 * The hl7 prefix used in xPathRoot, xpath and condition is bound only by NamespaceMapping. The
	 * message uses a default namespace, so unprefixed XPath names would not match its elements.
	 */
	private static final String CONFIG = "<XmlTool><Configuration><NamespaceMapping>"
			+ "<Namespace prefix='hl7' uri='urn:hl7-org:v3'/></NamespaceMapping></Configuration>"
			+ "<Operations><OperationContext xPathRoot='//hl7:patient' description='mark legal names'>"
			+ "<INSERTATTRIBUTE xpath='hl7:name' condition=\"hl7:id/@root='1.2.3'\" name='use' value='L'/>"
			+ "<UPDATE xpath='hl7:id/@extension' value='hidden'/>"
			+ "</OperationContext></Operations></XmlTool>";

	/**
	 * Anna's id root 1.2.3 satisfies the condition and Bert's 9.9.9 does not; both ids have an
	 * extension for UPDATE to overwrite.
	 */
	private static final String MESSAGE = "<PRPA_IN201306UV02 xmlns='urn:hl7-org:v3'><subject>"
			+ "<patient><id root='1.2.3' extension='4711'/><name>Anna</name></patient>"
			+ "<patient><id root='9.9.9' extension='0815'/><name>Bert</name></patient>"
			+ "</subject></PRPA_IN201306UV02>";

	@Test
	public void insertsAttributeWhereConditionHoldsAndUpdatesAll() throws Exception {
		File cfg = File.createTempFile("xmlContentManager", ".xml");
		cfg.deleteOnExit();
		Files.write(cfg.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));

		XMLContentManager manager = new XMLContentManager();
		manager.parseConfigFile(cfg);
		assertEquals(1, manager.getOperations().size());
		assertEquals("//hl7:patient", manager.getOperations().get(0).getRootXPath());
		assertEquals(2, manager.getOperations().get(0).getOperations().size());
		// INSERTATTRIBUTE comes first and UPDATE second, as in the configuration.
		assertEquals(InsertAttributeOperation.class, manager.getOperations().get(0).getOperations().get(0).getClass());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS below and the prefixed XPaths would
		// not find the message's elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(MESSAGE)));

		Document out = manager.process(doc);

		NodeList names = out.getElementsByTagNameNS("urn:hl7-org:v3", "name");
		assertEquals(2, names.getLength());
		assertEquals("L", ((Element) names.item(0)).getAttribute("use"));
		assertFalse(((Element) names.item(1)).hasAttribute("use"));
		NodeList ids = out.getElementsByTagNameNS("urn:hl7-org:v3", "id");
		assertEquals("hidden", ((Element) ids.item(0)).getAttribute("extension"));
		assertEquals("hidden", ((Element) ids.item(1)).getAttribute("extension"));
		// root keeps its value, so UPDATE changes only the attribute its xpath selects.
		assertEquals("1.2.3", ((Element) ids.item(0)).getAttribute("root"));
	}
}
