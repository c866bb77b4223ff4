/*
 * Applies content-filter rules to XDS SOAP messages. The constructor registers this instance for
 * four groups, and filter takes the SOAP body chosen by getUsedSoap, reads the cached parser
 * result for the group from TransactionCache, splits the key, and dispatches. Values starting with
 * CODE_MAP_CF are checked against a named code map, CNT keys compare an element count, and any
 * other key flattens the matching XDS values into a '#'-terminated string that is matched as a
 * regular expression. The static helpers convert XDS values to strings and check classification
 * codes and coding schemes.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsContainerBase;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsQRq;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import javax.xml.soap.SOAPBody;

public class XdsContentFilter extends ProxyContentFilter
{

	public XdsContentFilter() throws Exception
	{
		// Each group registered here is one of the gr values that filter handles; filter throws
		// for any other group.
		addFilter("XDS_Q", this);
		addFilter("XDS_SS", this);
		addFilter("XDS_DOC", this);
		addFilter("XDS_ASSOC", this);
	}
	

	@Override
	protected ContentFilterResult filter(CodeMap filterItems,
			String gr, String key, String value, String rqOrRspSoap,
			ProxyTransaction transaction, ProxyService service) throws Exception {
		
		if (transaction.log().shouldLogFine()) { transaction.log().addFine("XdsContentFilter filter gr :" + gr + ", key :" + key 
				+ ", value :" + value + ", isRq :" + transaction.isRq()); }
		
		SOAPBody body = getUsedSoap(filterItems ,transaction, rqOrRspSoap).getSOAPBody();
		
		String secondKey = null;
		XdsContainerBase<?> container = null;
		XdsQRq<?> query = null;
		XdsQRspSubRqParser parser = null;

		// The XDS_SS, XDS_DOC and XDS_ASSOC groups share the same query-response parser from
		// TransactionCache and differ only in which container they take. A missing result gives a
		// false ContentFilterResult rather than an exception.
		if (gr.equals("XDS_SS"))
		{
			parser = TransactionCache.getXdsMParserQRspSubRq(body, transaction);  
			if (!parser.resultFound()) { return new ContentFilterResult(value, "NO XDS_SS FOUND", false); }
			container = parser.getSubsets();
		}
		else if (gr.equals("XDS_DOC"))
		{
			parser = TransactionCache.getXdsMParserQRspSubRq(body, transaction);
			if (!parser.resultFound()) { return new ContentFilterResult(value, "NO XDS_DOC FOUND", false); }
			container = parser.getDocs();
		}
		else if (gr.equals("XDS_ASSOC"))
		{
			parser = TransactionCache.getXdsMParserQRspSubRq(body, transaction);
			if (!parser.resultFound()) { return new ContentFilterResult(value, "NO XDS_ASSOC FOUND", false); }
			container = parser.getAssocs();
		}
		else if (gr.equals("XDS_Q"))
		{
			XdsQRqParser parserQ = null;
			
			parserQ = TransactionCache.getXdsMParserQRq(body, transaction);
			if (!parserQ.resultFound()) { return new ContentFilterResult(value, "NO XDS_Q FOUND", false); }
			query = parserQ.getXdsQRq();
		}
		else { throw new Exception("XdsContentFilter.filter NO matching group found, gr :" + gr + ", key :" + key); }

		// Only the first underscore splits the key, so "classCode_displayName" becomes key
		// "classCode" with secondKey "displayName", and "a_b_c" becomes key "a" with secondKey
		// "b_c".
		if (key.indexOf("_") != -1) 
		{
			secondKey = key.substring(key.indexOf("_") + 1, key.length());
			key = key.substring(0, key.indexOf("_"));
		}  

		// This check runs before the CNT branch, so a CODE_MAP_CF value is always treated as a
		// classification check. For XDS_Q, container is null and the query object is passed
		// instead.
		if (value.startsWith("CODE_MAP_CF")) { return checkClassificationValue(container != null ? container : query,
					key, value, transaction.log()); }
		
		// For XDS_Q, parser stays null here. checkXdsCnt matches no group for XDS_Q, so it passes
		// a count of -1 without dereferencing the parser.
		if (!key.equals("CNT"))
		{
			String filterString = null;
			if (container != null)
			{
				filterString = getValueForContainer(container, key, secondKey);
			}
			else
			{
				filterString = getValueForQuery(query, key, secondKey);
			}
	     
			// The filter value is the regular expression, and filterString is the concatenated
			// text, such as "a#b#".
			return new ContentFilterResult(value, filterString, matchRegEx(value, filterString, 
					transaction.log())); 
		}

		return checkXdsCnt(parser, gr, key, value, transaction.log());
	}

	private ContentFilterResult checkXdsCnt(XdsQRspSubRqParser parser,
			String gr, String key, String value, ArchiveLogMessage log) {

		if (log.shouldLogFine()) {
	     log.addFine("XdsFilterContentUtil.CNT check for key :" + key + 
	    		 " and value :" + value); }
	    
	    // The count stays -1 when gr matches none of the groups below.
	    int cnt = -1;
	    if ("XDS_SS".equals(gr))
	    {
	     cnt = parser.getSubsets().size();
	    }
	    else if ("XDS_DOC".equals(gr))
	    {
	     cnt = parser.getDocs().size();
	    }
	    else if ("XDS_ASSOC".equals(gr))
	    {
	     cnt = parser.getAssocs().size();
	    }
	    else if ("XDS_FOLDER".equals(gr))
	    {
	     cnt = parser.getFodlers().size();
	    }
	    
	    return checkCnt(value, cnt, key, log);
	}
	
	public static String getValueForQuery(XdsQRq<?> query, String key, String secondKey) throws Exception 
	{
		
		
		return getValueForObject(
				query.getqRq().getValueIgnoreIfKeyNotFound(key), secondKey);
	}

	/**
	 * Reads only the first element and strips one trailing '#', so "abc#" becomes "abc". Returns
	 * null for an empty or null container, a blank string, or the "NotFound#" marker.
	 */
	public static String getSingleValueForContainer(
			XdsContainerBase<?> container, String key,
			String secondKey, ArchiveLogMessage log) throws Exception {
		if ((container == null) || (container.size() == 0)) 
		{
			return null;
		}
		
		if (container.size() > 1) 
		{
			log.warn("XdsContainerFilter getSingleValueForContainer " +
					"- multiple entries found use only first one!");
		}
		
		XdsValue<?> val = ((XdsObjBase) container.get(0)).getValueIgnoreIfKeyNotFound(key);
		
		String s = getValueForObject(val, secondKey);
		
		if ((s != null) && (s.trim().length() != 0)
				&& (!s.equals("NotFound#")))
		{
			//remove ending #
			if (s.endsWith("#")) { return s.substring(0, s.length() -1); }
			
			return s;
		}
		
		return null;
	}
	
	public static String getValueForContainer(XdsContainerBase<?> container,
			String key, String secondKey) throws Exception 
	{
		//values in the same container OR-complex
		String s = "";

		// Values from all elements are concatenated with no extra separator. For example, two
		// documents holding "a" and "b" give "a#b#", and an element without the key adds "".
		for (int i = 0; i < container.size(); i++) 
		{
			XdsValue<?> val = ((XdsObjBase) container.get(i)).getValueIgnoreIfKeyNotFound(key);
			s += XdsContentFilter.getValueForObject(val, secondKey);
			
		} 
		
		return s;
	}
	
	//separator in String filter list #_#
	public static String getValueForObject(XdsValue<?> val, String secondKey) 
				throws Exception {
		String s = "";
		
		if (val == null) {
			return "";
		}
		
		// Returning "" here means a null value adds nothing to a concatenation, instead of a lone
		// '#'.
		Object valObj = val.value();
		
		//keep that to avoid strange #,# separated trash,
		//must give early return if ALL values are NULL!
		if (valObj == null) { return ""; }
				
		if (val instanceof XdsValueString) 
		{
			s = ((XdsValueString) val).value() + "#";
		} 
		else if (val instanceof XdsValueDate) 
		{
			s = ((XdsValueDate) val).getValueStr() + "#";
		} 
		else if (val instanceof XdsValueClassification) 
		{
			if (secondKey == null) {
				secondKey = "code";
			}
			s = ((XdsValueClassification) val).getClassificationValue(secondKey)
					+ "#";
		}
		else if (val instanceof XdsValueStringList) 
		{
			ArrayList<String> list = ((XdsValueStringList) val)
					.value();
			
			//attach only ONE '#' after the whole list
			for (int j = 0; j < list.size(); j++) 
			{
				s += list.get(j) + ",";
			}
			s += "#";
		} 
		else if (val instanceof XdsValueClassificationList) 
		{
			ArrayList<XdsValueClassification> list = ((XdsValueClassificationList) val)
					.value();
			
			for (int j = 0; j < list.size(); j++) {
				if (secondKey == null) {
					secondKey = "code";
				}
				s += list.get(j).getClassificationValue(secondKey) + ",";
			}
			
			s += "#";
			
			// An empty classification list leaves only "#", which becomes the "NotFound#" marker
			// that getSingleValueForContainer treats as absent. An empty string list stays "#".
			if (s.length() == 1) { s = "NotFound#"; }
		}
		
		return s;
	}

	public static ContentFilterResult checkClassificationValue(Object obj, String key, 
			String value, ArchiveLogMessage log) throws Exception {
		// replace removes every occurrence of the marker, not only the prefix. For example,
		// "CODE_MAP_CF:NULL_ABLE:name" ends as value "name" with nullAble set to true, and value
		// then names the code map.
		value = value.replace("CODE_MAP_CF:", "");
	
		boolean nullAble = false;
		
		//add more flags if needed!
		if (value.startsWith("NULL_ABLE:"))
		{
			nullAble = true;
			value = value.replace("NULL_ABLE:", "");
		}
		
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(value);
		
		String valueFilter = "";
		
		if (cm == null) { throw new Exception("CodeMap with name '" + value + "' NOT found"); }

		// Every element of a container must pass, and the first failing result is returned as it
		// is. An empty container fails without consulting the map.
		if (obj instanceof XdsContainerBase)
		{
			XdsContainerBase<?> container = (XdsContainerBase<?>) obj;
			if (container.size() == 0) { return new ContentFilterResult(value, "NO value found", false); }
			
			//every container object has to match
			for (int i = 0; i < container.size(); i++) 
			{
				XdsValue<?> val = ((XdsObjBase) container.get(i)).getValue(key);
				
				ContentFilterResult cf = getClassificationValue(nullAble, val,
						cm, log, key);
				
				valueFilter += cf.getValue() + ", ";
				
				if (!cf.result()) { return cf; }
			}
		}
		else
		{
			//ASSUME all others are Query objects!
			XdsQRq<?> query = (XdsQRq<?>) obj;
			ContentFilterResult cf = getClassificationValue(nullAble, 
					query.getqRq().getValue(key), cm, log, key);
			
			valueFilter += cf.getValue() + ", ";
			
			if (!cf.result()) { return cf; }


		}

		if (log.shouldLogFinest()) {
			log.finest("XdsContentFilter ClassificationValue return DEF_filterResultTrue");
		}

		// valueFilter collects each checked element's description, with each one followed by ", ".
		return new ContentFilterResult("RETURN TRUE", valueFilter, true);

	}

	/**
	 * Accepts only a single classification or a classification list and throws for any other
	 * value. A successful single check always yields a non-empty description, so the nullAble test
	 * matters only for an empty list, where value stays "".
	 */
	private static ContentFilterResult getClassificationValue(boolean nullAble,
			XdsValue<?> val, CodeMap cm, ArchiveLogMessage log, String key)
			throws Exception {
		String code = "";
		ArrayList<String> schemas = null;
		
		String value = "";

		if (val instanceof XdsValueClassification) 
		{
			code = ((XdsValueClassification) val).getNodeRepresentation();
			
			schemas = ((XdsValueClassification) val).getSchemas();
			
			ContentFilterResult fr = checkClassificationValue(code,
					schemas, cm, log);
			
			value = fr.getValue();

			if (!fr.result()) { return fr; }
		} 
		else if (val instanceof XdsValueClassificationList) 
		{
			ArrayList<XdsValueClassification> list = ((XdsValueClassificationList) val)
					.value();
			for (int j = 0; j < list.size(); j++)
			{
				code = list.get(j).getNodeRepresentation();
				schemas = list.get(j).getSchemas();
				
				ContentFilterResult fr = checkClassificationValue(code,
						schemas, cm, log);

				if (!fr.result()) { return fr; }
				
				// Descriptions accumulate with a leading ", ", so two codes give ", code 'A'
				// scheme 'S1, code 'B' scheme 'S2".
				value += ", " + fr.getValue();
			}
		} 
		else 
		{
			throw new Exception("NO ClassificationValue '" + key + "'");
		}

		if ((!nullAble) && (value.length() == 0))
		{
			throw new Exception("ClassificationValue IS NULL for key '" + key
					+ "', nullAble :" + nullAble);
		}
		
		return new ContentFilterResult("RETURN TRUE", value, true);
	}

	public static ContentFilterResult checkClassificationValue(String code, 
			ArrayList<String> schemas, CodeMap cm, ArchiveLogMessage log) throws Exception {
		// The code is looked up by the classification's node representation. An unknown code fails
		// with the map's valid codes in the message and the code as the filter string.
		CodeItem ci = (CodeItem) cm.get(code);
		if (ci == null) 
		{
			return new ContentFilterResult("valid codes for CodeMap '" + 
					cm.getName() + "' are :\n" + cm, code, false); 
		}
		
		// The code must be found, and its coding scheme from the map must also appear among the
		// schemes carried by the value.
		if (!schemas.contains(ci.getCodingScheme()))
		{
			return new ContentFilterResult("SchemeMismatch for code '" + code 
					+ "' in CodeMap '" + cm.getName() + "', allowedScheme '"
					+ ci.getCodingScheme(), schemas + " scheme for code '" 
					+ code + "'", false);
		}
		if (log.shouldLogFine()) {
			log.fine("XdsContentFilter ClassificationValue CODE '" + code
					+ "' found and CodingScheme match '"
					+ ci.getCodingScheme() + "', return DEF_filterResultTrue");
		}

		return new ContentFilterResult("RETURN TRUE",
				"code '" + code + "' scheme '" + ci.getCodingScheme(), true);
	}
	
}
