/*
 * Applies content filters to SOAP messages for a proxy transaction. It pulls a string out of the
 * attachments, the header, the body or the whole SOAP part, then tests that string against the
 * configured value as a regular expression. filter picks the message and dispatches by group.
 * Element groups go through filterElemStr, which either serializes the element (TXT) or walks it
 * with a code map of path steps (XML). Attachment keys go through filterAttach, which counts,
 * sizes, lists or reads each attachment. The XML walk shares one CodeItem iterator and a growing
 * list of earlier NodeLists across recursive buildXmlString calls.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapContentFilter extends ProxyContentFilter {

	/**
	 * Registers this one instance under each of the four group names that filter accepts.
	 */
	public SoapContentFilter() throws Exception {
		super();
		addFilter("SOAP_ATTACH",this);
		addFilter("SOAP_BODY",this);
		addFilter("SOAP_HEADER",this);
		addFilter("SOAP_PART",this);
	}

	/**
	 * Key and value pass through unchanged, and value serves as the regular expression the
	 * extracted text must match. An unrecognized group throws rather than yielding a non-match.
	 */
	@Override
	protected ContentFilterResult filter(CodeMap filterItems, String gr, String key, String value, 
			String rqOrRspSoap, ProxyTransaction transaction, ProxyService service) throws Exception {
		if(transaction.log().shouldLogFine()) transaction.log().addFine("SoapContentFilter filter gr :"+gr+", key :"+key+", value :"+value+", isRq :"+transaction.isRq());
		SOAPMessage soap = getUsedSoap(filterItems,transaction, rqOrRspSoap);
		if(gr.equals("SOAP_ATTACH")){
			return filterAttach(soap, gr, key, value, transaction, service);
		} else if(gr.equals("SOAP_HEADER")){
			return filterElemBool(soap.getSOAPHeader(), gr, key, value, transaction, service);
		} else if(gr.equals("SOAP_BODY")){
			return filterElemBool(soap.getSOAPBody(), gr, key, value, transaction, service);
		} else if(gr.equals("SOAP_PART")){
			return filterElemBool(soap.getSOAPPart().getDocumentElement(), gr, key, value, transaction, service);
		}

		throw new Exception("SoapContentFilter unknown gr :"+gr);
	}

	private ContentFilterResult filterElemBool(Element elem, String gr, String key, String value, 
			ProxyTransaction transaction, ProxyService service) throws Exception {
		String filtered = filterElemStr(elem, gr, key, value, transaction, service);
		// Value is the pattern and the extracted string is the subject, since matchRegEx takes the
		// pattern first, as handleIfs also shows.
		return new ContentFilterResult(value, filtered, matchRegEx(value, filtered, transaction.log()));
	}

	private String filterElemStr(Element elem, String gr, String key, String value, 
			ProxyTransaction transaction, ProxyService service) throws Exception {
		TransactionCacheElement<String> cElem = null;
		ArchiveLogMessage log = transaction.log();
		if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem for gr :"+gr+", key :"+key+", value :"+value);

		// Only the first dot-separated part picks the mode. For XML, the second part names the
		// code map whose items are the path steps.
		String[] options = key.split("\\.");
		if(options[0].equals("TXT")){
			if(log.shouldLogFinest())	log.addFinest("SoapContentFilter.filterElem TXT option found ....");
			// The TXT string is looked up in the transaction cache under gr+"TXT"+key. When no
			// entry exists, the element is serialized via ProxyUtil.elemToString instead.
			cElem = (TransactionCacheElement<String>)TransactionCache.getCacheElem(transaction, "ContentFilterElem", gr+"TXT"+key, true);
			if(cElem == null){
				cElem = new TransactionCacheElement<String>(ProxyUtil.elemToString(elem));
			}
			return cElem.getElem();
		}else if(options[0].equals("XML")){	
			if(log.shouldLogFinest())	log.addFinest("SoapContentFilter.filterElem XML option found, try to access codeMap :"+options[1]);
			CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(options[1]);
			Iterator<CodeItem> it = cm.values().iterator();
			if(log.shouldLogFinest()) log.addFinest("SoapContentFilter.filterElem XML cfg '"+cm.getName()+"', path size :"+cm.size());
			String s = "";
			if(it.hasNext()){
				// Index 0 of the list cache holds the start element's children, so a MoveCourser
				// step with value 0 returns to them. Later levels are appended by nextItem.
				ArrayList<NodeList> cache = new ArrayList<NodeList>();
				cache.add(elem.getChildNodes());
				CodeItem nextItem = nextItem(null, it, cache, null, log);
				s = buildXmlString(it,nextItem, elem, log, cache);
			}
			if(log.shouldLogFine()) log.addFine("SoapContentFilter.filterElem XML StrForMatch :"+s);
			return s;
		}

		throw new Exception("SoapContentFilter.filterElem unknown option :"+options[0]+", valid options are TXT, ");
	}

	/**
	 * Concatenates the LIST output of nextItem applied under actElem, recursing into each matching
	 * element with the following item. It returns an empty string once the iterator is exhausted
	 * or the node list is null.
	 */
	private String buildXmlString(Iterator<CodeItem> it, CodeItem nextItem, Element actElem, ArchiveLogMessage log, ArrayList<NodeList> listCache){
		if(nextItem == null){
			if(log.shouldLogFinest())	log.addFinest("SoapContentFilter.filterElem XML buildXmlString nextItem == NULL ...... return ");
			return "";
		}
		
		String s = "";
		// A step with an empty value selects no nodes. Its class code is applied as a LIST
		// function to actElem itself, and the next item continues from the same element.
		if(nextItem.getValue() == null || nextItem.getValue().length() == 0){
			s += listXmlStr(nextItem.getClassCode(), actElem, log);
			CodeItem newNextItem = nextItem(null,it,listCache,null,log);
			s += buildXmlString(it, newNextItem, actElem, log, listCache);
			return s;
		}
	
		NodeList nl = getNodeList(nextItem,actElem,listCache,log);

		if(nl == null){
			if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem XML **** buildXmlString handle nextItem :"
					+nextItem.getClassification()+"~"+nextItem.getValue()
					+", function :"+nextItem.getClassCode()+", NodeList == NULL .... return");
			return "";
		}
		
		CodeItem newNextItem = null;
		Element elem = null;
		int len = nl.getLength();
		if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem XML **** buildXmlString handle nextItem :"
				+nextItem.getClassification()+"~"+nextItem.getValue()
				+", function :"+nextItem.getClassCode()+", NodeList.len :"+len);
		boolean goOn = false;
		String functionIf = null, functionList = null;
		// The class code holds up to two comma-separated functions, IF first and LIST second. A
		// single entry fills both slots, which works because handleIfs passes non-IF strings and
		// listXmlStr ignores non-LIST ones. Example: "IF#ATTRIBUTE#type#A.*,LIST#ATTRIBUTE#id"
		// keeps elements whose type matches A.* and appends each one's id plus "#".
		if(nextItem.getClassCode() != null && nextItem.getClassCode().trim().length() > 0){
			String[] functions = nextItem.getClassCode().split(",");
			functionIf = functions[0];
			functionList = functions.length > 1 ? functions[1] : functions[0];
		}
		for(int i = 0; i < len; i++){
			// Text, comment and other non-element nodes in the list are skipped.
			if(!(nl.item(i) instanceof Element)) continue;
			elem = (Element)nl.item(i);
			goOn = handleIfs(functionIf, elem, log);
			if(goOn){
				s += listXmlStr(functionList, elem, log);
				// The next step is pulled once per level, on the first matching element, and nl is
				// pushed onto the cache at that moment. Later matching siblings reuse that same
				// step.
				newNextItem = nextItem(newNextItem,it,listCache,nl,log);
				s += buildXmlString(it,newNextItem,elem, log,listCache);
			}
		}
		return s;
	}

	/**
	 * if function is not valid (== null) or no IF is found, handleIfs 
	 * returns TRUE
	 * 
	 * if IF is found, true is returned if condition matches
	 */
	private boolean handleIfs(String function, Element elem, ArchiveLogMessage log){
		if(function == null || function.length() == 0){
			if(log.shouldLogFinest()) log.addFinest("SoapContentFilter.filterElem handleIfs -> NO IF found return true");
			return true;
		}
		
		// Expected forms are IF#ATTRIBUTE#<name>#<regex> or
		// IF#<TextContent|LOCAL_NAME|PARENT_LOCAL_NAME>#<regex>. A missing attribute reads as an
		// empty string under DOM, so the regex is tested against "".
		String[] functions = function.split("#");
		if(functions[0].equals("IF")){
			String value = null, regEx = null;

			if(functions[1].equals("ATTRIBUTE")){
				value = elem.getAttribute(functions[2]);
				regEx = functions[3];
			}else if(functions[1].equals("TextContent")){
				value = elem.getTextContent();
				regEx = functions[2];
			}else if(functions[1].equals("LOCAL_NAME")){
				value = elem.getLocalName();
				regEx = functions[2];
			}else if(functions[1].equals("PARENT_LOCAL_NAME")){
				value = elem.getParentNode().getLocalName();
				regEx = functions[2];
			}

			if(matchRegEx(regEx, value, log)){
				if(log.shouldLogFine()) log.addFine("SoapContentFilter.filterElem handleIfs -> IF MATCH return true for :"+function);
				return true;
			}else{
				if(log.shouldLogFine()) log.addFine("SoapContentFilter.filterElem handleIfs -> IF MATCH == FALSE return false for :"+function);
				return false;
			}
		}

		if(log.shouldLogFine()) log.addFine("SoapContentFilter.filterElem handleIfs -> NO IF found return true");
		return true;
	}
	
	private NodeList getNodeList(CodeItem nextItem, Element elem, ArrayList<NodeList> listCache, ArchiveLogMessage log){
		// Classification is the namespace URI and value the local name, so getElementsByTagNameNS
		// returns matching descendants at any depth, not only children.
		if(!nextItem.getClassification().equalsIgnoreCase("MoveCourser")){
			if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem XML getNodeList with getElementsByTagNameNS :"+nextItem.getClassification()+" / "+nextItem.getValue());
			return elem.getElementsByTagNameNS(nextItem.getClassification(), nextItem.getValue());
		}else{
			if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem XML getNodeList with MoveCourser :"+nextItem.getValue());
			// A MoveCourser step reuses a cached node list; its value must be a decimal index
			// below listCache.size(), or parseInt or get throws.
			return listCache.get(Integer.parseInt(nextItem.getValue()));
		}
	}
	
	/**
	 * Returns the given item unchanged when one is set. Otherwise it pulls the next item from the
	 * iterator, first caching oldNl at index listCache.size(). It returns null once the iterator
	 * is exhausted.
	 */
	private CodeItem nextItem(CodeItem nextItem, Iterator<CodeItem> it, ArrayList<NodeList> listCache, NodeList oldNl, ArchiveLogMessage log){
		if(nextItem == null){
			if(it.hasNext()){
				CodeItem ci = it.next();
				if(oldNl != null){
					if(log.shouldLogFinest()) log.addFinest("SoapContentFilter.filterElem XML NextItem :"+ci.getValue()+", cache old NodeList with index :"+listCache.size());
					listCache.add(oldNl);
				}
				return ci;
			}else{
				return null;
			}
		}else
			return nextItem;
	}
	
	/**
	 * Returns the element's text content or named attribute followed by "#". For example,
	 * LIST#ATTRIBUTE#id on id="7" gives "7#". Anything not starting with LIST yields "".
	 */
	private String listXmlStr(String function, Element elem, ArchiveLogMessage log){
		if(function == null || function.length() == 0) return "";
		
		String s = "";
		String[] functions = function.split("#");
		if(functions[0].equals("LIST") && functions[1].equals("TextContent")){
			s = elem.getTextContent()+"#";
			if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem XML LIST.TextContent, adddStr :"+s);
		}else if(functions[0].equals("LIST") && functions[1].equals("ATTRIBUTE")){
			s = elem.getAttribute(functions[2])+"#";
			if(log.shouldLogFine())	log.addFine("SoapContentFilter.filterElem XML LIST.ATTRIBUTE, addStr :"+s);
		}
		return s;
	}

	/**
	 * CNT compares the attachment count. Other keys run per attachment in order, either checking
	 * its size or appending a property to a "#"-separated string that value must match. Example:
	 * TYPE with text/xml and image/png attachments builds "text/xml#image/png#".
	 */
	private ContentFilterResult filterAttach(SOAPMessage soap, String gr, String key, String value, 
			ProxyTransaction transaction, ProxyService service) throws Exception {
		ArchiveLogMessage log = transaction.log();
		if(key.equals("CNT")){
			return checkCnt(value, soap.countAttachments(), key,log);
		}

		// With no attachments, every non-CNT key fails with this fixed text.
		if(soap.countAttachments() <= 0) return new ContentFilterResult(value, "NO attachmentsFound", false);

		
		Iterator it = soap.getAttachments();
		AttachmentPart part = null;

		String filterStr = "";
		int kb = 0;
		while(it.hasNext()){
			part = (AttachmentPart)it.next();
			// Integer division, so 2047 bytes count as 1 kb.
			kb = part.getSize() / 1024;
			if(log.shouldLogFine()) log.addFine("SoapContentFilter.filterAttach, found Attachment : contType :"+part.getContentType()+", contID :"+part.getContentId()+", size :"+kb+".kb");
			// SIZE returns on the first attachment that fails checkCnt.
			if(key.equals("SIZE")){
				ContentFilterResult b = checkCnt(value, kb,key,log);
				if(!b.result()) 
					return b;
			} else if(key.equals("TYPE")){
				filterStr += ""+part.getContentType()+"#";
			} else if(key.equals("LOCATION")){
				filterStr += ""+part.getContentLocation()+"#";
			} else if(key.equals("ID")){
				filterStr += ""+part.getContentId()+"#";
			} else if(key.startsWith("CONTENT")){
				// CONTENT.<n> reads roughly n bytes of each attachment's raw content, and plain
				// CONTENT reads 1000. The part after the dot must be an integer, or parseInt
				// throws.
				int len = 1000; // default
				String contentKey = key;
				if(key.indexOf(".") != -1){
					len = Integer.parseInt(key.substring(key.indexOf(".") + 1));
					contentKey = key.substring(0, key.indexOf("."));
				}
				filterStr += checkAttachContent(part, gr,contentKey,len,value,log)+"#";
			} else if(key.startsWith("XML") || key.startsWith("TXT")){
				// Parsed documents are cached per transaction under FilterXmlCache, keyed by
				// content ID, so several XML or TXT filters on one attachment parse it only once.
				// The key is then applied to the document root exactly as for header and body.
				TransactionCacheElement<Document> elem = (TransactionCacheElement<Document>)
									TransactionCache.getCacheElem(transaction, "FilterXmlCache",part.getContentId());
				Document doc = null;
				if(elem == null){
					doc = new XmlReader().read(part.getDataHandler().getInputStream());
					TransactionCache.addCacheElem(transaction, "FilterXmlCache", part.getContentId(), 
							new TransactionCacheElement<Document>(doc));
				}else{
					doc = elem.getElem();
				}
				
				filterStr += (filterElemStr(doc.getDocumentElement(), gr, key, value, transaction, service));

				// The marker replaces an empty result only while nothing has accumulated, so a
				// later attachment's output is appended after it.
				if(filterStr.length() == 0) filterStr = "NO_XML_LIST_RESULT";
			} else{
				throw new Exception("SoapContentFilter.filterAttach, unknown key :"+key);
			}
		}

		// Reaching here with SIZE means every attachment passed, and the filter string stays
		// empty.
		if(key.equals("SIZE")) return new ContentFilterResult(value, filterStr, true);
		return new ContentFilterResult(value, filterStr, matchRegEx(value, filterStr, log));
	}

	/**
	 * Reads in chunks of min(100, maxRead) bytes and checks the limit before writing each chunk.
	 * With maxRead 1000 and full 100-byte reads it stops at exactly 1000 bytes, but short reads
	 * can overshoot by less than one chunk.
	 */
	private String checkAttachContent(AttachmentPart part, String gr, String key, int maxRead, String value, ArchiveLogMessage log) throws Exception{
		if(log.shouldLogFine()) log.addFine("SoapContentFilter.checkAttachContent maxRead :"+maxRead+", value :"+value);
		
		InputStream in = part.getRawContent();
		int packageL = 100;
		if(maxRead < packageL) packageL = maxRead;
		byte b[] = new byte[packageL];

		int readL = 0, totRead = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while((readL = in.read(b)) != -1){
			if(totRead >= maxRead) break;

			totRead += readL;
			out.write(b,0,readL);
		}

		// Bytes are decoded with the platform default charset.
		return new String(out.toByteArray());
	}
}
