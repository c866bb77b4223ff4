/*
 * Holds the forward handlers in one process-wide map keyed by each handler's getName value. The
 * static block registers the five proxy handlers when the class is first loaded, using addHandler,
 * so a duplicate name aborts class initialisation with a RuntimeException. Later callers can add
 * more handlers, replace one with putHandler, or look one up with getHandler, which throws instead
 * of returning null when the name is unknown.
 */
package com.melvitro.forward.handler;

import com.melvitro.forward.handler.proxy.HispMail2MailFwHandler;
import com.melvitro.forward.handler.proxy.HispMail2XDRFwHandler;
import com.melvitro.forward.handler.proxy.ProxyBPPCPatientPublishFQHandler;
import com.melvitro.forward.handler.proxy.ProxyHl7V2FwHandler;
import com.melvitro.forward.handler.proxy.ProxySoapFwHandler;

import java.util.HashMap;

/**
 * Registry of the forward handlers, looked up by name
 */
public class FwHandlerRegistry
{
	/**
	 * Must be declared before the static block below, because static initialisers run in textual
	 * order and the block calls instance().
	 */
	private static final FwHandlerRegistry instance =  new FwHandlerRegistry();
	private HashMap<String,BaseFwHandle<?,?>> registry = new HashMap<String,BaseFwHandle<?,?>>();

	public static FwHandlerRegistry instance()
	{
		return instance;
	}

	public void addHandler(BaseFwHandle<?,?> fwHandler) throws Exception
	{	
		if (registry.get(fwHandler.getName()) != null)
			throw new Exception ("FwHandlerRegistry - handler with name :"+fwHandler.getName()+" already registered");

		registry.put(fwHandler.getName(), fwHandler);
	}

	/**
	 * Unlike addHandler, this silently replaces any handler already registered under the same
	 * name.
	 */
	public void putHandler(BaseFwHandle<?,?> fwHandler) throws Exception
	{	
		registry.put(fwHandler.getName(), fwHandler);
	}


	public BaseFwHandle<?,?> getHandler(String name) throws Exception
	{	
		BaseFwHandle<?,?> fwHandler= registry.get(name);
		if (fwHandler == null) throw new Exception ("FwHandlerRegistry - handler with name :"+name+" not found");
		return fwHandler;
	}

	
	static
	{
		try
		{

			instance().addHandler(new HispMail2MailFwHandler());
			instance().addHandler(new HispMail2XDRFwHandler());
			instance().addHandler(new ProxySoapFwHandler());
			instance().addHandler(new ProxyHl7V2FwHandler());
			instance().addHandler(new ProxyBPPCPatientPublishFQHandler());

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
	}

}
