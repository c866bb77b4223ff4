/*
 * Builds an XML Schema document from an HL7 v2 XML profile whose root holds an HL7v2xStaticDef
 * element. generateXSD walks that element's Segment and SegGroup children in order. processGroup,
 * processSegment, processField and processCompositeDataType recurse downward, appending
 * definitions to five static lists, while processCardinality builds the references placed in each
 * enclosing sequence. All static lists are reset at the start of each generateXSD call and shared
 * by the helpers during it. The two processed-name lists stop a segment or composite type from
 * being defined twice. Finally the lists are appended under the schema root in a fixed section
 * order.
 */
package com.lanbelor.ihe.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/* This class is a tool for serializing an HL7 v2 XML profile to an XML Schema Definition (XSD). */
public class XSDGeneratorFromXMLProfile {

	/**
	 * Output buckets filled by the process methods and emitted by generateXSD; they only hold
	 * valid data after generateXSD has reset them.
	 */
	private static List<Element> generatedGroupElements;

	private static List<Element> generatedSegmentElements;

	private static List<Element> generatedFieldElements;

	private static List<Element> generatedCompositeDataTypeElements;

	private static List<Element> generatedComponentElements;

	/**
	 * Datatype names whose complexType has already been generated; processField and
	 * processCompositeDataType check it so each is built once per call.
	 */
	private static List<String> processedCompositeDataTypes;

	/**
	 * Segment names already defined; a repeated segment gets a new reference but not a new
	 * definition.
	 */
	private static List<String> processedSegments;

	/**
	 * elementaryDataMap maps profile Datatype names to the base type written into xsd:restriction
	 * for leaf fields and components; a datatype absent from it is treated as composite.
	 */
	public static Document generateXSD(Document xmlProfile, String profileName,
			Map<String, String> elementaryDataMap) throws TransformationException {

		// A null document, a missing root or a root without HL7v2xStaticDef is rejected with
		// TransformationException before any static state is touched.
		if(xmlProfile==null || xmlProfile.getRootElement() == null
				|| xmlProfile.getRootElement().getChild("HL7v2xStaticDef")==null) {
			throw new TransformationException("Document not well formated");
		}
		// Fresh lists per call, so definitions from an earlier profile never carry into this
		// schema.
		generatedGroupElements = new ArrayList<Element>();

		generatedSegmentElements = new ArrayList<Element>();

		generatedFieldElements = new ArrayList<Element>();

		generatedCompositeDataTypeElements = new ArrayList<Element>();

		generatedComponentElements = new ArrayList<Element>();

		processedCompositeDataTypes = new ArrayList<String>();

		processedSegments = new ArrayList<String>();

		Document doc = new Document();

		Element rootElement = new Element("schema");

		doc.setRootElement(rootElement);

		// The root is xsd:schema, and the v2 XML namespace is the default namespace, the hl7
		// prefix and the target namespace. Unprefixed type and ref values therefore resolve to it.
		rootElement.setNamespace(Namespace.getNamespace("xsd",
				"http://www.w3.org/2001/XMLSchema"));

		rootElement
				.addNamespaceDeclaration(Namespace.getNamespace("urn:hl7-org:v2xml"));

		rootElement.addNamespaceDeclaration(Namespace.getNamespace("hl7",
				"urn:hl7-org:v2xml"));

		rootElement.setAttribute("targetNamespace", "urn:hl7-org:v2xml");

		Element messageDefElement = xmlProfile.getRootElement().getChild(
				"HL7v2xStaticDef");
		
		
		List<Element> profileElements = messageDefElement.getChildren();

		rootElement.addContent(new Comment("\n MESSAGE " + profileName + "\n"));

		Element sequenceElement = new Element("sequence", Namespace.getNamespace(
				"xsd", "http://www.w3.org/2001/XMLSchema"));

		Element complexElement = new Element("complexType", Namespace.getNamespace(
				"xsd", "http://www.w3.org/2001/XMLSchema"));

		// Example: profile ADT_A01 gives complexType ADT_A01.CONTENT and, further down, a
		// top-level element ADT_A01 of that type.
		complexElement.setAttribute("name", profileName + ".CONTENT");

		complexElement.addContent(sequenceElement);

		// Children other than Segment and SegGroup are skipped; top-level groups take profileName
		// as the prefix of their names.
		for (Element elt : profileElements) {

			if (elt.getName().equals("Segment")) {

				processSegment(elt, sequenceElement, profileName, elementaryDataMap);

			}
			if (elt.getName().equals("SegGroup")) {
				processGroup(elt, sequenceElement, profileName, elementaryDataMap);
			}
		}

		// Added after the loop, so the message type follows every group definition in the output.
		generatedGroupElements.add(complexElement);

		Element elt = new Element("element", Namespace.getNamespace("xsd",
				"http://www.w3.org/2001/XMLSchema"));

		elt.setAttribute("name", profileName);

		elt.setAttribute("type", profileName + ".CONTENT");

		generatedGroupElements.add(elt);

		// Sections come out as composite types, components, fields, segments, then groups, each
		// after its comment; addContent of a list appends its elements in list order.
		rootElement.addContent(new Comment("\n \t COMPOSITEDATATYPES \n"));

		rootElement.addContent(generatedCompositeDataTypeElements);

		rootElement.addContent(new Comment("\n \t COMPONENTS \n"));

		rootElement.addContent(generatedComponentElements);

		rootElement.addContent(new Comment("\n \t FIELDS \n"));

		rootElement.addContent(generatedFieldElements);

		rootElement.addContent(new Comment("\n \t SEGMENTS \n"));

		rootElement.addContent(generatedSegmentElements);

		rootElement.addContent(new Comment("\n \t GROUPS \n"));

		rootElement.addContent(generatedGroupElements);
		return doc;

	}

	/**
	 * Builds a named simpleType restricting the given base by maxLength. Example: name
	 * PID.5.CONTENT, type xsd:string and length 20 give a restriction on xsd:string with maxLength
	 * value 20.
	 */
	private static Element getMaxLengthElement(String name, String type,
			String length) {

		Element stringLengthsimpleTypeElement = new Element("simpleType",
				Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

		Element stringLengthRestrictionElement = new Element("restriction",
				Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

		stringLengthsimpleTypeElement.setAttribute("name", name);

		stringLengthRestrictionElement.setAttribute("base", type);

		Element stringMaxLengthElement = new Element("maxLength", Namespace
				.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

		stringMaxLengthElement.setAttribute("value", length);

		stringLengthRestrictionElement.addContent(stringMaxLengthElement);

		stringLengthsimpleTypeElement.addContent(stringLengthRestrictionElement);

		return stringLengthsimpleTypeElement;

	}

	/**
	 * Sets attributes and content only when the supplied lists are non-empty; otherwise the xsd
	 * element is left bare.
	 */
	private static Element getXSDElement(String elementName,
			List<Attribute> attributes, List<Element> children) {
		Element result = new Element(elementName, Namespace.getNamespace("xsd",
				"http://www.w3.org/2001/XMLSchema"));

		if (attributes != null && attributes.size() > 0) {

			result.setAttributes(attributes);

		}

		if (children != null && children.size() > 0) {

			result.setContent(children);

		}

		return result;

	}

	/**
	 * On the first sight of a segment name, defines segName.CONTENT and an element segName; every
	 * call then appends a reference with cardinality to groupElement.
	 */
	private static void processSegment(Element elt, Element groupElement,
			String groupName, Map<String, String> elementaryDataMap) {

		String segName = elt.getAttributeValue("Name");		
		if (!processedSegments.contains(segName)) {

			Element complexElement = new Element("complexType", Namespace
					.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

			Element sequenceElement = new Element("sequence", Namespace
					.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

			complexElement.setAttribute("name", segName + ".CONTENT");
			
		
			List<Element> elementList = elt.getChildren();
		
			// j counts only Field children, so fields are numbered 1, 2, 3 in order whatever other
			// children appear; the third Field of PID becomes PID.3.
			int j = 0;
			for (Element eltTmp : elementList) {

				if (eltTmp.getName().equals("Field")) {

					j++;

					processField(eltTmp, sequenceElement, segName + "." + j,
							elementaryDataMap);

				}

			}

			complexElement.addContent(sequenceElement);

			generatedSegmentElements.add(complexElement);

			Element declarationElement = new Element("element", Namespace
					.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

			declarationElement.setAttribute("name", segName);

			declarationElement.setAttribute("type", segName + ".CONTENT");

			generatedSegmentElements.add(declarationElement);

			processedSegments.add(segName);

		}

		// Runs for repeated segments too, so each occurrence in the profile gets its own
		// reference.
		groupElement.addContent(processCardinality(elt, segName));

	}

	/**
	 * Maps Usage, Min and Max to occurrence limits on a ref element. X gives 0..0, R gives 1..Max,
	 * and C with nonzero Min is wrapped in an optional sequence; every other case gives 0..Max. A
	 * Max of * becomes unbounded.
	 */
	private static Element processCardinality(Element sourceElement,
			String elementRef) {

		Element targetElement = new Element("element", Namespace.getNamespace(
				"xsd", "http://www.w3.org/2001/XMLSchema"));

		targetElement.setAttribute("ref", elementRef);

		String usage = sourceElement.getAttributeValue("Usage");

		// Stays 0 when Min cannot be converted to an integer; the error is printed and the method
		// carries on.
		int minoccurs = 0;

		try {
			minoccurs = sourceElement.getAttribute("Min").getIntValue();
		} catch (DataConversionException e) {

			e.printStackTrace();
		}

		if (usage.equals("X")) {

			targetElement.setAttribute("minOccurs", "0");

			targetElement.setAttribute("maxOccurs", "0");

			return targetElement;

		} else {
			// For R, Min is not consulted and minOccurs is fixed at 1.
			if (usage.equals("R")) {

				targetElement.setAttribute("minOccurs", "1");

				if (sourceElement.getAttributeValue("Max").equals("*")) {

					targetElement.setAttribute("maxOccurs", "unbounded");

				} else {

					targetElement.setAttribute("maxOccurs", sourceElement
							.getAttributeValue("Max"));

				}

				return targetElement;

			} else {

				// Example: Usage C, Min 1, Max * yields a 0..1 sequence holding the ref with
				// minOccurs 1 and maxOccurs unbounded, so the item is either absent or present at
				// least once. C with Min 0 falls to the last branch.
				if (usage.equals("C") && minoccurs != 0) {

					// conditional element wrapped in an optional sequence
					Element sequence = new Element("sequence", Namespace.getNamespace(
							"xsd", "http://www.w3.org/2001/XMLSchema"));

					sequence.setAttribute("minOccurs", "0");

					sequence.setAttribute("maxOccurs", "1");

					targetElement.setAttribute("minOccurs", "" + minoccurs);

					if (sourceElement.getAttributeValue("Max").equals("*")) {

						targetElement.setAttribute("maxOccurs", "unbounded");

					} else {

						targetElement.setAttribute("maxOccurs", sourceElement
								.getAttributeValue("Max"));

					}

					sequence.addContent(targetElement);

					return sequence;

				} else {

					// Reached by any usage other than X, R, or C with nonzero Min; the item
					// becomes optional with the profile's Max.
					targetElement.setAttribute("minOccurs", "0");
					
					if(sourceElement.getAttributeValue("Max").equals("*")) {
					  targetElement.setAttribute("maxOccurs", "unbounded");  
					}
					else
					   targetElement.setAttribute("maxOccurs", sourceElement.getAttributeValue("Max"));
						
					return targetElement;

				}

			}

		}

	}

	/**
	 * Appends the field's reference to the segment sequence first, then defines fieldName.CONTENT
	 * and an element fieldName.
	 */
	private static void processField(Element elt, Element sequenceElement,
			String fieldName, Map<String, String> elementaryDataMap) {

		sequenceElement.addContent(processCardinality(elt, fieldName));

		String type = elt.getAttributeValue("Datatype");
		
		// A field with Component children, or with a datatype missing from elementaryDataMap, gets
		// a complex type; otherwise it gets a length-restricted simple type.
		if (!(elt.getChildren("Component").size() == 0)
				|| !elementaryDataMap.containsKey(type)) {
			// The composite is built from the first field seen with that datatype; later fields of
			// the same datatype reuse it, and their own components are not read.
			if (!processedCompositeDataTypes.contains(type)) {

				processCompositeDataType(elt, elementaryDataMap);

			}

			Element contentElement = new Element("complexContent", Namespace
					.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

			Element complexElt = new Element("complexType", Namespace.getNamespace(
					"xsd", "http://www.w3.org/2001/XMLSchema"));

			complexElt.setAttribute("name", fieldName + ".CONTENT");

			Element extensionElement = new Element("extension", Namespace
					.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));

			extensionElement.setAttribute("base", type);

			contentElement.addContent(extensionElement);

			complexElt.addContent(contentElement);

			generatedFieldElements.add(complexElt);

		} else {

			// Example: Datatype ST mapped to xsd:string with Length 20 gives simpleType
			// PID.5.CONTENT restricting xsd:string to maxLength 20.
			generatedFieldElements.add(getMaxLengthElement(fieldName + ".CONTENT",
					elementaryDataMap.get(type), elt.getAttributeValue("Length")));

		}
		Element element = new Element("element", Namespace.getNamespace("xsd",
				"http://www.w3.org/2001/XMLSchema"));

		element.setAttribute("name", fieldName);

		element.setAttribute("type", fieldName + "." + "CONTENT");

		generatedFieldElements.add(element);

	}

	

	/**
	 * Group names chain from the parent, so group INSURANCE under profile ADT_A01 becomes
	 * ADT_A01.INSURANCE and a group inside it adds another dotted part. Groups are not
	 * deduplicated, so each occurrence adds its own type and element.
	 */
	private static void processGroup(Element elt, Element parentElement,
			String name, Map<String, String> elementaryDataMap) {

		String groupName = name + "." + elt.getAttributeValue("Name");
		Element element = new Element("complexType", Namespace.getNamespace(
				"xsd", "http://www.w3.org/2001/XMLSchema"));
		element.setAttribute("name", groupName + ".CONTENT");

		Element sequenceElement =
		                          new Element("sequence", Namespace.getNamespace("xsd",
		                					  "http://www.w3.org/2001/XMLSchema"));
		List<Element> elementList = elt.getChildren();
		
		// Children are handled before this group is stored, so nested groups land in
		// generatedGroupElements ahead of the group that contains them.
		for (int i = 0; i < elementList.size(); i++) {
			if (elementList.get(i).getName().equals("Segment")) {
				processSegment(elementList.get(i), sequenceElement, groupName,
						elementaryDataMap);
			}
			if (elementList.get(i).getName().equals("SegGroup")) {
				processGroup(elementList.get(i), sequenceElement, groupName,
						elementaryDataMap);
			}
		}
		Element declarationElement = new Element("element", Namespace
				.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));
		declarationElement.setAttribute("name", groupName);
		declarationElement.setAttribute("type", groupName + ".CONTENT");
		element.addContent(sequenceElement);
		generatedGroupElements.add(element);
		generatedGroupElements.add(declarationElement);
		// The reference to this group goes into the parent sequence only after all its children
		// are processed.
		parentElement.addContent(processCardinality(elt, groupName));

	}

	/**
	 * Builds a complexType named by Datatype whose sequence references dataType.1, dataType.2 and
	 * so on. It emits each component's type and element into generatedComponentElements, recursing
	 * into nested composites.
	 */
	private static void processCompositeDataType(Element elt,
			Map<String, String> elementaryDataMap) {

		String dataType = elt.getAttributeValue("Datatype");
		List<Element> elementList = elt.getChildren();
		Element clxElement = new Element("complexType", Namespace.getNamespace(
				"xsd", "http://www.w3.org/2001/XMLSchema"));
		clxElement.setAttribute("name", dataType);
		Element sqElement =
			                new Element("sequence", Namespace.getNamespace("xsd",
			                		"http://www.w3.org/2001/XMLSchema"));
		
		// j counts Component and SubComponent children together from 1; other children do not
		// advance it.
		int j = 1;
		for (int i = 0; i < elementList.size(); i++) {
			if (elementList.get(i).getName().equals("Component")|| elementList.get(i).getName().equals("SubComponent")) {
				String componentName = (dataType + "." + j);
				j++;
				
				Element tmpElement =
				                     new Element("element", Namespace.getNamespace("xsd",
				                				   "http://www.w3.org/2001/XMLSchema"));
				tmpElement.setAttribute("ref", componentName);
				
				String dataTypeUsage = elementList.get(i).getAttributeValue("Usage");
				
				// Component cardinality uses only Usage: X gives 0..0, R gives 1..1, anything else
				// 0..1; Min and Max are not read here.
				if(dataTypeUsage.equals("X")){
					
					tmpElement.setAttribute("minOccurs", "0");
				    tmpElement.setAttribute("maxOccurs", "0");
				}
				else
				   if(dataTypeUsage.equals("R")){
				   tmpElement.setAttribute("minOccurs", "1");
				   tmpElement.setAttribute("maxOccurs", "1");
				   }
				else
				   {
					tmpElement.setAttribute("minOccurs", "0");
					tmpElement.setAttribute("maxOccurs", "1");
				   }
				sqElement.addContent(tmpElement);
				String type = elementList.get(i).getAttributeValue("Datatype");
				// A datatype not yet generated is either an elementary leaf, defined by its
				// length, or a composite, which gets an extension type plus a recursive definition
				// of its own.
				if (!processedCompositeDataTypes.contains(type)) {
					// Elementary only when the component has no Component or SubComponent children
					// and its datatype is in elementaryDataMap.
					if (elementList.get(i).getChildren("Component").size() == 0 && elementList.get(i).getChildren("SubComponent").size() == 0
							&& elementaryDataMap.containsKey(type)) 
					{
						generatedComponentElements
								.add(getMaxLengthElement(componentName + ".CONTENT",
										elementaryDataMap.get(type), elementList.get(i)
												.getAttributeValue("Length")));
					} 
				else 
					{
					  Element element3 =
						new Element("complexType",
						Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));
					  element3.setAttribute("name", componentName + ".CONTENT");
					  Element contentElement =
					               new Element("complexContent",
					            		         Namespace.getNamespace("xsd","http://www.w3.org/2001/XMLSchema"));
					 Element extensionElement = new Element("extension",
											  Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));
					 extensionElement.setAttribute("base", type);
					 contentElement.addContent(extensionElement);
					 element3.addContent(contentElement);
					 generatedComponentElements.add(element3);
					 processCompositeDataType(elementList.get(i), elementaryDataMap);

					}
				}else{
					// The datatype is already generated, so the component type extends it without
					// recursing again.
					Element element3 =
						new Element("complexType",
						Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));
					  element3.setAttribute("name", componentName + ".CONTENT");
					  Element contentElement =
					               new Element("complexContent",
					            		         Namespace.getNamespace("xsd","http://www.w3.org/2001/XMLSchema"));
					 Element extensionElement = new Element("extension",
											  Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));
					 extensionElement.setAttribute("base", type);
					 contentElement.addContent(extensionElement);
					 element3.addContent(contentElement);
					 generatedComponentElements.add(element3);

				}
				
					// Every component, whichever branch ran, is declared as an element
					// componentName of type componentName.CONTENT.
					Element componentElt =
										   new Element("element", Namespace.getNamespace(
										                      "xsd", "http://www.w3.org/2001/XMLSchema"));
					componentElt.setAttribute("name", componentName);

					componentElt.setAttribute("type", componentName + ".CONTENT");

					generatedComponentElements.add(componentElt);

			}

		}
		
		clxElement.addContent(sqElement);
		generatedCompositeDataTypeElements.add(clxElement);
		// Recorded only after all components are handled, so the name is marked processed once its
		// definition is complete.
		processedCompositeDataTypes.add(dataType);
	}

}
