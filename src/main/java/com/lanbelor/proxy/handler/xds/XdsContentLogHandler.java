/*
 * Builds a content audit record for an XDS transaction once its response or error is handled, and
 * hands it to the audit logger as one LogEvent whose long message is the serialized XML. handleLog
 * picks the submit, retrieve or query path from the action name. Each path appends a Data element
 * with Request and Response sections made of Item, valueList and value elements taken from parsed
 * XDS metadata. Which metadata keys are written comes from config entries named after the action
 * plus "_RQ" or "_RSP". An optional code map per key comes from entries named "CodeMap_" plus the
 * key. Parsers are obtained through TransactionCache with the current transaction.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.proxy.cache.ProxyXdsCacheResourceDto;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.general.ContentLogHandlerBase;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsAssocs;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.proxy.ProxyCachDto;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.util.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsContentLogHandler extends ContentLogHandlerBase {
	
	public XdsContentLogHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	/**
	 * Writes the content log for a normal response and always returns false, the same result
	 * handleError gives after it logs.
	 */
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		handleLog(trans, service);
		return false;
	}
	
	@Override
	public boolean handleError(ProxyTransaction trans, ProxyService service) throws Exception {
		if(trans.getProxyException() == null){
			throw new Exception("XdsContentLogHandler handleError was called but trans.getProxyException == NULL :" + trans + "\n service:" + service);
		}else{
			trans.log().addInfo("XdsContentLogHandler handleError called, start create audit, error :" + trans.getProxyException().getMessage());
			handleLog(trans, service);
			return false;
		}
	}
	
	/**
	 * The base XML is built before the action is known, so an unsupported action still builds it
	 * but only logs a warning and audits nothing. Matching is by substring, tested in this order:
	 * Register, Retrieve, Query. An action containing "Register", such as
	 * "ProvideAndRegisterDocumentSet", takes the submit path even if it also contains one of the
	 * later words.
	 */
	private void handleLog(ProxyTransaction trans, ProxyService service) throws Exception {
		Document doc = getBaseXml(trans, service);
		String action = extractAction(trans);
		LogEvent le;
		if (action.indexOf("Register") != -1) {
			le = new LogEvent(ArchiveLogMessage.LEVEL_CONTENT,
							new Action("ContentLogRegisterDoc"),
							"storeContentLog", "EldaZo", null, null, true);
			handleSubmit(doc, action, trans, le);
		} else if (action.indexOf("Retrieve") != -1) {
			le = new LogEvent(ArchiveLogMessage.LEVEL_CONTENT,
							new Action("ContentLogRetrieveDoc"),
							"storeContentLog", "EldaZo", null, null, true);
			handleRetrieve(doc, action, trans, le);
		} else if (action.indexOf("Query") != -1) {
			le = new LogEvent(ArchiveLogMessage.LEVEL_CONTENT,
							new Action("ContentLogQueryDoc"),
							"storeContentLog", "EldaZo", null, null, true);
			handleQuery(doc, action, trans, le);
		}else{
			le = null;
			trans.log().warn("unsupported action '" + action + "' for contentLogHandler");
		}
		
		// The long message is serialized only after the path-specific handler has appended its
		// elements, so the audit text includes them.
		if(le != null){
			trans.log().info("commit ArchiveLogMessage - ContentLog for XDS action :" + action);
			le.setLongMessage(ArchiveLogMessage.xmlToString(doc));
			LogFactory.getAuditLogger("EldaZo").log(le);
		}		
	}
	
	/**
	 * Adds the Request section for a submission. The workflow ID, the SpecificType attribute and
	 * one Item per submitted document all come from the request body parser.
	 */
	private void handleSubmit(Document doc, String action, ProxyTransaction trans, LogEvent le) throws Exception {
		Element data = (Element) doc.getDocumentElement().appendChild(doc .createElement("Data"));
		data.setAttribute("Type", "XdsSubmit");
		
		XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
		
		/* workflow ID is the patient ID of the first submission set */
		XdsSubSets subsets = parser.getSubsets();
		// With no submission set the workflow ID stays unset on the event.
		if (subsets.size() > 0) {
			le.setWorkflowID(XdsSubSet.T_PatId.getXValue(subsets.get(0)).value());
		}
		
		Element request = (Element) data.appendChild(doc.createElement("Request"));
		if (!parser.resultFound()) {
			request.setAttribute("Info", "XdsQRspSubRqParser no request result found");
		} else {
			// SpecificType is only set when the parser found a result, as a comma-joined list from
			// getSubmitTypes.
			data.setAttribute("SpecificType", getSubmitTypes(parser, trans));
			String cm = getCfgValueStr(action + "_RQ");
			if (cm == null || cm.length() == 0) {
				trans.log().addWarn("XdsContentLogHandler - NO cfg found for '" + action + "_RQ" + "' ");
			}else{				
				// The config value is a comma-separated key list such as "a,b" and is split
				// without trimming, so spaces around commas become part of the key.
				String[] keys = cm.split(",");
				XdsDocs docs = parser.getDocs();
				for (int i = 0; i < docs.size(); i++) {
					Element item = (Element)request.appendChild(request.getOwnerDocument().createElement("Item"));
					item.setAttribute("id", i + "");
					item.setAttribute("Type", "XdsDocument");
					// Every submitted document gets the patient ID recorded on the transaction
					// log, not one read from the document itself.
					item.setAttribute("PatID", trans.log().getPatID());
					HashMap<String, XdsTagBase> readerMap = docs.get(i).getReaderMap();
					for (int k = 0; k < keys.length; k++) {
						String key = keys[k];
						String codeMapVal = getCfgValueStr("CodeMap_" + key, null);
						XdsTagBase tag = readerMap.get(key);
						// The key position k is used as the valueList id, so ids follow the config
						// order and leave gaps where a document has no value for a key.
						handleXdsValue(docs.get(i).getValue(tag), tag, codeMapVal, item, k);
					}
				}
			}			
		}		
	}	
	
	/**
	 * Writes one request Item listing the requested unique IDs. The response side then comes
	 * either from a SOAP query result via handleDocument or from cached resources rebuilt from
	 * stored XML.
	 */
	private void handleRetrieve(Document doc, String action, ProxyTransaction trans, LogEvent le) throws Exception {
		Element data = (Element)doc.getDocumentElement().appendChild(doc.createElement("Data"));
		data.setAttribute("Type", "XdsRetrieve");
		Element request = (Element)data.appendChild(doc.createElement("Request"));
		Element item = (Element)request.appendChild(request.getOwnerDocument().createElement("Item"));
		item.setAttribute("Type", "XdsRetrieveRequest");
		item.setAttribute("id", "0");
		
		ArchiveLogMessage log = trans.log();
		String stra[] = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), log, true);
		// The tag display map is optional; when it is null the TagDisplay attribute is left out
		// here and below.
		CodeMap cmTags = getCodeMap("XdsTags", false);
		if(stra == null || stra.length == 0){
			log.addWarn("XdsContentLogHandler - found NO UniqueIds in RetrieveRq..... do nothing .....");
		}else{
			Element e = (Element)item.appendChild(item.getOwnerDocument().createElement("valueList"));
			e.setAttribute("id", "0");
			// The uniqueID valueList uses this fixed tag id, since the IDs come from the retrieve
			// request and not from a parsed document tag.
			e.setAttribute("TagID", "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab");
			e.setAttribute("TagName", "uniqueID");
			if(cmTags != null){
				e.setAttribute("TagDisplay", cmTags.getCIValue("uniqueID", "uniqueID"));
			}
			
			// Each requested unique ID becomes its own value element, in request order.
			for (int i = 0; i < stra.length; i++) {
				e.appendChild(e.getOwnerDocument().createElement("value")).setTextContent(stra[i]);
			}
			
			// try to read documents from cache
			Object obj = XdsUtil.getAttributeCacheForUIDs(stra, this.getCIValue(this.getHandlerCfgMap(), "usedXdsAttributeCacheHandler"), true, trans);
			
			// The cache lookup yields either a SOAPMessage or a list of cache entries. The SOAP
			// branch lets handleDocument add its own Response element, so only the list branch
			// creates one here.
			if(obj instanceof SOAPMessage){
				log.addInfo("XdsContentLogHandler - usedXdsAttributeCacheHandler == null, use XDSQuery result to create document list ...... ");
				handleDocument((SOAPMessage)obj, data, action, trans, le);						
			}else{
				Element response = (Element)data.appendChild(doc.createElement("Response"));
				String cm = getCfgValueStr(action + "_RSP");
				if (cm == null || cm.length() == 0) {
					trans.log().addWarn("XdsContentLogHandler - NO cfg found for '" + action + "_RSP" + "' ");
				}else{				
					String[] keys = cm.split(",");
					
					// Each list entry is cast to ProxyXdsCacheResourceDto, so the list must hold
					// only that type.
					ArrayList<ProxyCachDto> listCache = (ArrayList)obj;
					XmlReader xReader = new XmlReader();
					ProxyXdsCacheResourceDto dto;
					InterceptorResource interRes;
					for (int i = 0; i < listCache.size(); i++) {
						dto = (ProxyXdsCacheResourceDto)listCache.get(i);
						log.addInfo("XdsContentLogHandler - createXmlFromStr and deSerialize InterceptorResource from XML :" + dto.getId());
						
						// Rebuilds the cached resource from the XML in the entry's data buffer so
						// that its XACML attributes can be matched to the configured keys.
						interRes = InterceptorResource.deSerializeFromXml( xReader.read(((ProxyXdsCacheResourceDto)listCache.get(i)).getDataBuffer()).getDocumentElement());
						//create document xml
						HashMap<String, XdsTagBase> readerMap = XdsDoc.getReaderMapS();
						item = (Element)response.appendChild(response.getOwnerDocument().createElement("Item"));
						item.setAttribute("id", i + "");
						item.setAttribute("Type", "XdsDocument");
						item.setAttribute("PatID", dto.getPatientID());
						// The workflow ID is overwritten for each cached entry, so the last
						// entry's patient ID is the one kept.
						le.setWorkflowID(dto.getPatientID());					
						
						for (int k = 0; k < keys.length; k++) {
							String key = keys[k];
							String codeMap = getCfgValueStr("CodeMap_" + key, null);
							XdsTagBase tag = readerMap.get(key);
							e = (Element)item.appendChild(item.getOwnerDocument().createElement("valueList"));
							e.setAttribute("id", k + "");
							e.setAttribute("TagID", tag.getId());
							e.setAttribute("TagName", tag.getName());					
							if(cmTags != null){
								e.setAttribute("TagDisplay", cmTags.getCIValue(tag.getName(), tag.getName()));
							}
							
							ArrayList<XACMLAttribute> attribs = interRes.getAttributes();
							String value = null;
							// Every attribute whose XDS id equals the key adds a value element, so
							// a multi-valued attribute produces several values.
							for (int j = 0; j < attribs.size(); j++) {
								log.finest("XdsContentLogHandler - retrieve - key :" + key + " / " + attribs.get(j));
								if(key.equals(attribs.get(j).getXdsId())){
									value = attribs.get(j).getValue().encode();
									Element n = (Element)e.appendChild(e.getOwnerDocument().createElement("value"));
									n.setTextContent(value);
									//CodeMap Handling
									fillCodeMapInfo(value, codeMap, n);
								}
							}
							// If no attribute matched, a placeholder text is written so the
							// valueList is never empty; it also goes through the code-map lookup.
							if(value == null){
								value = "NO value found in cache for key :" + key;
								Element n = (Element)e.appendChild(e.getOwnerDocument().createElement("value"));
								n.setTextContent(value);
								//CodeMap Handling
								fillCodeMapInfo(value, codeMap, n);
							}
							
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Writes every attribute present in the parsed query request. The response documents are
	 * always added afterwards, even when the request parse found nothing.
	 */
	private void handleQuery(Document doc, String action, ProxyTransaction trans, LogEvent le) throws Exception {
		Element data = (Element)doc.getDocumentElement().appendChild(doc.createElement("Data"));
		data.setAttribute("Type", "XdsQuery");
		data.setAttribute("SpecificType", trans.getSpecificAction());
		Element request = (Element)data.appendChild(doc.createElement("Request"));
		
		// request parser
		XdsQRqParser parserQ = TransactionCache.getXdsMParserQRq(trans.getRqMessage().getSOAPBody(), trans);
		if (!parserQ.resultFound()) {
			request.setAttribute("Info", "XdsQParser no request result found");
		} else {			
			Element item = (Element)request.appendChild(request.getOwnerDocument().createElement("Item"));
			item.setAttribute("id", "0");
			item.setAttribute("Type", "XdsQueryRequest");
						
			XdsObjBase objBase = parserQ.getXdsQRq().getqRq();
			HashMap<String,XdsTagBase> readerMap = objBase.getReaderMap();
			
			// HashMap key order is unspecified, so the cnt-based ids follow that order. Keys with
			// no value still consume a counter value, which leaves gaps.
			Iterator<String> it = readerMap.keySet().iterator();
			int cnt = 0;
			while (it.hasNext()) {
				String key = it.next();
				String codeMap = getCfgValueStr("CodeMap_" + key, null);
				XdsTagBase tag = readerMap.get(key);
				XdsValue<?> val = parserQ.getXdsQRq().getqRq().getValue(key);
				handleXdsValue(val, tag, codeMap, item, cnt);
				cnt++;
			}
			
		}
		
		handleDocument(trans.getRspMessage(), data, action, trans, le);
	}
	
	/**
	 * Appends a Response section with one Item per document in the given SOAP body, writing only
	 * the keys configured under action plus "_RSP". If that config is missing, the Response
	 * element stays empty.
	 */
	private void handleDocument(SOAPMessage soap, Element data, String action, ProxyTransaction trans, LogEvent le) throws Exception{
		/* read response document */
		Element response = (Element)data.appendChild(data.getOwnerDocument().createElement("Response"));
		String cm = getCfgValueStr(action + "_RSP");		
		if (cm == null || cm.length() == 0) {
			trans.log().addWarn("XdsContentLogHandler - NO cfg found for '" + action + "_RSP" + "' ");
		}else{
			// response parser
			XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(soap.getSOAPBody(), trans);
			if (!parser.resultFound()) {
				response.setAttribute("Info", "XdsQParser no response result found");
			} else {
				String[] keys = cm.split(",");
				XdsDocs docs = parser.getDocs();
				for (int i = 0; i < docs.size(); i++) {
					Element item = (Element)response.appendChild(response.getOwnerDocument().createElement("Item"));
					item.setAttribute("id", i + "");
					item.setAttribute("Type", "XdsDocument");
					// Unlike the submit request, each response Item carries the patient ID read
					// from its own document.
					String patID = XdsDoc.T_PatId.getXValue(docs.get(i)).value();
					item.setAttribute("PatID", patID);
					HashMap<String, XdsTagBase> readerMap = docs.get(i).getReaderMap();
					// Only the first document can set the workflow ID, and only when no earlier
					// step set one.
					if(le.getWorkflowID() == null && i == 0){
						le.setWorkflowID(patID);
					}					
					for (int k = 0; k < keys.length; k++) {
						String key = keys[k];
						String codeMap = getCfgValueStr("CodeMap_" + key, null);
						XdsTagBase tag = readerMap.get(key);
						handleXdsValue(docs.get(i).getValue(tag), tag, codeMap, item, k);
					}
				}
			}
		}
	}
	
	/**
	 * Appends one valueList for a tag, with id i, and fills it according to the value's type.
	 * Strings and dates give one plain value and string lists give one value each. Classifications
	 * and classification lists write their "code" entry and pass it to the code map. A null value
	 * or a null payload returns before anything is appended, so absent metadata leaves no empty
	 * element. Any other value type leaves the valueList without values.
	 */
	private void handleXdsValue(XdsValue<?> val, XdsTagBase tag, String codeMap, Element item, int i) throws Exception{
		if(val == null){
			return;
		}
		Object valObj = val.value();
		if(valObj == null){
			return;
		}
		
		Element e = (Element)item.appendChild(item.getOwnerDocument().createElement("valueList"));
		// The tag display map is looked up again on each call.
		CodeMap cmTags = getCodeMap("XdsTags", false);
		e.setAttribute("TagID", tag.getId());
		e.setAttribute("TagName", tag.getName());
		if(cmTags != null){
			e.setAttribute("TagDisplay", cmTags.getCIValue(tag.getName(), tag.getName()));
		}
		e.setAttribute("id", i + "");
		
		if (val instanceof XdsValueString) {
			e.appendChild(e.getOwnerDocument().createElement("value")).setTextContent(((XdsValueString) val).value());
		} else if (val instanceof XdsValueDate) {
			e.appendChild(e.getOwnerDocument().createElement("value")).setTextContent(((XdsValueDate) val).getValueStr());
		} else if (val instanceof XdsValueClassification) {
			String code = ((XdsValueClassification) val).getClassificationValue("code");
			Element n = (Element)e.appendChild(e.getOwnerDocument().createElement("value"));
			n.setTextContent(code);
			// CodeMap Handling
			fillCodeMapInfo(code, codeMap, n);
		} else if (val instanceof XdsValueStringList) {
			ArrayList<String> list = (ArrayList) ((XdsValueStringList) val).value();
			for (int j = 0; j < list.size(); j++) {
				e.appendChild(e.getOwnerDocument().createElement("value")).setTextContent(list.get(j));
			}
		} else if (val instanceof XdsValueClassificationList) {
			ArrayList<XdsValueClassification> list = (ArrayList) ((XdsValueClassificationList) val).value();
			for (int j = 0; j < list.size(); j++) {
				String code = list.get(j).getClassificationValue("code");
				Element n = (Element)e.appendChild(e.getOwnerDocument().createElement("value"));
				n.setTextContent(code);
				// CodeMap Handling
				fillCodeMapInfo(code, codeMap, n);
			}
		}
	}
	/**
	 * Adds code-map details to a value element. A null map name does nothing. An unknown map
	 * throws, which aborts the whole handleLog call before the event is logged. An unknown code
	 * only sets an Info attribute.
	 */
	private void fillCodeMapInfo(String code, String map, Element n) throws Exception{
		if(map == null){
			return;
		}
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(map);
		if (cm == null) {
			throw new Exception("XdsContentLogHandler - fillCodeMapInfo - CodeMap '" + map + "' not found");
		}
		CodeItem ci = (CodeItem)cm.get(code);
		if (ci == null) {
			n.setAttribute("Info", "CodeItem '" + code + "' not found in CodeMap '" + map + "'");
		} else {
			n.setAttribute("CodeMap", map);
			// String concatenation writes the text "null" when the item has no display value.
			n.setAttribute("Display", ci.getDisplay() + "");
		}
	}
	
	/**
	 * Returns a comma-joined list of submission kinds. It starts with NewDocument when documents
	 * are present and then adds one entry per matching association type, so duplicates are
	 * possible. For example, two documents with one APND association give
	 * "NewDocument,AppendDocument", and with no documents and no matching associations the result
	 * is "".
	 */
	private String getSubmitTypes(XdsQRspSubRqParser parser, ProxyTransaction trans)throws Exception{
		ArchiveLogMessage log = trans.log();
		String types = "";
		if(parser.getDocs().size() > 0){
			types = "NewDocument,";			
		}
		
		XdsAssocs assocs = parser.getAssocs();
		
		for (int i = 0; i < assocs.size(); i++) {
			String relType = XdsAssoc.T_ASSOC_TYPE.getXValue(assocs.get(i)).value();
			// select assoc type
			if(relType.toUpperCase().endsWith("APND")){
				types += "AppendDocument,";
			} else if(relType.toUpperCase().endsWith("RPLC") && !relType.toUpperCase().endsWith("XFRM_RPLC")){
				if (parser.getDocs().size() == 1) {
					String target = XdsAssoc.T_TARGET_OBJECT.getXValue(assocs.get(i)).value();
					XdsDoc doc = parser.getDocs().get(0);
					String hash = XdsDoc.T_Hash.getXValue(doc).value();
					String size = XdsDoc.T_Size.getXValue(doc).value();
					if(log.shouldLogFine()){
						log.addFine("getSubmitTypes - doc :" + doc.getId() + ", target :" + target + ", hash :" + hash + ", size :" + size);
					}
					// a replacement without content is treated as a storno
					if(hash == null && size == null && trans.getRqMessage().countAttachments() == 0){
						if(log.shouldLogFine()){
							log.addFine("getSubmitTypes - found storno - (doc.getId().equals(target) && hash == null && size == null && trans.getRqMessage().countAttachments() == 0) ");
						}
						types = "StornoDocument,";
					}else{
						types += "ReplaceDocument,";
					}
				}else{
					types += "ReplaceDocument,";
				}
			} else if(relType.toUpperCase().endsWith("XFRM")){
				types += "TransformDocument,";
			} else if(relType.toUpperCase().endsWith("XFRM_RPLC")){
				types += "TransformAndReplaceDocument,";
			} else if(relType.toUpperCase().endsWith("SIGNS")){
				types += "SignDocument,";
			}
		}
		// Drops the trailing comma; an empty result is left as "".
		if (types.length() > 0) {
			types = types.substring(0, types.length()-1);
		}
		return types;
	}
	
}
