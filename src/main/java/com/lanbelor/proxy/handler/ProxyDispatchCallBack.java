package com.lanbelor.proxy.handler;

import com.lanbelor.proxy.cfg.ProxyTransaction;

public abstract class ProxyDispatchCallBack 
{
	public abstract String getName();
	/**
	 * called after Transaction was created (and ClientRq obj built)
	 * @return true if another already called - skip!
	 */
	public abstract boolean beforeDispatch(ProxyTransaction tansaction) 
			throws Exception;
	
	/**
	 * Every implementation must also report, through callAfterDispatchOnError, whether this hook
	 * is wanted when dispatch fails.
	 */
	public abstract void afterDispatch(ProxyTransaction tansaction)
			throws Exception;
	
	public abstract boolean callAfterDispatchOnError();
}
