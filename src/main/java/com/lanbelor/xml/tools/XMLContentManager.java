/*
 * Loads an XML configuration of operation contexts and applies them to documents, editing the
 * matched elements in place. parseConfigFile fills the shared operation list and the optional
 * namespace, replacing whatever was there before. process then evaluates each context's root
 * XPath, binding that namespace when set, and runs the context's operations in configuration order
 * on every selected element. The W3C overload converts to JDOM, processes, and converts back, so
 * both overloads share the same logic.
 */
package com.lanbelor.xml.tools;

import com.lanbelor.xml.tools.operation.DeleteOperation;
import com.lanbelor.xml.tools.operation.InsertAttributeOperation;
import com.lanbelor.xml.tools.operation.InsertElementOperation;
import com.lanbelor.xml.tools.operation.Operation;
import com.lanbelor.xml.tools.operation.OperationContext;
import com.lanbelor.xml.tools.operation.UpdateOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class XMLContentManager {
	/**
	 * Applied in list order by process; each context pairs a root XPath with its operations.
	 */
	private List<OperationContext> operations = new ArrayList<OperationContext>();
	/**
	 * Optional prefix-to-URI binding added to every root XPath and passed to each operation; when
	 * null, XPaths are evaluated without it.
	 */
	private Namespace namespace = null;

	public List<OperationContext> getOperations() {
		return operations;
	}

	public void setOperations(List<OperationContext> operations) {
		this.operations = operations;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	/**
	 * The changes are made on a JDOM copy, and DOMOutputter builds a new W3C document from it, so
	 * callers must use the returned document rather than the one passed in.
	 */
	public org.w3c.dom.Document process(org.w3c.dom.Document document) throws Exception {
		if (document == null)
			throw new Exception("Document is NULL, no possible operation");

		final DOMBuilder builder = new DOMBuilder();
		final org.jdom.Document doc = builder.build(document);
		this.process(doc);
		document = (new DOMOutputter()).output(doc);
		return document;
	}

	public void parseConfigFile(final File configDocument) throws Exception {
		if (configDocument == null)
			throw new Exception("Document is NULL");
		SAXBuilder builder = new SAXBuilder();
		final org.jdom.Document parsedDoc = builder.build(configDocument);
		Element rootElement = parsedDoc.getRootElement();
		// Clearing first makes each call replace the earlier configuration instead of adding to
		// it.
		this.getOperations().clear();
		namespace = null;
		if (rootElement.getChild("Configuration") != null) {
			Element confElement = rootElement.getChild("Configuration");
			if(confElement.getChild("NamespaceMapping") != null){
				List<Element> namespaceElts = confElement.getChild("NamespaceMapping").getChildren("Namespace");
				// Only the first Namespace entry is used, and only when it has both prefix and uri
				// attributes.
				if(namespaceElts != null && namespaceElts.size()>0){
					Attribute prefix = namespaceElts.get(0).getAttribute("prefix");
					Attribute uri = namespaceElts.get(0).getAttribute("uri");
					if(prefix != null  && uri != null){
						namespace = Namespace.getNamespace(prefix.getValue(),uri.getValue());
					}
				}
			}
			
		}
		if (rootElement.getChild("Operations") != null) {			
			List<Element> elts = parsedDoc.getRootElement().getChild("Operations").getChildren("OperationContext");
			addOperationContext(elts);
		}
	}
	
	/**
	 * Contexts without xPathRoot are skipped, as are child units without an xpath attribute or
	 * with an unrecognized name, and unit names are matched ignoring case. A context is still
	 * added even when none of its units produced an operation.
	 */
	private void addOperationContext(List<Element> elts){
		if(elts != null)
			for(Element elt : elts){
				if(elt.getAttribute("xPathRoot") != null){
					OperationContext operationContext = new OperationContext(elt.getAttributeValue("xPathRoot"), elt.getAttribute("description") == null?null : elt.getAttributeValue("description")); 
					List<Element> operationUnits = elt.getChildren();
					for(Element unitElt : operationUnits){
						Operation operation = null;
						String xpath = unitElt.getAttribute("xpath") == null ? null : unitElt.getAttributeValue("xpath");
						String condition = unitElt.getAttribute("condition") == null ? null : unitElt.getAttributeValue("condition");
						String value = unitElt.getAttribute("value") == null ? null : unitElt.getAttributeValue("value");
						if(xpath != null){
							if("INSERTELEMENT".equalsIgnoreCase(unitElt.getName())){
								// previousElements is split on the pipe character and each name is
								// trimmed, so a | b gives [a, b]; the unit's text becomes the
								// inserted content.
								StringTokenizer tokens = new StringTokenizer(unitElt.getAttributeValue("previousElements"), "|");
								List<String> previousElements = new ArrayList<String>();
								while(tokens.hasMoreElements())
									previousElements.add(tokens.nextToken().trim());	
								operation = new InsertElementOperation(xpath,condition,unitElt.getText(),previousElements);
							}
							else if("INSERTATTRIBUTE".equalsIgnoreCase(unitElt.getName()))
								operation = new InsertAttributeOperation(xpath,condition,value, unitElt.getAttribute("name") == null  ? null : unitElt.getAttributeValue("name"));
							else if("UPDATE".equalsIgnoreCase(unitElt.getName()))
								operation = new UpdateOperation(xpath,condition,value,unitElt.getAttribute("valueXPath")==null ? null : unitElt.getAttributeValue("valueXPath"));
							else if("DELETE".equalsIgnoreCase(unitElt.getName()))
								operation = new DeleteOperation(xpath,condition);
							if(operation != null)
								operationContext.getOperations().add(operation);
						}
					}
					this.getOperations().add(operationContext);
				}
			}
	}

	public void process(final org.jdom.Document document) throws Exception {
		if (document == null)
			throw new Exception("Document is NULL, no possible operation");
		for (OperationContext operationContext : operations) {
			// The XPath is compiled again for every context on every call.
			XPath elementXPath = XPath.newInstance(operationContext.getRootXPath());
			if (namespace != null)
				elementXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
			List rootNodes = elementXPath.selectNodes(document);
			// Only the type of the first selected node is checked; when nothing matches or that
			// node is not an element, the whole context is skipped.
			if (rootNodes != null && rootNodes.size() > 0 && rootNodes.get(0) instanceof Element) {
				for (Object elt : rootNodes) {
					// All operations of a context run on one root node before moving on to the
					// next node.
					for (Operation operation : operationContext.getOperations()) {
						operation.process((Element) elt,namespace);
					}
				}
			}
		}
	}

	/**
	 * Demonstration: loads a fixed configuration file, prints how many contexts it defined,
	 * applies them to test.xml in the working directory and prints the result.
	 */
	public static void main(String[] args) {
		try {
			XMLContentManager updater = new XMLContentManager();
			updater.parseConfigFile(new File("/usr/local/jboss/bin/spiritCfg/proxy/xmlTool/FindCandidatesResponseUpdater.xml"));
			System.out.println(updater.getOperations().size());
			SAXBuilder builder = new SAXBuilder();
			org.jdom.Document doc = builder.build(new File("test.xml"));
			updater.process(doc);
			System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(doc));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
