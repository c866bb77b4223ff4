/*
 * Builds one configured injection handler. It reads executionClass from the code map and
 * instantiates that class by reflection with its no-argument constructor. It then calls the init
 * method declared on ProxyBaseInjectionHandler with the code map, the index and the log. The index
 * records load order and is what HandlerInjectionSorter compares.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.lang.reflect.Method;

public class HandlerInjection {

	private ProxyBaseInjectionHandler handler=null;
	private int index=-1; 		
	
	public HandlerInjection(int index, CodeMap handlerCfg, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		this.index=index;		
		String executionClass=ProxyBaseInjectionHandler.getCIValue(handlerCfg, "executionClass", true);
		log.addInfo("HandlerInjection.init: load ProxyBaseInjectionHandler with for class :" + executionClass + ", CmName :" + handlerCfg.getName());
		
		try{
		//instantiate the ProxyHandler
			handler = (ProxyBaseInjectionHandler)Class.forName(executionClass).newInstance();			
			//call init on ProxyBaseInjectionHandler much easier this way, you don't have to call it in abstract class
			//but you have to do a little introspection here ...
			
			Class superClass=searchSuperClass(handler.getClass(), log);
			// getDeclaredMethod does not see inherited methods, so init is looked up on
			// ProxyBaseInjectionHandler itself, found by walking up from the concrete class;
			// setAccessible allows the call even if init is not public.
			Method m=superClass.getDeclaredMethod("init", new Class[]{CodeMap.class , int.class , ArchiveLogMessage.class});
			m.setAccessible(true);
			m.invoke(handler, new Object[]{handlerCfg,Integer.valueOf(index),log});
		}catch(Throwable e){
			// Any failure, including errors and class-loading problems, is wrapped in a plain
			// Exception.
			throw new Exception(e);
		}
	    
		log.addFine("HandlerInjection.init: class '" + executionClass + "' loaded");
		
		// A null config map after init means init did not store it, so the handler is rejected.
		if (handler.getHandlerCfgMap()==null) throw new Exception("HandlerInjection HandlerCfgMap of ProxyBaseInjectionHandler '" 
							+ handler.getClass().getName() + "' == null, maybe init is NOT called ?");
	}
	
	@SuppressWarnings("unchecked")
  private Class searchSuperClass(Class c, ArchiveLogMessage log) throws Exception{
		// Reaching null means no superclass carries that exact name.
		if (c==null) throw new Exception("superClass ProxyBaseInjectionHandler NOT found !!!!");
		// The match is by fully qualified class name.
		if (c.getName().equals("com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler")) return c; 
		return searchSuperClass(c.getSuperclass(), log);
	}
	
	
	public ProxyBaseInjectionHandler getNotNullHandler() throws Exception{
		if (handler==null) throw new Exception("HandlerInjection.ProxyBaseInjectionHandler instance == NULL !!");
		return handler;
	}
	
	public ProxyBaseInjectionHandler getHandler(){
		return handler;
	}
	
	public String toString(){
		return "HandlerInjection :" + handler;
	}

	public int getIndex() {
		return index;
	}
	
}
