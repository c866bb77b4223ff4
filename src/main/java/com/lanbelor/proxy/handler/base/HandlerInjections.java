/*
 * Loads every code map whose name matches ".*_HandlerInjection" from the proxy CodeMapper. It
 * keeps those whose active value is "true" in any case as HandlerInjection objects, keyed by the
 * map name without the "_HandlerInjection" suffix. Each index is the map size at insertion, so
 * active handlers are numbered 0, 1, 2 in load order and inactive ones take no number.
 * callAfterProxyInit later visits them in that same order.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class HandlerInjections {

	/**
	 * LinkedHashMap keeps insertion order, which matches the index order.
	 */
	private LinkedHashMap<String, HandlerInjection> mapIndex=new LinkedHashMap<String,HandlerInjection>();
	
	public String toString(){
		return this.mapIndex+"";
	}
	
	public HandlerInjections(ArchiveLogMessage log) throws Exception{
		loadHandlerInjections(log); 
	}
	
	private void loadHandlerInjections(ArchiveLogMessage log) throws Exception{
		CodeMapper cmapper = ProxyCodeMapper.getCodeMapper().getFilteredCodeMaps(new String[]{".*_HandlerInjection"});
		log.addInfo("HandlerInjectionLoader, found handler injections, size :" + cmapper.size() + ", start loading HandlerInjections...");
		Iterator it=cmapper.getKeySetIterator();
		while (it.hasNext()){
			CodeMap cmHandlerInjections = cmapper.getCodeMap(it.next().toString());
			addHandlerInjection(cmHandlerInjections, log);
		}
	}
	
	public void callAfterProxyInit(ArchiveLogMessage log)throws Exception{
		Iterator it= mapIndex.keySet().iterator();
		while (it.hasNext()){
			String key=it.next() + "";
			log.addInfo("HandlerInjectionLoader, call afterProxyInit for :" + key);			
			// The handler is non-null here because HandlerInjection's constructor throws rather
			// than finish without one.
			mapIndex.get(key).getHandler().afterProxyInit(log);
			
		}
	}
	
	
	private void addHandlerInjection(CodeMap cmHandlerInjections, ArchiveLogMessage log) throws Exception{
		if (mapIndex.containsKey(cmHandlerInjections.getName()))
			throw new Exception("HandlerInjections.add handlerInjection registered :" + cmHandlerInjections.getName());
		
		String active=ProxyBaseInjectionHandler.getCIValue(cmHandlerInjections, "active", false);
		// A missing or non-"true" active value skips the map with only a finest log entry.
		if (active==null || !active.equalsIgnoreCase("true")){
			log.addFinest("HandlerInjections.add, handlerInjections is NOT active :" + cmHandlerInjections.getName());
			return;
		}
		
		// Example: active maps A_HandlerInjection and B_HandlerInjection become key "A" with index
		// 0 and key "B" with index 1.
		mapIndex.put(cmHandlerInjections.getName().replaceAll("_HandlerInjection", ""), new HandlerInjection(mapIndex.size(), cmHandlerInjections, log));
	}

	public LinkedHashMap<String, HandlerInjection> getMapIndex() {
		return mapIndex;
	}
	
	public Iterator<String> getIndexIterator(){
		return mapIndex.keySet().iterator();
	}
	
	public HandlerInjection getHandlerInjection(String handlerKey){
		// Accepts the key with or without the suffix, whereas getHandlerInjectionWithName needs
		// the stripped key exactly.
		handlerKey=handlerKey.replaceAll("_HandlerInjection", "");
		return mapIndex.get(handlerKey);
	}
	
	public HandlerInjection getHandlerInjectionNotNull(String handlerKey) throws Exception{
		HandlerInjection h=getHandlerInjection(handlerKey);
		if (h==null) throw new Exception("HandlerInjection with key '" + handlerKey + "' NOT found !");
		return h;
	}
	
	public HandlerInjection getHandlerInjectionWithName(String name){
		return mapIndex.get(name);
	}

	
}
