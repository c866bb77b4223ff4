/*
 * Collects XDS partial errors and, once the response handlers have run, writes each one into the
 * response message through XdsUtil and marks the transaction as having a partial error and a
 * changed response.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.util.XdsPartialError;
import com.lanbelor.proxy.util.XdsUtil;

import java.util.ArrayList;

public class XdsPartialErrorCallBackHandler extends ProxyRspCallBack {
	/**
	 * A list passed to the constructor is stored as given, so addError also appends to the
	 * caller's list.
	 */
	private ArrayList<XdsPartialError> partErrors;

	public XdsPartialErrorCallBackHandler(ArrayList<XdsPartialError> partErrors) {
		this.partErrors = partErrors;
	}

	public XdsPartialErrorCallBackHandler() {
		partErrors = new ArrayList<XdsPartialError>();
	}

	@Override
	public void afterRspHandlers(ProxyTransaction trans) throws Exception {
		// An empty list leaves the response and its flags untouched.
		if (partErrors.size() > 0) {
			trans.log().addWarn("XdsPartialErrorCallBackHandler called (afterRspHandlers) partErrors.size :" + partErrors.size());
			for (int i = 0; i < partErrors.size(); i++) {
				XdsUtil.addPartialError(trans.getRspMessage(), trans.getAction(), partErrors.get(i), trans.log());
				trans.setHasPartialError(true);
			}
			trans.setRspChanged(true);
		}
	}

	@Override
	public void beforeRspHandlers(ProxyTransaction proxyTrans) throws Exception {

	}

	@Override
	public String getName() {
		return "XdsPartialErrorCallBackHandler";
	}

	@Override
	public void afterRecreateSoapRsp(ProxyTransaction proxyTrans) throws Exception {

	}

	public void addError(XdsPartialError partError) {
		partErrors.add(partError);
	}

	/**
	 * Returns the live list, so changes by callers are seen by afterRspHandlers.
	 */
	public ArrayList<XdsPartialError> getPartErrors() {
		return partErrors;
	}

}
