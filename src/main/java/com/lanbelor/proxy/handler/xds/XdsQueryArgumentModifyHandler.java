/*
 * Rewrites the rim AdhocQuery of an XDS stored-query request, driven by the configured
 * argumentsToAddMap. handleRq turns that string into a CodeMap, takes the request parser from the
 * transaction cache and finds the first AdhocQuery under the parser's element. For each map entry
 * it calls addAttribute or removeAttribute, chosen by the key's prefix, with the entry's display
 * text as a comma-separated value list. Both helpers find the slot's current nodes through the
 * parser's value and tag maps, edit the DOM directly, and then drop the key from the parser's tag
 * map.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagStringList;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsQueryArgumentModifyHandler extends ProxyRqBaseInjectionHandler {
	
	public XdsQueryArgumentModifyHandler() throws Exception, ClassNotFoundException {
		super();
	}

	// RegistryStoredQuery ADD additional elment or modify search criteria
	//		<xdsb:RegistryStoredQuery home="1.6.100.33.60.1" id="urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d">
	//		<rim:AdhocQuery xmlns:rim="urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0" id="urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d">
	//		<rim:Slot name="$XDSSubmissionSetUniqueId">
	//		<rim:ValueList>
	//		<rim:Value>('1.1.1.1.1.1')</rim:Value>
	//		</rim:ValueList>
	//		</rim:Slot>
	// @TODO XdsQueryArgument modification must be handled generic, for the moment, must be modified for every new used Style
	
	// argumentsToAddMap='$XDSSubmissionSetUniqueId = ('1.1.1.1.1.1','1.1')
	// a key without ADD:/REMOVE: prefix is handled as ADD
	
	@Override
	public boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		String argumentsToAddMap = this.getCfgValueStr("argumentsToAddMap");
		log.addInfo("XdsQueryArgumentModifyHandler start for action :"+trans.getAction().getRqAction()+", argumentsToAddMap :"+argumentsToAddMap);
		// Each key is a slot name such as $XDSSubmissionSetUniqueId, optionally prefixed with ADD:
		// or REMOVE:, and its CodeItem display text holds the values.
		CodeMap cm = this.getCodeMap(argumentsToAddMap, true);
		// Edits below are made on the DOM this cached parser wraps, and the AdhocQuery is looked
		// up under its element.
		XdsQRqParser parser = TransactionCache.getXdsMParserQRq(trans.getRqMessage().getSOAPBody(), trans);
		log.addFine("XdsQueryArgumentModifyHandler found :"+cm.size()+", argumetns to add");
		if (log.shouldLogFine()) {
			// The parser is only serialised when fine logging is on, so the cost is not paid
			// otherwise.
			log.addFine("XdsQueryArgumentModifyHandler original query RQ :" + parser.toString(new XdsObjToStringCfg(true,false,true)));
		}
		Element queryRq = getQueryRq(parser);
		
		Iterator<String> it = cm.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// For key "$XDSSubmissionSetUniqueId" with display "1.1.1.1.1.1,1.1", both values are
			// handled in one call.
			String val = ((CodeItem) cm.get(key)).getDisplay();
			log.addFine("XdsQueryArgumentModifyHandler handle key :"+key + ", val :"+val);
			// The prefix is stripped before the call, so "REMOVE:$XDSDocumentEntryStatus" reaches
			// the helper as "$XDSDocumentEntryStatus".
			if (key.startsWith("ADD:")) {
				this.addAttribute(queryRq, key.replaceAll("ADD:", ""), val, parser, log);
			} else if (key.startsWith("REMOVE:")) {
				this.removeAttribute(queryRq, key.replaceAll("REMOVE:", ""), val, parser, log);
			} else {
				this.addAttribute(queryRq, key.replaceAll("ADD", ""), val, parser, log);
			}
		}
		if (log.shouldLogFine()) {
			log.addFine("XdsQueryArgumentModifyHandler new query RQ :" + parser.toString(new XdsObjToStringCfg(true,false,true)));
		}
		// Unlike the parser dumps above, this serialised AdhocQuery is written at info level on
		// every call.
		log.addInfo("XdsQueryArgumentModifyHandler new queryRq :"+ProxyUtil.elemToString(queryRq));
		
		
		return false;
	}
	
	
	/**
	 * Adds values to a list-valued slot. With no existing nodes it builds a new Slot, ValueList
	 * and Value elements and appends the Slot after the AdhocQuery's current children. Otherwise
	 * the new Value elements go into the existing ValueList. Any tag other than a classification
	 * or string list throws before the DOM is touched.
	 */
	public static void addAttribute(Element queryRq, String key, String val, XdsQRqParser parser, ArchiveLogMessage log) throws Exception {
		// For list tags the reference is a list of nodes, each sitting inside a rim:Value, so the
		// first node's grandparent is the ValueList.
		Object xmlRef = parser.getXdsQRq().getqRq().getValue(key).getXmlRef();
		XdsTagBase tag = parser.getXdsQRq().getqRq().getTagFromReaderMap(key);
		if (tag instanceof XdsTagClassificationList || tag instanceof XdsTagStringList) {
			@SuppressWarnings("unchecked")
			ArrayList<org.w3c.dom.Node> elems = (ArrayList<org.w3c.dom.Node>) xmlRef;
			
			if (elems == null || elems.size() == 0) {
				log.addInfo("XdsQueryArgumentModifyHandler addAttribute, key NOT exists :"+key+", add Slot,ValueList and Value :"+val);
				// The elements are created in the rim namespace without a prefix, and the slot's
				// name attribute is the bare key.
				Element slot = queryRq.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
				slot.setAttribute("name", key);
				
				Element ValueList = queryRq.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
				// Parts are not trimmed, so "a, b" gives the texts "('a')" and "(' b')".
				String[] vals = val.split(",");
				for (int i = 0; i < vals.length; i++) { 
					Element Value = queryRq.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
					Value.setTextContent("('" + vals[i] + "')");
					ValueList.appendChild(Value);
				}
				slot.appendChild(ValueList);
				
				queryRq.appendChild(slot);
			} else {
				log.addInfo("XdsQueryArgumentModifyHandler addAttribute, key exists :"+key+", add Value '"+val+"' to ValueList ");
				Element ValueList = (Element) elems.get(0).getParentNode().getParentNode();
				String[] vals = val.split(",");
				for (int i = 0; i < vals.length; i++) { 
					Element Value = ValueList.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",  "Value");
					ValueList.appendChild(Value);
					Value.setTextContent("('" + vals[i] + "')");
				}
			}
		} else {
			throw new Exception("XdsQueryArgumentModifyHandler addAttribute, only XdsTagClassificationList and XdsTagStringList supported right now !");
		}
		// The key is dropped from the parser's tag map after the change, so that map no longer
		// holds the pre-edit entry for this slot.
		parser.getXdsQRq().getqRq().getTagMap().remove(key);
	}
	
	

	
	/**
	 * Removes a whole slot or single values from it. An empty or null val removes the Slot and
	 * clears the parser's cache. Otherwise every ValueList child whose text fully matches any
	 * comma-separated part, read as a regular expression, is removed. Because String.matches needs
	 * a whole-string match, a pattern must cover the parentheses and quotes, e.g. "\\('1\\.1'\\)"
	 * or ".*1\\.1.*". A pattern cannot contain a comma, since val is split on commas first.
	 */
	public static void removeAttribute(Element queryRq, String key, String val, XdsQRqParser parser, ArchiveLogMessage log) throws Exception {
		Object xmlRef = parser.getXdsQRq().getqRq().getValue(key).getXmlRef();
		XdsTagBase tag = parser.getXdsQRq().getqRq().getTagFromReaderMap(key);
		if (tag instanceof XdsTagClassificationList || tag instanceof XdsTagStringList) {
			@SuppressWarnings("unchecked")
			ArrayList<org.w3c.dom.Node> elems = (ArrayList<org.w3c.dom.Node>) xmlRef;
			
			// If the slot is absent the DOM is left alone, but the key is still removed from the
			// tag map below.
			if (elems == null || elems.size() <= 0) {
				// NOTHOING TO DO
			} else {
				if (val == null || val.length() == 0) {
					log.addInfo("XdsQueryArgumentModifyHandler removeAttribute, whole element :"+key);
					// Walks node, Value, ValueList, Slot, and the Slot's parent then removes the
					// Slot.
					elems.get(0).getParentNode().getParentNode().getParentNode().getParentNode().removeChild(elems.get(0).getParentNode().getParentNode().getParentNode());
					parser.getXdsQRq().getqRq().clearCacheParserCache();
				} else {
					log.addInfo("XdsQueryArgumentModifyHandler removeAttribute, key exists :"+key+", try to remove Value '"+val+"' from ValueList ");
					Element ValueList = (Element) elems.get(0).getParentNode().getParentNode();
					NodeList nl = ValueList.getChildNodes();
					int len = nl.getLength();
					// walk backwards, the live NodeList shifts on removal
					for (int i = len - 1; i >= 0; i--) {
						Node node = nl.item(i);
						// Every child is tested, including whitespace text nodes between Value
						// elements, which only go if a pattern matches their text.
						if (node != null) {
							String value = node.getTextContent();
							String[] vals = val.split(",");
							for (int j = 0; j < vals.length; j++) {
								if (value.matches(vals[j])) {
									log.addInfo("XdsQueryArgumentModifyHandler removeAttribute, for key :"+key+", value match :"+value);
									// After removal the node is gone, so the inner loop stops at
									// the first matching pattern.
									ValueList.removeChild(node);
									break;
								}
							}
						}
					}
				}
			}
		} else {
			throw new Exception("XdsQueryArgumentModifyHandler removeAttribute, only XdsTagClassificationList and XdsTagStringList supported right now !");
		}
		parser.getXdsQRq().getqRq().getTagMap().remove(key);
	}
	
	/**
	 * Returns the first AdhocQuery in the rim 3.0 namespace below the parser's element, in
	 * document order, and throws if there is none.
	 */
	public static Element getQueryRq(XdsQRqParser parser) throws Exception {
		NodeList nl = parser.getElement().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery");
		if (nl == null || nl.getLength() == 0) {
			throw new Exception("XdsQueryArgumentModifyHandler NO AdhocQuery with NS 'urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' FOUND in message");
		}
		return (Element) nl.item(0);
	}


}
