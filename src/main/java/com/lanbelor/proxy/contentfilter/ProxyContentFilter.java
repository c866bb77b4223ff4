/*
 * Evaluates configured content-filter rules against a proxy transaction and decides whether the
 * transaction passes. Subclasses register themselves under group prefixes in one static registry,
 * and the static filter and filterOne methods route each rule to the subclass whose prefix starts
 * the rule key. Rules are split into OR groups of AND-ed items, and each single decision is cached
 * per transaction. Subclasses use the helpers here to pick the request or response SOAP message,
 * to compare counts, to match regular expressions and to reuse parsed SOAP elements.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public abstract class ProxyContentFilter {
	/**
	 * Static registry shared by every subclass, mapping a group prefix such as "SPATH" to the
	 * instance that handles it; it stays filled until clear() is called.
	 */
	private static HashMap<String, ProxyContentFilter> mapFitlers=new HashMap<String, ProxyContentFilter>();
	
	/**
	 * Must be called before constructing filters a second time, because addFilter rejects a prefix
	 * that is already registered.
	 */
	public static void clear() {
		mapFitlers.clear();
		
	}
	public static ProxyContentFilter getFilterFor(String gr, ArchiveLogMessage log) {
		ProxyContentFilter filter= mapFitlers.get(gr);
		// An unknown prefix throws here, so callers never receive null from this method.
		if(filter==null)
			throw new IllegalArgumentException("NO ProxyContentFilter found for group :"+gr);
		if(log.shouldLogFine())
			log.addFine("ProxyContentFilter.getFilterFor group :"+gr+
					", filter :"+(filter==null?"null":filter.getClass().getName()));
		return filter;
		
	}
	/**
	 * Subclass constructors call this, so constructing a second instance of the same subclass
	 * without clear() throws on its first prefix.
	 */
	protected void addFilter(String gr, ProxyContentFilter filter) throws Exception {
		if(mapFitlers.containsKey(gr))
			throw new Exception("ProxyContentFilter.addFilter, filter already registered ");
		mapFitlers.put(gr, filter);
	}
	/**
	 * Picks the message in order of precedence: an explicit rqOrRspSoap, then the code map's
	 * group, then the transaction's own direction; in the first two cases only the exact text "RQ"
	 * selects the request, and any other non-blank text selects the response.
	 */
	protected SOAPMessage getUsedSoap(CodeMap filterItems, ProxyTransaction transaction, String rqOrRspSoap) {
		if(rqOrRspSoap!=null && rqOrRspSoap.trim().length()>0) {
			return rqOrRspSoap.equals("RQ")?transaction.getRqMessage(): transaction.getRspMessage();
		} else if(filterItems!=null && filterItems.getGroup()!=null && filterItems.getGroup().length()>0) {
			transaction.log().addFine("ProxyContentFilter getUsedSoap, use group info, return :" + filterItems.getGroup());
            
			return filterItems.getGroup().equals("RQ")?transaction.getRqMessage(): transaction.getRspMessage();
		} else {
			if(transaction.log().shouldLogFine())
				transaction.log().addFine("ProxyContentFilter getUsedSoap, transactionPointer return :"
					+(transaction.isRq()?"RQ":"RSP"));
			return transaction.isRq()?transaction.getRqMessage(): transaction.getRspMessage();
		}
		
	}
	protected abstract ContentFilterResult filter(CodeMap filterItems, String gr, String key, String value, 
			String rqOrRspSoap, ProxyTransaction transaction, ProxyService service) throws Exception;
	
	/**
	 * Items sharing a "-FILTER_GROUP..." suffix are AND-ed and the groups are OR-ed, so the first
	 * group whose items all pass makes the result true; a null map passes.
	 */
	public static ContentFilterResult filter(CodeMap filterItems, 
			ProxyTransaction transaction, ProxyService service) throws Exception {
		
		if(filterItems==null)
			return ContentFilterResult.DEF_filterResultTrue;
		transaction.log().info("ProxyContentFilter, start filtering for :"+filterItems.getName());
		Iterator<String>it=filterItems.keySet().iterator();
		Map<String, ArrayList<CodeItem>>items=new HashMap<String, ArrayList<CodeItem>>();
		//split into and/or groups
		while(it.hasNext()) {
			CodeItem ci=(CodeItem)filterItems.get(it.next());
			// For example, key "SPATH.a-FILTER_GROUP2" gives group "FILTER_GROUP2" and code
			// variable "SPATH.a", while a key without the marker joins group "DEFAULT" unchanged.
			int index=ci.getKey().indexOf("-FILTER_GROUP");
			if(transaction.log().shouldLogFinest())
				transaction.log().finest("ProxyContentFilter, filter line :"+ci.getKey()+ " - grouIndex :"+index);
			String group=null;
			if(index==-1) {
				group="DEFAULT";
				ci.setCodeVariable(ci.getKey());
			} else {
				group=ci.getKey().substring(index+1, ci.getKey().length());
				ci.setCodeVariable( ci.getKey().substring(0, index));
			}
			ArrayList<CodeItem>oneGroup=items.get(group);
			if(oneGroup==null) {
				oneGroup=new ArrayList<CodeItem>();
				items.put(group, oneGroup);
			}
			oneGroup.add(ci);
		}
		//iterate over and/or groups
		if(transaction.log().shouldLogFine())
			transaction.log().addFine("having '"+items.size()+"' filterGroup chained with OR");
		// HashMap iteration order decides which group runs first, and so which failing result is
		// returned when no group passes.
		Iterator<String>orGroups=items.keySet().iterator();
		ContentFilterResult groupResult=null;
		while(orGroups.hasNext()) {
			String gr=orGroups.next();
			ArrayList<CodeItem>oneGroupList=items.get(gr);
			transaction.log().addInfo("start to handle group '"+gr+"' with '"+oneGroupList.size()+"' filter items");
			
			//iterate over 'and' list
			groupResult=ContentFilterResult.DEF_filterResultTrue;
			for(CodeItem ci:oneGroupList) {
				String key=ci.getCodeVariable();
				String value=ci.getValue();
				ContentFilterResult result=filterOne(filterItems, 
						transaction, service,key ,value, ci.getClassification());
				if(result.result()==false) {
					groupResult=result;
					break;
				}
			}
			
			///check result
			if(groupResult.result()==true) {
				if(transaction.log().shouldLogFine())
					transaction.log().addFine("filter group '"+gr+"' returned true - return ContentFilterResult - TRUE");
				return groupResult;
			}
		}
		if(transaction.log().shouldLogFine())
			transaction.log().addFine("filter result for all groups is - FALSE");
		// Returns the failing result of the last group evaluated, or the default false when the
		// map had no items at all.
		return groupResult!=null?groupResult : ContentFilterResult.DEF_filterResultFalse;
	}
	/**
	 * The classification of the code item arrives as rqOrRspSoap and chooses between the request
	 * and response message.
	 */
	public static ContentFilterResult filterOne( CodeMap filterItems,
			ProxyTransaction transaction, ProxyService service,
			String key, String value, String rqOrRspSoap) throws Exception {
		
		// A "FILTER.REF:" key names another code map, which is fetched and evaluated recursively
		// as a whole OR/AND filter, without the decision cache.
		if(key.startsWith("FILTER.REF:")){
			return filter(ProxyBaseInjectionHandler.getCodeMap(key.replaceAll("FILTER.REF:",""),true),
					transaction,service);
		} else {
			if(key.indexOf(".")==-1) {
				throw new Exception("ProxyContentFilter.filter, missing group :"+key);
			}
			// The text before the first dot selects the registered filter, e.g.
			// "SERVICE.RQ_ACTION" gives group "SERVICE" and key "RQ_ACTION".
			String gr=key.substring(0,key.indexOf("."));
			key=key.replaceAll(gr+".","");
			if(transaction.log().shouldLogFine())
				transaction.log().addFine("ProxyContentFilter filter gr :"+gr+", key :"+key+", value :"+value); 
			ProxyContentFilter filter=ProxyContentFilter.getFilterFor(gr,transaction.log());
			if(filter==null) 
				throw new Exception("ProxyContentFilter.filter, NO ProxyContentFilter found for gr :"+gr); 
			
			// Cuts off a repetition suffix, so "x.REPITITION.2" becomes "x"; repeated rules
			// therefore share one cache entry and one subclass key.
			int rep=key.indexOf(".REPITITION.");
			if(rep!=-1)
				key=key.substring(0, rep);
			
			// Decisions are cached per transaction by group, key, value and message choice, so an
			// identical rule is evaluated only once.
			ContentFilterResult cachedDecision=TransactionCache.getContentFilterDecision(transaction, gr, key, value, rqOrRspSoap);
			if(cachedDecision!=null) {
				transaction.log().addInfo("ProxyContentFilter return cached filter result '"+
						cachedDecision.result()+"', for gr :"+gr+", key :"+key+", value :"+value);
				return cachedDecision;
			}
			
			ContentFilterResult result= filter.filter( filterItems, gr, key, value, rqOrRspSoap, transaction, service);
			// A null result throws before anything is cached.
			if(result==null) 
				throw new Exception("ContentFilterResult == NULL"); 
			transaction.log().addInfo("ProxyContentFilter filter result '"+
					result.result()+"', for gr :"+gr+", key :"+key+", regEx :"+
					value+", value :"+result.getValue());
			TransactionCache.addContentFilterDecision(transaction, gr, key, value, rqOrRspSoap, result);
			return result;
		}
	}
	/**
	 * Prefix order matters: "-=" and "+=" are tested before "-" and "+"; for cnt 3, "+=3" is true
	 * and "+3" is false, "-=3" is true and "-3" is false, and a plain "3" means equality. Text
	 * that is not an integer after the prefix throws NumberFormatException.
	 */
	protected ContentFilterResult checkCnt(String valueValue, int cnt, String key, ArchiveLogMessage log) {
		boolean b=false;
		if(valueValue.startsWith("=") ) {
			b= (cnt==Integer.parseInt(valueValue.substring(1)));
		} else if(valueValue.startsWith("-=") ) {
			b= (cnt<=Integer.parseInt(valueValue.substring(2)));
		} else if(valueValue.startsWith("+=") ) {
			b= (cnt>=Integer.parseInt(valueValue.substring(2)));
		} else if(valueValue.startsWith("+") ) {
			b= (cnt>Integer.parseInt(valueValue.substring(1)));
		} else if(valueValue.startsWith("-") ) {
			b= (cnt<Integer.parseInt(valueValue.substring(1)));
		} else
			b=(cnt==Integer.parseInt(valueValue));
		if(log.shouldLogFine())
			log.addFine("ProxyContentFilter.CNT check '"+b+"' for key :"+key+
				" and value :"+valueValue+", checked :("+cnt+valueValue+")");
		return new ContentFilterResult(valueValue, ""+cnt, b);
	}
	/**
	 * "NOT:" inverts the match and is removed wherever it occurs in the pattern. NOT_NULL means
	 * non-blank. A null value never matches a regular expression, with or without NOT:.
	 * String.matches requires the whole value to match.
	 */
	public static boolean matchRegEx(String regEx, String filterString, ArchiveLogMessage log) {
		boolean v=false;
		if(regEx.startsWith("NOT:")) {
			regEx=regEx.replaceAll("NOT:", "");
			v=true;
		}
		if(regEx.equals("NOT_NULL")) {
			boolean val= (filterString!=null && filterString.trim().length()>0);
			if(log.shouldLogFinest()) {
				log.addFinest("ProxyContentFilter.matchRegEx filterString :"+filterString);
				log.addFinest("ProxyContentFilter.matchRegEx regex :"+regEx);
				log.addFinest("ProxyContentFilter.matchRegEx result for NOT_NULL :"+val);
			}
			if(!v)
				return val;
			else
				return !val;
		}
		if(filterString==null) {
			if(log.shouldLogFinest()) {
				log.addFinest("ProxyContentFilter.matchRegEx filterString :"+filterString);
				log.addFinest("ProxyContentFilter.matchRegEx regex :"+regEx);
				log.addFinest("ProxyContentFilter.matchRegEx result for 'filterString' :false");
			}
			return false;
		}
		log.finest("match filter String '"+filterString+"', regEx '"+regEx+"', :"+filterString.matches(regEx));
		
		boolean match=filterString.matches(regEx);
		if(log.shouldLogFinest()) {
			log.addFinest("ProxyContentFilter.matchRegEx filterString :"+filterString);
			log.addFinest("ProxyContentFilter.matchRegEx regex :"+regEx);
			log.addFinest("ProxyContentFilter.matchRegEx result :"+match);
		}
		if(!v)
			return match;
		else
			return !match;
	}
	/**
	 * Returns null for an unknown part name or a missing element; otherwise the element wrapper is
	 * cached in a transaction property per part and direction, e.g.
	 * "ContentFilterElemSOAP_BODYtrue".
	 */
	protected ContentCacheElement getContentFilterElemFromSoap(boolean isRq, String what, SOAPMessage soap, ProxyTransaction trans) throws SOAPException {
		Element elem=null;
		if(what.equals("SOAP_HEADER")) {
			elem=soap.getSOAPHeader();
		} else if(what.equals("SOAP_BODY")) {
			elem=soap.getSOAPBody();
		} else if(what.equals("SOAP_PART")) {
			elem=soap.getSOAPPart().getDocumentElement();
		}
		ArchiveLogMessage log=trans.log();
		if(elem==null) {
			if(log.shouldLogFine())
				log.addFine("ProxyContentFilter NO element found for :"+what+", in soapMsg");
			return null;
		}
		String key="ContentFilterElem"+what+isRq;
		ContentCacheElement felem=(ContentCacheElement)trans.getProxyTransProp(key);
		
		if(log.shouldLogFine())
			log.addFine("ProxyContentFilter found cached ContentFilterElem :"+felem+", for key :"+key);
		if(felem==null) {
			if(log.shouldLogFine())
				log.addFine("ProxyContentFilter create new ContentFilterElem for key :"+key+", and cache to transaction ...");
			felem=new ContentCacheElement(elem);
			trans.setProxyTransProps(key, felem);
		}
		return felem;
	}
	/**
	 * Inner class whose private constructor is only called from getContentFilterElemFromSoap; it
	 * serializes the wrapped element once, on first request, and reuses that string afterwards.
	 */
	public class ContentCacheElement extends TransactionCacheElement<Element>{
		private String strBuffer=null;
		private ContentCacheElement(Element elem) {super(elem);}
		
		public String getStrBufferFromElement() throws IOException{
			if(strBuffer==null)
				strBuffer=ProxyUtil.elemToString(getElem());
			return strBuffer;
		}
	}
	/**
	 * Prints the outcome of a single NOT: regular-expression match to standard output.
	 */
	public static void main(String[] args) {
		System.out.println(matchRegEx("NOT:\\|\\|\\^\\^Internet\\^,#","||^^Internet^,#",new ArchiveLogMessage(new Action(""),"")));
	}

}
