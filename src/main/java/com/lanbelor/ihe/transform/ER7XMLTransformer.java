/*
 * Encodes a HAPI HL7 v2 Message as XML with DefaultXMLParser, rebuilds that W3C DOM as a JDOM
 * Document, then prunes leaf elements whose text is blank. The steps run in a fixed order. A
 * recursive walk first records the path of each blank leaf. The v2 XML namespace is then added.
 * Only after that are the recorded paths evaluated, with an hl7v2 prefix bound to that namespace,
 * and the matched elements removed.
 */
package com.lanbelor.ihe.transform;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;

import com.lanbelor.xml.tools.JDomXPathCalculator;
import com.lanbelor.xml.tools.XMLTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.input.DOMBuilder;
import org.jdom.xpath.XPath;

public class ER7XMLTransformer  
{
	private static String DEFAULT_HL7V2_NAMESPACE_PREFIX = "hl7v2";
    private static String DEFAULT_HL7V2_NAMESPACE = "urn:hl7-org:v2xml"; 
    /**
     * Paths of blank leaf elements, in the order postProcessElement meets them;
     * removeUnusedElements consumes them.
     */
    private List<String> xpathElementsToBeDeleted;

    /**
     * Private: each transform call builds its own instance, so the path list starts empty for
     * every message.
     */
    private ER7XMLTransformer() {
        super();
        xpathElementsToBeDeleted = new ArrayList<String>();
    }

    public static Document transform(Message message) throws HL7Exception, JDOMException, IOException  {

        if (message == null) {
            return null;
        }
        ER7XMLTransformer transformer = new ER7XMLTransformer();

        DefaultXMLParser defaultXMLParser = new DefaultXMLParser();
        DOMBuilder domBuilder = new DOMBuilder();
        Document result = domBuilder.build(defaultXMLParser.encodeDocument(message));

        transformer.postProcess(result);

        return result;
    }


    private void postProcess(Document hl7Document) {
        postProcessElement(hl7Document.getRootElement());
        XMLTools.addNamespace(hl7Document, DEFAULT_HL7V2_NAMESPACE);
        removeUnusedElements(hl7Document);        
    }            
    @SuppressWarnings("unchecked")
	private void removeUnusedElements(Document hl7Document) {
        // Walks the list backwards, so leaves later in document order are removed before earlier
        // ones. A parent left empty by these removals stays, because paths were gathered before
        // any removal.
        for(int i = xpathElementsToBeDeleted.size() - 1; i >= 0; i--) {
            String xpath = xpathElementsToBeDeleted.get(i);
            Object hl7v2Node;
            try {
                xpath = XMLTools.addNamespacePrefixInXPath(xpath, DEFAULT_HL7V2_NAMESPACE_PREFIX);
                XPath hl7elementXPath = XPath.newInstance(xpath);
                hl7elementXPath.addNamespace(DEFAULT_HL7V2_NAMESPACE_PREFIX, DEFAULT_HL7V2_NAMESPACE);
                // Only the first match of each path is removed, and a match that is not an Element
                // is ignored.
                hl7v2Node = hl7elementXPath.selectSingleNode(hl7Document);
                if (hl7v2Node != null && hl7v2Node instanceof Element) {
                    Element elt = (Element)hl7v2Node;                 
                    Parent parent = elt.getParent();
                    parent.removeContent(elt);
                }  
            } catch(JDOMException e) { 
            	// A path that fails to compile or evaluate is printed and skipped, and the loop
            	// goes on with the next one.
            	e.printStackTrace();
            }     
        }   
    }
    @SuppressWarnings("unchecked")
	private void postProcessElement(Element elt) {
        List<Element> childen = elt.getChildren();
        // Elements with children are never collected themselves; only their leaves are tested.
        if (childen == null || childen.size() == 0) {      
        	// leaf elements without text are collected for removal
        	if(elt.getText()==null || elt.getText().trim().equals("")) {
	        	String xpath = JDomXPathCalculator.getElementXPath(elt);
	            xpathElementsToBeDeleted.add(xpath);
        	}
        }
        else { 
            for(Element child : childen) {
                postProcessElement(child);
            }
        }
    }
 
}
