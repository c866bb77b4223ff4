package com.lanbelor.proxy.sws;

import com.lanbelor.ehr.shared.transfer.base.DataObject;
import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URL;

import org.w3c.dom.Element;

/**
 * Base for callbacks that pass a proxy transaction on to a SpiritEhrWS endpoint. Subclasses
 * implement handleRq, and addAssertions attaches the caller's assertions to the outgoing request.
 */
public abstract class SWSCallbackBase {
	/**
	 * Handles the request of the given transaction.
	 * 
	 * @param service - the ProxyService to handle
	 * @param proxyTrans - the ProxyTransaction to process for the ProxyService
	 * @param endpoint - the SoapSecurityEndpoint (outgoing) to send the Request
	 * @param log - the ArchiveLogMessage to log to
	 * @throws Exception - if something goes wrong
	 */
	
	public abstract void handleRq(ProxyService service, ProxyTransaction proxyTrans, SoapSecurityEndpoint endpoint,
			ArchiveLogMessage log) throws Exception;
	

	/**
	 * Add Assertions to the transfer object<br>
	 * <li> by default the first (0) assertion is added as AuthnAssertion, the second as AuthzAssertion and all others are added with the name AssertionX<br>
	 * <li> if configured to not add assertion info nothing is done
	 * @param proxyTrans
	 * @param transBase
	 * @throws Exception
	 */
	protected void addAssertions(ProxyTransaction proxyTrans, TransferObjBase transBase) throws Exception {
		
		// Assertions are added unless the code map "SWSCallbackCfg" holds "addAssertionInfo" equal
		// to "false", in any letter case. A missing map or a missing item means the assertions are
		// added.
		CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap("SWSCallbackCfg");
		if (cm != null) {
			CodeItem ci = (CodeItem) cm.get("addAssertionInfo");
			if (ci != null && ci.getValue().equalsIgnoreCase("false")) {
				proxyTrans.log().fine("SWSCallbackBase SWSCallbackCfg found and addAssertionInfo == false");
				return;
			} else {
				proxyTrans.log().fine("SWSCallbackBase SWSCallbackCfg found and addAssertionInfo is NOT false - add Assertion Info");
			}
		} else {
			proxyTrans.log().fine("SWSCallbackBase SWSCallbackCfg NOT found - and addAssertionInfo");
		}
		
		// A malformed endpoint URL throws here, before any assertion is added. The URL host is
		// stored as both the receiving host and the receiving address.
		URL u = new URL(proxyTrans.getEndPoint().getEndpoint());
		proxyTrans.setReceivingHost(u.getHost());
		proxyTrans.setReceivingAddress(u.getHost());
		proxyTrans.setReceivingMsgID(proxyTrans.getSndMsgID());
		
		// get the assertions
		Element[] assertions = proxyTrans.getAssertionsFor(proxyTrans.getEndPoint().getEndpoint());
		proxyTrans.log().addInfo("SWSCallbackBase addAssertions :" + (assertions == null ? "null" : assertions.length));
		
		// The array index picks the key. Index 0 becomes AuthnAssertion, index 1 becomes
		// AuthzAssertion, and from index 2 the key is "Assertion" plus the index, so the third
		// assertion is "Assertion2". There is never an "Assertion0" or "Assertion1". A null array
		// adds nothing.
		if (assertions != null) {
			for (int i = 0; i < assertions.length; i++) {
				if (i == 0) {
					proxyTrans.log().addInfo("SWSCallbackBase.addAssertions: adding AuthnAssertion");
					transBase.getDataMap().put("AuthnAssertion", new DataObject(ProxyUtil.elemToByteA(assertions[i])));
				} else if (i == 1) {
					proxyTrans.log().addInfo("SWSCallbackBase.addAssertions: adding AuthzAssertion");
					transBase.getDataMap().put("AuthzAssertion", new DataObject(ProxyUtil.elemToByteA(assertions[i])));
				} else {
					proxyTrans.log().addInfo("SWSCallbackBase.addAssertions: adding OtherAssertions ");
					transBase.getDataMap().put("Assertion" + i , new DataObject(ProxyUtil.elemToByteA(assertions[i])));
				}
			}
		}
	}
}
