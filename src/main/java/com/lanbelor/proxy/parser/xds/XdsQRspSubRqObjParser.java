/*
 * Walks the DOM of a query response or submit request and turns each object under a
 * RegistryObjectList into a document, submission set, folder or association. Each object is built
 * by the holder's factory and added to the holder's collections. parseXdsQueryOrSubmit starts from
 * each element child of a SOAPBody, or from a single element itself. handleOneChildElement and
 * parseObjects then recurse depth-first until they reach elements whose name contains
 * RegistryObjectList. Every such list found is parsed, so objects from several lists add up in the
 * same holder. Each factory call also receives the holder's current collection of that kind.
 */
package com.lanbelor.proxy.parser.xds;

import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.melvitro.dto.base.DtoOutputListner;

import javax.xml.soap.SOAPBody;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XdsQRspSubRqObjParser  {

	private DtoOutputListner    outputListener = null;
	private XdsQRspSubRqParser dataHolder = null;

	XdsQRspSubRqObjParser(DtoOutputListner outputListener, XdsQRspSubRqParser dataHolder) {
		this.outputListener = outputListener;
		this.dataHolder = dataHolder;		
	}

	void parseXdsQueryOrSubmit(Element element) throws Exception {
		if(element instanceof SOAPBody) {
			if(outputListener.shouldLogFine()) outputListener.fine("XdsQRspSubRqObjParser, parseXdsQueryOrSubmit, got SOAPBody to parse ");
			// Unlike the query parser, the SOAPBody branch visits each element child of the body,
			// not the body itself.
			Node child = element.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE)			 
					handleOneChildElement(child);
				child = child.getNextSibling();
			}	
		}	else if(element instanceof Element) {
			if(outputListener.shouldLogFine()) outputListener.fine("XdsQRspSubRqObjParser, parseXdsQueryOrSubmit, got single Element to parse ");				
			handleOneChildElement(element);
		}		

	}

	private void handleOneChildElement(Node child) throws Exception {
		String node_name = child.getNodeName();     
		if(node_name.contains("RegistryObjectList")) {
			parseRegistryObjectList((Element)child); //got "RegistryObjectList", in Query this element (node) is not always available
		} else {
			parseObjects((Element)child);	//else we go one more down 	  			
		}
	}




	private void parseRegistryObjectList(Element RegistryObjectList) throws Exception {

		Node child = RegistryObjectList.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element)child;
				String node_name = child.getNodeName();     
				// Names are matched by substring in this order, so an element matching an earlier
				// check never reaches a later one. Unmatched elements are skipped, and there is no
				// recursion inside the list.
				if(node_name.contains("ExtrinsicObject")) { //document
					XdsDoc doc = dataHolder.getObjFac().createDoc(elem, dataHolder.getDocs());
					dataHolder.addDoc(doc);
					if(outputListener.shouldLogFine()) outputListener.fine("XdsQRspSubRqObjParser, parseRegistryObjectList ExtrinsicObject found added XdsDoc :"+doc.getId());
				}  
				else if(node_name.contains("RegistryPackage")) { //submission SubSet or folder

					// Every RegistryPackage is first built as a subset so that its external
					// identifiers can be checked. A folder is then built again from the same
					// element, takes the subset's cached identifiers, and the subset is never
					// added.
					XdsSubSet subSet = dataHolder.getObjFac().createSubSet(elem, dataHolder.getSubsets());
					if(isFolder(subSet)) {
						XdsFolder folder = dataHolder.getObjFac().createFolder(elem, dataHolder.getFodlers());
						folder.setExternalIdentifiers_cache(subSet.getExternalIdentifiers_cache());
						subSet = null;
						dataHolder.addFolder(folder);
						if(outputListener.shouldLogFine()) outputListener.fine("XdsQRspSubRqObjParser, parseRegistryObjectList RegistryPackage found added XdsFolder :"+folder.getId());
					} else {
						dataHolder.addSubSet(subSet);
						if(outputListener.shouldLogFine()) outputListener.fine("XdsQRspSubRqObjParser, parseRegistryObjectList RegistryPackage found added XdsSubSet :"+subSet.getId());
					}
				}
				else if(node_name.contains("Association")) {
					XdsAssoc assoc = dataHolder.getObjFac().createAssoc(elem, dataHolder.getAssocs());
					dataHolder.addAssoc(assoc);
					if(outputListener.shouldLogFine()) outputListener.fine("XdsQRspSubRqObjParser, parseRegistryObjectList Association found added XdsAssoc :"+assoc.getId());
				}
			}
			child = child.getNextSibling();
		}	

	}

	private void parseObjects(Element soap_body) throws Exception {
		Node child = soap_body.getFirstChild();
		while (child != null) {			
			if (child.getNodeType() == Node.ELEMENT_NODE) {     
				String node_name = child.getNodeName();     
				if(node_name.contains("RegistryObjectList")) {
					parseRegistryObjectList((Element)child); //got "RegistryObjectList", in Query this element (node) is not always available
				} else {
					parseObjects((Element)child);	//else we go one more down 	  			
				}   
			}
			child = child.getNextSibling();
		}

	}
	
	/**
	 * Any non-null value returned for the given identification scheme marks the package as a
	 * folder; the second argument is passed as null.
	 */
	private boolean isFolder(XdsObjBase obj) throws Exception {
		String extVal = XdsResultReader.getSpecifiedExternalIdentifierValue(
				obj,
				null,
				"urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a");
		return (extVal != null);
	}

}
