package com.lanbelor.proxy.cache.transaction;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ContentFilterResult;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.parser.XdsRegisterAndQueryRspParser;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.xml.bind.Unmarshaller;
import javax.xml.soap.SOAPBody;

/**
 * 
 * <code>TransactionCache</code> stores Elements for the individual transaction.<br /> Caching of objects is grouped by groupname and key.
 * 
 */
public class TransactionCache
{

	/**
	 * key for attr cache of content filter
	 */
	public static final String GROUP_ContentFilterCache_decisions = "ContentFilterCache.decisions";

	/** 
	 * key for cache of transaction handler 
	 */
	public static final String GROUP_TransHandler = "TransHandler";

	/**
	 * key for cache of parser objects
	 */
	public static final String GROUP_parsers = "parsers";

	/**
	 * default cache group
	 */
	public static final String GROUP_Default = "DEFAULT";

	/**
	 * key for the cache of transaction assertions
	 */
	public static final String GROUP_Assertions = "assertions";

	/**
	 * Psuedonym Policy Resolver
	 */
	public static final String GROUP_PolicyResolver = "PolicyResolver";
	
	/**
	 * cache for individual XDS response handling
	 */
	public static final String GROUP_XdsPartialErrors = "XdsPartialErrors";
	
	/**
	 * get the allow or deny decision from content filter engine for given group and key
	 * 
	 * @param trans
	 *            the ProxyTransaction
	 * @param gr
	 *            the used Policy-Group
	 * @param key
	 *            policyName (_Rq, _Rsp) and codeSystem plus actual code
	 * @param value
	 *            the rule value
	 * @return the ContentFilterResult
	 */
	public static ContentFilterResult getContentFilterDecision(ProxyTransaction trans, String gr, String key, String value, String rqOrRspSoap)
	{
		// The cache key joins group, key, rule value and SOAP part. Because of the true flag,
		// getCacheElem also prefixes trans.isRq(), so request and response decisions are kept
		// apart.
		String k = gr + key + value + rqOrRspSoap;
		TransactionCacheElement<ContentFilterResult> cache = (TransactionCacheElement<ContentFilterResult>) getCacheElem(trans, GROUP_ContentFilterCache_decisions, k, true);
		// Returns null both when no decision was cached and when a cached element holds a null
		// decision.
		if (cache == null)
			return null;
		return cache.getElem();
	}

	/**
	 * add a content filter allow or deny decision object to transaction cache
	 * 
	 * @param trans
	 *            the current transaction
	 * @param gr
	 *            PolicyGroup
	 * @param key
	 *            policyName (_Rq, _Rsp) and codeSystem plus actual code
	 * @param value
	 *            the rule value
	 * @param decision
	 *            the ContentFilterResult
	 */
	public static void addContentFilterDecision(ProxyTransaction trans, String gr, String key, String value, String rqOrRspSoap, ContentFilterResult decision)
	{
		// The key must be built exactly as in getContentFilterDecision, or stored decisions are
		// never found.
		String k = gr + key + value + rqOrRspSoap;
		addCacheElem(trans, GROUP_ContentFilterCache_decisions, k, true, new TransactionCacheElement<ContentFilterResult>(decision));
	}

	/**
	 * get the initialized xds multi parser qry or register request
	 * 
	 * @param sOAPBody
	 *            the soap body
	 * @param trans
	 *            the ProxyTransaction
	 * @return the XdsQRspSubRqParser with preparsed body
	 * @throws Exception
	 */
	public static XdsQRspSubRqParser getXdsMParserQRspSubRq(SOAPBody sOAPBody, ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		String key = "MXdsParserSubmit_" + (trans.isRq() ? trans.getAction().getRqAction() : trans.getAction().getRspAction());
		// Built once per transaction and direction. On a cache hit the sOAPBody argument is
		// ignored and the earlier preparsed parser is returned.
		TransactionCacheElement<XdsQRspSubRqParser> sParser = (TransactionCacheElement<XdsQRspSubRqParser>) getCacheElem(trans, GROUP_parsers, key, true);
		if (sParser == null)
		{
			if (log.shouldLogFine())
				log.addFine("TransactionCache initXdsQRspSubRqParser, init new XdsQRspSubRqParser");
			sParser = new TransactionCacheElement<XdsQRspSubRqParser>(new XdsQRspSubRqParser(sOAPBody));
			// Preparse runs before the parser is cached, so if it throws nothing is stored and the
			// next call tries again.
			sParser.getElem().preParseQueryOrRegister(log);
			addCacheElem(trans, GROUP_parsers, key, true, sParser);
		}
		return sParser.getElem();
	}

	/**
	 * clear xds pre parser for given transaction
	 * 
	 * @param trans
	 * @throws Exception
	 */
	public static void clearXdsMParserQRspSubRq(ProxyTransaction trans) throws Exception
	{
		// Drops the whole parsers group, which also holds the query, register-and-query and XCPD
		// entries.
		clearCacheGr(trans, GROUP_parsers);
	}

	/**
	 * get the initialized xds multi parser qry
	 * 
	 * @param sOAPBody
	 *            the soap body
	 * @param trans
	 *            the ProxyTransaction
	 * @return the XdsQRqParser with preparsed body
	 * @throws Exception
	 */
	public static XdsQRqParser getXdsMParserQRq(SOAPBody sOAPBody, ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		String key = "MXdsParserQuery_" + (trans.isRq() ? trans.getAction().getRqAction() : trans.getAction().getRspAction());
		// Uses the same group as the submit parser; the "MXdsParserQuery_" prefix keeps the keys
		// distinct.
		TransactionCacheElement<XdsQRqParser> sParser = (TransactionCacheElement<XdsQRqParser>) getCacheElem(trans, GROUP_parsers, key, true);
		if (sParser == null)
		{
			if (log.shouldLogFine())
				log.addFine("TransactionCache initXdsQRqParser, init new XdsQRqParser");
			sParser = new TransactionCacheElement<XdsQRqParser>(new XdsQRqParser(sOAPBody));
			sParser.getElem().preParseQueryRq(log);
			addCacheElem(trans, GROUP_parsers, key, true, sParser);
		}
		return sParser.getElem();
	}

	/**
	 * get the initialized transaction handler instance for the given ProxyTransaction
	 * 
	 * @param orgInstance
	 *            the original handler instance
	 * @param trans
	 *            the ProxyTransaction
	 * @return the new handler instance
	 * @throws Exception
	 */
	public static ProxyBaseInjectionHandler getTransactionHandlerInstance(ProxyBaseInjectionHandler orgInstance, ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		// The flag is false, so a single handler instance per handler name serves both the request
		// and the response of a transaction.
		TransactionCacheElement<ProxyBaseInjectionHandler> handler = (TransactionCacheElement<ProxyBaseInjectionHandler>) getCacheElem(trans, GROUP_TransHandler, orgInstance.getHandlerName(), false);
		if (handler == null)
		{
			if (log.shouldLogFine())
				log.addFine("TransactionCache getTransactionHandlerInstance, init new instance for handler :" + orgInstance.getHandlerName());
			// The configured orgInstance is never returned. Each transaction gets its own copy
			// from reInstantiate.
			handler = new TransactionCacheElement<ProxyBaseInjectionHandler>(orgInstance.reInstantiate(trans));
			addCacheElem(trans, GROUP_TransHandler, orgInstance.getHandlerName(), false, handler);
		}
		return handler.getElem();
	}

	/**
	 * get the initialized xds register and query parser qry or register request
	 * 
	 * @param trans
	 *            the ProxyTransaction
	 * @return the XdsRegisterAndQueryRspParser
	 * @throws Exception
	 */
	public static XdsRegisterAndQueryRspParser getXdsRParserQRspSubRq(ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		String key = "RXdsParserSubmit_" + (trans.isRq() ? trans.getAction().getRqAction() : trans.getAction().getRspAction());
		TransactionCacheElement<XdsRegisterAndQueryRspParser> sParser = (TransactionCacheElement<XdsRegisterAndQueryRspParser>) getCacheElem(trans, GROUP_parsers, key, true);
		if (sParser == null)
		{
			if (log.shouldLogFine())
				log.addFine("TransactionCache initXdsQRspSubRqParser, init new XdsRegisterAndQueryRspParser");
			// Unlike the other parsers, no SOAP body is passed in or preparsed here.
			sParser = new TransactionCacheElement<XdsRegisterAndQueryRspParser>(new XdsRegisterAndQueryRspParser(true));
			addCacheElem(trans, GROUP_parsers, key, true, sParser);
		}
		return sParser.getElem();
	}

	/**
	 * return new initialized XCPD Parser
	 * 
	 * @param trans
	 *            the ProxyTransaction
	 * @return the parsed Rq body
	 * @throws Exception
	 */
	public static PRPAIN201305UV02 getXCPDParserForRq(ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		String key = "XCPDParserRq_" + (trans.isRq() ? trans.getAction().getRqAction() : trans.getAction().getRspAction());
		TransactionCacheElement<PRPAIN201305UV02> sParser = (TransactionCacheElement<PRPAIN201305UV02>) getCacheElem(trans, GROUP_parsers, key, true);
		if (sParser == null)
		{
			if (log.shouldLogFine())
				log.addFine("TransactionCache XCPDParserRq, init new MarshallerProvider.getXcpdGatewayUnmarshaller");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The PRPA_IN201305UV02 element is always taken from the request message, whatever the
			// current direction. It is serialized to bytes and then unmarshalled into the JAXB
			// type.
			new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(trans.getRqMessage(), "urn:hl7-org:v3", "PRPA_IN201305UV02", true), out);
			Unmarshaller unamrshaller = MarshallerProvider.getXcpdGatewayUnmarshaller();
			PRPAIN201305UV02 body = (PRPAIN201305UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
			sParser = new TransactionCacheElement<PRPAIN201305UV02>(body);
			addCacheElem(trans, GROUP_parsers, key, true, sParser);
		}
		return sParser.getElem();
	}

	/**
	 * return new initialized XCPD Parser
	 * 
	 * @param trans
	 *            the ProxyTransaction
	 * @return the parsed Rsp body
	 * @throws Exception
	 */
	public static PRPAIN201306UV02 getXCPDParserForRsp(ProxyTransaction trans) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		String key = "XCPDParserRsp_" + (trans.isRq() ? trans.getAction().getRqAction() : trans.getAction().getRspAction());
		TransactionCacheElement<PRPAIN201306UV02> sParser = (TransactionCacheElement<PRPAIN201306UV02>) getCacheElem(trans, GROUP_parsers, key, true);
		if (sParser == null)
		{
			if (log.shouldLogFine())
				log.addFine("TransactionCache XCPDParserRsp, init new MarshallerProvider.getXcpdGatewayUnmarshaller");
			// Only the first build is timed. If unmarshalling throws, stopTimer is skipped.
			TransactionTimer tm = trans.log().addOrCreateTransactionTimer("InitXCPDParserRsp");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The PRPA_IN201306UV02 element is always taken from the response message.
			new XmlSerializer().serialize(ProxyUtil.getElemFromSoap(trans.getRspMessage(), "urn:hl7-org:v3", "PRPA_IN201306UV02", true), out);
			Unmarshaller unamrshaller = MarshallerProvider.getXcpdGatewayUnmarshaller();
			PRPAIN201306UV02 body = (PRPAIN201306UV02) unamrshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
			sParser = new TransactionCacheElement<PRPAIN201306UV02>(body);
			addCacheElem(trans, GROUP_parsers, key, true, sParser);
			tm.stopTimer();
		}
		return sParser.getElem();
	}

	public static TransactionCacheElement<?> getCacheElem(ProxyTransaction trans, String cacheGr, String key)
	{
		return getCacheElem(trans, cacheGr, key, false);
	}

	public static TransactionCacheElement<?> getCacheElem(ProxyTransaction trans, String cacheGr, String key, boolean useIsRqFlag)
	{
		// Each group is one transaction property, named by the group and wrapping a HashMap of
		// entries.
		TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>> gr = (TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>>) trans
				.getProxyTransProp(cacheGr);
		if (gr == null)
			return null;
		// With the flag set, the key is prefixed with "true" or "false" from trans.isRq(); an
		// empty prefix leaves it unchanged. Entries must be read with the same flag they were
		// written with.
		return gr.getElem().get((useIsRqFlag ? trans.isRq() : "") + key);
	}

	public static void addCacheElem(ProxyTransaction trans, String cacheGr, String key, TransactionCacheElement<?> elem)
	{
		addCacheElem(trans, cacheGr, key, false, elem);
	}

	public static void addCacheElem(ProxyTransaction trans, String cacheGr, String key, boolean useIsRqFlag, TransactionCacheElement<?> elem)
	{
		TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>> gr = (TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>>) trans
				.getProxyTransProp(cacheGr);
		if (gr == null)
		{
			gr = new TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>>(new HashMap<String, TransactionCacheElement<?>>());
			// The group map is created lazily on the first add.
			trans.setProxyTransProps(cacheGr, gr);
		}
		key = (useIsRqFlag ? trans.isRq() : "") + key;
		if (trans.log().shouldLogFine())
			trans.log().addFine(
					"TransactionCache.addCacheElem, group :" + cacheGr + ", key :" + key + ", elem :" + ((elem != null && elem.getElem() != null) ? elem.getElem().getClass().getName() : "null"));
		// Replaces any existing entry under the same key. A null elem is stored as an entry.
		gr.getElem().put(key, elem);
	}

	/**
	 * remove complete group
	 * 
	 * @param trans
	 * @param cacheGr
	 */
	public static void clearCacheGr(ProxyTransaction trans, String cacheGr)
	{
		// Nulling the property discards the whole map, so the next add starts a new group.
		trans.setProxyTransProps(cacheGr, null);
	}

	/**
	 * remove complete entry
	 * 
	 * @param trans
	 * @param cacheGr
	 * @param key
	 */
	public static void clearCacheGrAndKey(ProxyTransaction trans, String cacheGr, String key)
	{
		TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>> cg = (TransactionCacheElement<HashMap<String, TransactionCacheElement<?>>>) trans
				.getProxyTransProp(cacheGr);
		if (cg != null && cg.getElem() != null)
		{
			trans.log().finest("TransactionCache.clearCacheGrAndKey, gr:" + cacheGr + ", key :" + key);
			// The key is used as given, with no isRq prefix. Entries added with the flag set need
			// the prefixed key, e.g. "true" + key.
			cg.getElem().remove(key);
		}
	}
}
