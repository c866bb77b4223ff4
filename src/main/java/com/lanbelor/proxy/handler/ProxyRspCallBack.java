package com.lanbelor.proxy.handler;

import com.lanbelor.proxy.cfg.ProxyTransaction;

/**
 * The before and after methods bracket the response handlers. afterRecreateSoapRsp runs after the
 * check, so it can no longer cancel.
 */
public abstract class ProxyRspCallBack 
{
	public abstract String getName();
	/**
	 * called after Transaction was created (and ClientRq obj built)
	 * - in that case use the ProxyCallbackHandlerSetup.addRspCallback (ONLY for InMemory)
	 * OR add this callback in doClientDispach method
	 */
	public abstract void beforeRspHandlers(ProxyTransaction tansaction) 
			throws Exception;
	
	public abstract void afterRspHandlers(ProxyTransaction tansaction)
			throws Exception;
	
	/**
	 * called on Proxy-Client side (-after check - so cannot be cancelled!)
	 * APPLY on streamingCallbackTx for STREAMING!!!
	 */
	public abstract void afterRecreateSoapRsp(ProxyTransaction tansaction)
			throws Exception;
}
