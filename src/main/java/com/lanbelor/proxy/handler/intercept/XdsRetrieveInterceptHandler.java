/*
 * Checks a retrieve request before it goes on. handleRq takes the document unique IDs from the
 * request and fetches their metadata, either as a SOAP query response or as a list of cached
 * resource entries. It turns that metadata into intercept resources grouped by patient ID and runs
 * the inherited interception. Any intercepted resource makes handleOneInterceptedResource throw an
 * insufficient-rights error, so the retrieve either passes whole or is rejected. handleRq returns
 * false on every path that does not throw, and the dispatch and response hooks always throw.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.proxy.cache.ProxyXdsCacheResourceDto;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.XdsRegisterAndQueryRspParser;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

public class XdsRetrieveInterceptHandler extends XdsInterceptHandler{
	
	
	public XdsRetrieveInterceptHandler()
		throws Exception
	{
		super();
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service)
		throws Exception
	{
		ArchiveLogMessage log = trans.log();
		
		log.addInfo("XdsRetrieveIntercept, start to create InterceptorResourceList for action :" + trans.getAction().getRqAction());
		
		String[] stra = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), log, true);
		
		// Null and an empty array both mean there is nothing to check, and the request passes
		// unchanged.
		if(stra == null || stra.length == 0){
			log.addInfo("XdsRetrieveIntercept, found NO UniqueIds in RetrieveRq..... do nothing .....");
			
			return false;
		}
		
		XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxySoapActionToXACMLActionMap, trans);
		// The type of the result picks the path: a SOAPMessage is parsed as a query response, and
		// anything else is treated as a list of cache entries.
		Object obj = XdsUtil.getAttributeCacheForUIDs(stra, getCIValue(getHandlerCfgMap(), "usedXdsAttributeCacheHandler"), true, trans);
		if(obj instanceof SOAPMessage){
			log.addInfo("XdsRetrieveIntercept usedXdsAttributeCacheHandler == null, use XDSQuery result to create resource list ...... ");
			interceptUtil.setMsgToIntercept((SOAPMessage) obj);
			// The query response becomes the message to intercept and is parsed with the same
			// register/query response parser to fill the resource list.
			createResourceList(new XdsRegisterAndQueryRspParser(true), interceptUtil, log);		
		}else{
			// Each element is expected to be a ProxyXdsCacheResourceDto, because it is cast to
			// that type below.
			ArrayList<ProxyCachDto> listCache = (ArrayList<ProxyCachDto>) obj;
			XmlReader xReader = new XmlReader();
			for(int i = 0;i < listCache.size();++i){
				ProxyXdsCacheResourceDto dto = (ProxyXdsCacheResourceDto) listCache.get(i);
				log.addInfo("XdsRetrieveIntercept, createXmlFromStr and deSerialize InterceptorResource from XML :" + dto.getId());
				// Each entry's data buffer holds an InterceptorResource serialized as XML. It is
				// read into a DOM and deserialized from its root element, then filed under the
				// entry's patient ID with the action mapped for this transaction.
				InterceptorResource interRes = InterceptorResource.deSerializeFromXml(xReader.read(dto.getDataBuffer()).getDocumentElement());
				interceptUtil.addToResourceList(dto.getPatientID(), interRes, interceptUtil.getAction(), log);
			}
		}
		
		log.addInfo("XdsRetrieveIntercept - for :" + trans.getAction().getRqAction() + ", mappedXacmlAction :" + interceptUtil.getXacmlAction());
		
		// The count of remaining resources is not used, because a denial surfaces as the exception
		// from handleOneInterceptedResource.
		interceptResourceList(trans, interceptUtil);
		
		return false;
	}
	
	/**
	 * Stores the single entry under "RetrieveCachMetadata", keyed by its second index value; a
	 * list of any other size is left alone.
	 */
	private void cacheCacheResult(ArrayList<ProxyCachDto> listCache, ProxyTransaction trans){
		if(listCache.size() != 1) return;
		
		TransactionCache.addCacheElem(trans, "RetrieveCachMetadata", listCache.get(0).getIndexValue2(), new TransactionCacheElement(listCache.get(0)));
	}
	
	@Override
	protected boolean handleOneInterceptedResource(InterceptorResource resource, ArchiveLogMessage log)
		throws Exception
	{
		// Throwing here, instead of dropping the resource, means a single denied document fails
		// the whole retrieve; the resource's outcome goes into the message.
		throw ProxyException.createProxyErrorInsufficientRights("XdsRetrieveIntercept resource intercepted, outcome :" + resource.getOutcome());
	}
	
	@Override
	protected void handleDispatch(ProxyTransaction dspInfo, ProxyService service)
		throws Exception
	{
		throw new Exception("XdsRetrieveInterceptHandler is a RQ handler but handleDispatch was called ProxyService :" + dspInfo + "\n service:" + service);
	}

	@Override
	protected boolean handleRsp(ProxyTransaction dspInfo, ProxyService service)
		throws Exception
	{
		throw new Exception("XdsRetrieveInterceptHandler is a RQ handler but handleRsp was called ProxyService :" + dspInfo + "\n service:" + service);
	}
}
