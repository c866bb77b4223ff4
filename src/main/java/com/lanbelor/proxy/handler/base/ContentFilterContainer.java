/*
 * Mutable holder for four code maps (Rq, Disp, Rsp and Error) that configure content filtering,
 * each replaceable through its setter and any of them possibly null.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.xds.codes.mapping.CodeMap;

public class ContentFilterContainer {

	private CodeMap injectionHandlerCfgMapRq;
	private CodeMap injectionHandlerCfgMapDisp;
	private CodeMap injectionHandlerCfgMapRsp;
	/**
	 * The null initializer is always overwritten by the constructor, so the Error map is whatever
	 * the caller passes, possibly null.
	 */
	private CodeMap injectionHandlerCfgMapError=null;
	
	/**
	 * Stores the four maps as given, without copying them or checking for null.
	 */
	public ContentFilterContainer(CodeMap injectionHandlerCfgMapRq,
			CodeMap injectionHandlerCfgMapDisp, CodeMap injectionHandlerCfgMapRsp, CodeMap injectionHandlerCfgMapError) {
		super();
		this.injectionHandlerCfgMapRq = injectionHandlerCfgMapRq;
		this.injectionHandlerCfgMapDisp = injectionHandlerCfgMapDisp;
		this.injectionHandlerCfgMapRsp = injectionHandlerCfgMapRsp;
		this.injectionHandlerCfgMapError = injectionHandlerCfgMapError;
	}
	
	public CodeMap getInjectionHandlerCfgMapRq() {
		return injectionHandlerCfgMapRq;
	}
	public void setInjectionHandlerCfgMapRq(CodeMap injectionHandlerCfgMapRq) {
		this.injectionHandlerCfgMapRq = injectionHandlerCfgMapRq;
	}
	public CodeMap getInjectionHandlerCfgMapDisp() {
		return injectionHandlerCfgMapDisp;
	}
	public void setInjectionHandlerCfgMapDisp(CodeMap injectionHandlerCfgMapDisp) {
		this.injectionHandlerCfgMapDisp = injectionHandlerCfgMapDisp;
	}
	public CodeMap getInjectionHandlerCfgMapRsp() {
		return injectionHandlerCfgMapRsp;
	}
	public void setInjectionHandlerCfgMapRsp(CodeMap injectionHandlerCfgMapRsp) {
		this.injectionHandlerCfgMapRsp = injectionHandlerCfgMapRsp;
	}

	public CodeMap getInjectionHandlerCfgMapError() {
		return injectionHandlerCfgMapError;
	}

	public void setInjectionHandlerCfgMapError(CodeMap injectionHandlerCfgMapError) {
		this.injectionHandlerCfgMapError = injectionHandlerCfgMapError;
	}

	
	
}
