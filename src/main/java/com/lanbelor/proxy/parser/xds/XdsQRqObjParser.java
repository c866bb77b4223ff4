/*
 * Finds the AdhocQueryRequest under a DOM element, reads its one AdhocQuery id and the optional
 * ResponseOption attributes, and stores a wrapped query object on the owning XdsQRqParser. The
 * entry point is parseXdsQRq, which hands the element to handleOneChildElement. That method either
 * parses the element directly or lets parseObjects walk its children depth-first. The query object
 * is built by the holder's factory, chosen by the query id. No parse result is kept here; every
 * result goes through dataHolder.setXdsQRq.
 */
package com.lanbelor.proxy.parser.xds;

import com.lanbelor.proxy.parser.xds.objs.XdsQRq;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.dto.base.DtoOutputListner;

import javax.xml.soap.SOAPBody;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsQRqObjParser  {

	private DtoOutputListner    outputListener = null;
	private XdsQRqParser dataHolder = null;

	XdsQRqObjParser(DtoOutputListner outputListener, XdsQRqParser dataHolder) {
		this.outputListener = outputListener;
		this.dataHolder = dataHolder;
	}

	/**
	 * SOAPBody is itself an Element, so both branches run the same handler and differ only in the
	 * log text. A null element matches neither branch and nothing is parsed.
	 */
	void parseXdsQRq(Element element) throws Exception {
		if(element instanceof SOAPBody) {
			if(outputListener.shouldLogFine()) outputListener.fine("XdsQRqObjParser, parseXdsQRq, got SOAPBody to parse ");
			handleOneChildElement(element);
		}	else if(element instanceof Element) {
			if(outputListener.shouldLogFine()) outputListener.fine("XdsQRqObjParser, parseXdsQRq, got single Element to parse ");				
			handleOneChildElement(element);
		}		

	}

	private void handleOneChildElement(Node child) throws Exception {
		String node_name = child.getNodeName();     
		// The match is by substring, so a prefixed name such as "query:AdhocQueryRequest" also
		// matches.
		if(node_name.contains("AdhocQueryRequest")) {
			parseQRq((Element)child); //got "AdhocQueryRequest"
		} else {
			parseObjects((Element)child);	//else we go one more down			
		}
	}

	private void parseQRq(Element adhocQueryRequest) throws Exception {
	    // getElementsByTagNameNS searches all descendants, not just direct children, so a nested
	    // AdhocQuery anywhere below counts towards the single-element limit.
	    NodeList adhocQNl = adhocQueryRequest.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery");
		if(adhocQNl != null && adhocQNl.getLength() != 0) {
		    if(adhocQNl.getLength() > 1)
				throw new Exception("XdsQRqObjParser parseQRq: 'AdhocQueryRequest' found but more than one 'AdhocQuery' element with NS 'urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' found ");
		    NodeList rspOpt = adhocQueryRequest.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "ResponseOption");
		    String returnComposedObjects = null;
		    String returnType = null;
		    // If there is no ResponseOption element, both values stay null and are passed to
		    // XdsQRq that way.
		    if (rspOpt != null && rspOpt.getLength() > 0) {
		    	Element rspOptElement = (Element)rspOpt.item(0);
		    	returnComposedObjects = rspOptElement.getAttribute("returnComposedObjects");
		    	returnType = rspOptElement.getAttribute("returnType");
		    }
		    Element adhocQ = (Element)adhocQNl.item(0);		    
		    String queryID = adhocQ.getAttribute("id");
		    String queryName = ProxyUtil.getXdsQueryActionForID(queryID);
		    if(outputListener.shouldLogFine()) outputListener.fine("XdsQRqObjParser, parseQRq, found AdhocQueryRequest with id :" + queryID + ", name :" + queryName);
			if(queryID != null) {
					XdsQRq<?> queryRq = null;
					// One id gets the factory's QGetAll object, three ids share QFindDocs, and any
					// other id is wrapped as an unsupported query. XdsQRqParser.resultFound treats
					// an unsupported query as no result.
					if(queryID.equals("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3")){
						queryRq = new XdsQRq<>(dataHolder.getObjFac().createQGetAll(adhocQ), queryID, queryName, returnComposedObjects, returnType);
					} else if(
							queryID.equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d")||
							queryID.equals("urn:uuid:f2072993-9478-41df-a603-8f016706efe8")||
							queryID.equals("urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f")) {
						queryRq = new XdsQRq<>(dataHolder.getObjFac().createQFindDocs(adhocQ), queryID, queryName, returnComposedObjects, returnType);
					} else {
						queryRq = new XdsQRq<>(dataHolder.getObjFac().createUnsupportedQuery(adhocQ), queryID, queryName, returnComposedObjects, returnType);
					}
					// This replaces any query stored earlier. parseObjects keeps scanning siblings
					// after a match, so with several AdhocQueryRequest elements the last one
					// parsed wins.
					dataHolder.setXdsQRq(queryRq);
				if(outputListener.shouldLogFine()) outputListener.fine("XdsQRqObjParser, parseQRq add QueryRq :" + queryRq.getqRqName());
			} else
				throw new Exception("XdsQRqObjParser parseQRq: 'AdhocQueryRequest' found but queryID == NULL");
		} else
			throw new Exception("XdsQRqObjParser parseQRq: 'AdhocQueryRequest' found but 'AdhocQuery' element with NS 'urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' is NULL ");
		
	}

	/**
	 * The walk is depth-first. It does not descend into an element that matched AdhocQueryRequest,
	 * but it continues with that element's siblings.
	 */
	private void parseObjects(Element soap_body) throws Exception {
		Node child = soap_body.getFirstChild();
		while (child != null) {			
			if (child.getNodeType() == Node.ELEMENT_NODE) {     
				String node_name = child.getNodeName();     
				if(node_name.contains("AdhocQueryRequest")) {
					parseQRq((Element)child); //got "AdhocQueryRequest"
				} else {
					parseObjects((Element)child);	//else we go one more down 	  			
				}   
			}
			child = child.getNextSibling();
		}

	}

}
