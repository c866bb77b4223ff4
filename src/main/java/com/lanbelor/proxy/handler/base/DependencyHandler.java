/*
 * Takes part in the injection-handler chain as a handler whose request, dispatch and response
 * hooks only log at fine level. Content filtering is delegated to ProxyContentFilter, using the
 * filter the base class holds for the transaction pointer.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;

public class DependencyHandler extends ProxyBaseInjectionHandler {

	public DependencyHandler() throws Exception, ClassNotFoundException {
	}

	@Override
	protected boolean handlefilterContent(String transactionPointer,
			ProxyTransaction trans, ProxyService service) throws Exception {    
	  // The filter outcome becomes the boolean returned to the base class.
	  return ProxyContentFilter.filter(this.getContentFilterForTransactionPointer(transactionPointer), trans, service).result();
	}
	
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		if(trans.log().shouldLogFine())trans.log().addFine("DependencyHandler handleDispatch called, DO nothing ....");
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		if(trans.log().shouldLogFine())trans.log().addFine("DependencyHandler handleRsp called, DO nothing ....");
		// Both Rq and Rsp hooks return false; what that flag means is decided by
		// ProxyBaseInjectionHandler.
		return false;
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		if(trans.log().shouldLogFine())trans.log().addFine("DependencyHandler handleRq called, DO nothing ....");
		return false;
	}

	@Override
	public String methodName() {
		return "DependencyHandler";
	}
	
  @Override
  public String toString() {
    // Relies on the config map that HandlerInjection sets through init right after construction.
    return "DependencyHandler :" + this.getHandlerCfgMap().getName();
  }
}
