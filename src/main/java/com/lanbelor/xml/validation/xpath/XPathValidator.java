/*
 * Checks XML documents against rules loaded from an XML configuration file. Each rule group
 * selects root nodes with one XPath and evaluates unit XPaths against each of those nodes.
 * parseConfigFile fills three shared lists: namespaces, custom Jaxen functions and validation
 * contexts. validate reads all three, so it must run after the configuration is loaded or after
 * the lists are set directly. Each unit's value is compared case-insensitively with its allowed
 * values. It is then filed as a success or under its severity in a ValidationResult.
 */
package com.lanbelor.xml.validation.xpath;

import com.lanbelor.xml.tools.JDomXPathCalculator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jaxen.Function;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathValidator {

	/**
	 * Absolute path of the last parsed configuration file; BasicURIResolver resolves included
	 * entities relative to its directory.
	 */
	private String configDocumentPath;

	private List<ValidationContext> validationContextList;

	/**
	 * Prefix/URI pairs registered on every compiled XPath, so prefixed names in expressions can be
	 * resolved.
	 */
	private List<Namespace> namespaceMap;

	/**
	 * Extension functions registered on every compiled XPath, both the root and the unit
	 * expressions.
	 */
	private List<XPathFunction> customXPathFunctions;

	public XPathValidator() {

	}

	public XPathValidator(List<ValidationContext> validationContextList) {
		this.validationContextList = validationContextList;
	}

	/**
	 * Converts the W3C DOM tree to JDOM and delegates, so both entry points share the same rules.
	 */
	public ValidationResult validate(final Document document) throws Exception {
		if (document != null) {
			DOMBuilder builder = new DOMBuilder();
			return this.validate(builder.build(document));
		} else {
			throw new Exception("Document is NULL, no possible validation");
		}
	}

	/**
	 * Reads the context list field directly rather than through its getter, so a list must have
	 * been supplied by the constructor, the setter or parseConfigFile beforehand.
	 */
	@SuppressWarnings("unchecked")
	public ValidationResult validate(final org.jdom.Document document) throws Exception {
		ValidationResult validationResult = new ValidationResult();
		if (document != null) {
			for (ValidationContext validationContext : validationContextList) {
				// Each context compiles its own root XPath and registers functions and namespaces
				// on it before selecting nodes.
				JDOMXPath elementXPath = new JDOMXPath(validationContext.getxPathRoot());
				for (XPathFunction xPathFunction : this.getCustomXPathFunctions()) {
					((SimpleFunctionContext) elementXPath.getFunctionContext()).registerFunction(
							xPathFunction.getNamespace(), xPathFunction.getName(), xPathFunction.getFunction());
				}
				for (Namespace namespace : this.getNamespaceMap()) {
					elementXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
				}
				List rootNodes = elementXPath.selectNodes(document);
				if (rootNodes != null && rootNodes.size() > 0) {
					for (Object rootNode : rootNodes) {
						String nodeXPath = null;
						// The node's location is recorded for the report; attributes get their
						// parent element's path plus "/@name", and other node kinds such as text
						// leave it null.
						if (rootNode instanceof Element) {
							nodeXPath = JDomXPathCalculator.getElementXPath((Element) rootNode);
						} else if (rootNode instanceof Attribute) {
							nodeXPath = JDomXPathCalculator.getElementXPath(((Attribute) rootNode).getParent()) + "/@"
									+ ((Attribute) rootNode).getName();
						}
						for (ValidationUnit validationUnit : validationContext.getValidationUnits()) {
							// Unit expressions are compiled anew for every root node, and each is
							// evaluated with that node as its context.
							JDOMXPath unitXPath = new JDOMXPath(validationUnit.getExpression());
							for (XPathFunction xPathFunction : this.getCustomXPathFunctions()) {
								((SimpleFunctionContext) unitXPath.getFunctionContext()).registerFunction(
										xPathFunction.getNamespace(), xPathFunction.getName(), xPathFunction.getFunction());
							}
							for (Namespace namespace : this.getNamespaceMap()) {
								unitXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
							}
							// Node results or no result are replaced by the expression's string
							// value, while non-node results keep their own type. For example,
							// count() yields a Double, so 2 matches only the allowed value "2.0",
							// and a boolean becomes "true" or "false".
							Object value = unitXPath.selectSingleNode(rootNode);
							if (value == null || value instanceof org.jdom.Content || value instanceof Attribute)
								value = unitXPath.stringValueOf(rootNode);
							// A unit without possibleValues can never succeed, because contains
							// returns false for an empty list.
							if (this.contains(validationUnit.getPossibleValues(), value.toString())) {
								validationResult.getSuccessUnits().add(
										new ValidationResultUnit(validationUnit, value.toString(), nodeXPath));
							} else {
								// A missing level is treated as ERROR, so it makes the document
								// invalid just like an explicit ERROR.
								if (validationUnit.getValidationLevel() != null) {
									if (validationUnit.getValidationLevel() == ValidationLevel.FATAL) {
										validationResult.getFatalUnits().add(
												new ValidationResultUnit(validationUnit, value.toString(), nodeXPath));
									} else if (validationUnit.getValidationLevel() == ValidationLevel.WARNING) {
										validationResult.getWarningUnits().add(
												new ValidationResultUnit(validationUnit, value.toString(), nodeXPath));
									} else {
										validationResult.getErrorUnits().add(
												new ValidationResultUnit(validationUnit, value.toString(), nodeXPath));
									}
								} else {
									validationResult.getErrorUnits().add(
											new ValidationResultUnit(validationUnit, value.toString(), nodeXPath));
								}
							}
						}
					}
				}
			}
		} else {
			throw new Exception("Document is NULL, no possible validation");
		}
		return validationResult;
	}

	/**
	 * Matches ignoring case, so "yes" accepts "YES"; a null list or null value never matches.
	 */
	private boolean contains(List<String> list, String elt) {
		if (list == null)
			return false;
		if (elt == null)
			return false;
		for (String str : list) {
			if (str.equalsIgnoreCase(elt))
				return true;
		}
		return false;
	}

	/**
	 * These getters create empty lists on demand so parseConfigFile can clear and refill them.
	 */
	public List<ValidationContext> getValidationContextList() {
		if (this.validationContextList == null)
			this.validationContextList = new ArrayList<ValidationContext>();
		return this.validationContextList;
	}

	public void setValidationContextList(List<ValidationContext> validationContextList) {
		this.validationContextList = validationContextList;
	}

	public List<Namespace> getNamespaceMap() {
		if (this.namespaceMap == null)
			this.namespaceMap = new ArrayList<Namespace>();
		return namespaceMap;
	}

	public void setNamespaceMap(List<Namespace> namespaceMap) {
		this.namespaceMap = namespaceMap;
	}

	public List<XPathFunction> getCustomXPathFunctions() {
		if (this.customXPathFunctions == null)
			this.customXPathFunctions = new ArrayList<XPathFunction>();
		return customXPathFunctions;
	}

	public void setCustomXPathFunctions(List<XPathFunction> customXPathFunctions) {
		this.customXPathFunctions = customXPathFunctions;
	}

	@SuppressWarnings("unchecked")
	public void parseConfigFile(File configDocument, boolean xiInculde) throws Exception {
		if (configDocument != null) {
			configDocumentPath = configDocument.getAbsolutePath();
			SAXBuilder builder = new SAXBuilder();
			builder.setEntityResolver(new BasicURIResolver());
			builder.setFeature("http://apache.org/xml/features/xinclude", xiInculde);
			org.jdom.Document parsedDoc = builder.build(configDocument);
			Element rootElement = parsedDoc.getRootElement();
			// Clears all three lists only after a successful parse, so a parse failure leaves the
			// previous configuration in place and a new parse replaces rather than extends it.
			this.getNamespaceMap().clear();
			this.getCustomXPathFunctions().clear();
			this.getValidationContextList().clear();
			if (rootElement.getChild("Configuration") != null) {
				Element confElement = rootElement.getChild("Configuration");
				if (confElement.getChild("NamespaceMapping") != null) {
					List<Element> namespaceElts = confElement.getChild("NamespaceMapping").getChildren("Namespace");
					if (namespaceElts != null) {
						for (Element namespace : namespaceElts) {
							// Namespace entries missing either attribute are skipped silently.
							Attribute prefix = namespace.getAttribute("prefix");
							Attribute uri = namespace.getAttribute("uri");
							if (prefix != null && uri != null) {
								this.getNamespaceMap().add(
										Namespace.getNamespace(prefix.getValue(), uri.getValue()));
							}
						}
					}
				}
				if (confElement.getChild("CustomFunctions") != null) {
					List<Element> functionElts = confElement.getChild("CustomFunctions").getChildren("Function");
					if (functionElts != null) {
						for (Element function : functionElts) {
							Attribute name = function.getAttribute("name");
							Attribute namespace = function.getAttribute("namespace");
							Attribute clazz = function.getAttribute("class");
							if (name != null && namespace != null && clazz != null) {
								// The class must have a public no-argument constructor and
								// implement Jaxen's Function; otherwise reflection or the cast
								// throws and the whole parse fails after the lists were already
								// cleared.
								this.getCustomXPathFunctions().add(
										new XPathFunction(namespace.getValue(),name.getValue(),(Function) Class.forName(clazz.getValue()).newInstance()));
							}
						}
					}
				}
			}
			// Contexts directly under the root are added first, then those inside each Structure
			// element, in document order; validate runs them in that order.
			List<Element> elts = parsedDoc.getRootElement().getChildren("validationContext");
			this.addValidationContext(elts);
			List<Element> structures = parsedDoc.getRootElement().getChildren("Structure");
			if (structures != null) {
				for (Element structure : structures) {
					this.addValidationContext(structure.getChildren("validationContext"));
				}
			}
		} else {
			throw new Exception("Document is NULL");
		}
	}

	@SuppressWarnings("unchecked")
	private void addValidationContext(List<Element> elts) {
		if (elts != null) {
			for (Element elt : elts) {
				if (elt.getAttribute("xPathRoot") != null) {
					ValidationContext validationContext = new ValidationContext(
							elt.getAttribute("description") == null ? null : elt.getAttributeValue("description"),
							elt.getAttributeValue("xPathRoot"));
					List<Element> validationsUnits = elt.getChildren("validationUnit");
					for (Element unitElt : validationsUnits) {
						if (unitElt.getAttribute("expression") != null) {
							// The level text must equal a constant name exactly, e.g. "WARNING";
							// any other value makes valueOf throw IllegalArgumentException.
							ValidationUnit validationUnit = new ValidationUnit(unitElt
									.getAttributeValue("expression"),
									unitElt.getAttribute("message") == null ? null : unitElt
											.getAttributeValue("message"),
									unitElt.getAttribute("errorCode") == null ? null : unitElt
											.getAttributeValue("errorCode"),
									unitElt.getAttribute("level") == null ? null : ValidationLevel.valueOf(unitElt
											.getAttributeValue("level")));
							if (unitElt.getAttribute("possibleValues") != null) {
								// "A|B|C" yields A, B and C; StringTokenizer drops empty tokens,
								// so "A||B" yields only A and B, and an empty attribute yields no
								// values.
								StringTokenizer tokens = new StringTokenizer(unitElt
										.getAttributeValue("possibleValues"), "|");
								while (tokens.hasMoreElements()) {
									validationUnit.getPossibleValues().add(tokens.nextToken());
								}
							}
							validationContext.getValidationUnits().add(validationUnit);
						}
					}
					this.getValidationContextList().add(validationContext);
				}
			}
		}
	}

	/**
	 * Resolves entities relative to the directory of the parsed configuration file,
	 * or from the classpath when no configuration file path is known.
	 */
	private class BasicURIResolver implements EntityResolver {

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			if (systemId != null) {
				InputStream is = null;
				if (configDocumentPath == null) {
					is = this.getClass().getResourceAsStream(systemId.replace("file://", ""));
				} else {
					String path = null;
					if (systemId.startsWith("file://")) {
						String filePath = systemId.replace("file://", "");
						path = new File(filePath).isAbsolute() ? filePath : configDocumentPath.substring(0,
								configDocumentPath.lastIndexOf("/")) + "/" + filePath;
					} else if (systemId.startsWith("file:")) {
						String filePath = systemId.replace("file:", "");
						path = new File(filePath).isAbsolute() ? filePath : configDocumentPath.substring(0,
								configDocumentPath.lastIndexOf("/")) + "/" + filePath;
					} else {
						// For other identifiers, only the part after the last "/" is kept and
						// looked up in the configuration directory. For example, "a/b/c.dtd"
						// becomes /etc/cfg/c.dtd.
						path = configDocumentPath.substring(0, configDocumentPath.lastIndexOf("/"))
								+ systemId.substring(systemId.lastIndexOf("/"), systemId.length());
					}
					is = new FileInputStream(new File(path));
				}
				return (new InputSource(is));
			} else {
				// A null return tells the SAX parser to fall back to its default resolution.
				return (null);
			}
		}
	}

}
