/*
 * Runs the metadata mapping handler once against a saved submit message. The factory wraps the
 * file as the response of a test transaction, and the audit logger is raised to its finest level.
 * The response message is then printed before and after the handler processes it, and the device
 * monitor thread is stopped at the end.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.xds.XdsMetadataMappingHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.log.util.LogFactory;

import java.io.File;
import java.util.logging.Level;

public class TestHandlerInjection {

    public static void main(String[] args) throws Exception {
	
		// create test-trans
		File testFile = new File("/Users/devuser/dev/workspaceHead/EldaZo/ProxySoapLog/XdsRegistryProxy/RQ/FolderSubmit.xml");
		ProxyTransaction proxyTrans = TestServiceTransactionFac.createRspTestTransaction(testFile,  "XdsRegistryProxy", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", "DevUserTest");
		
		LogFactory.getAuditLogger("SpiritDcmServices").setLevel(Level.FINEST);
		
		proxyTrans.log().info("LogLevel :" + proxyTrans.log().getLogger().getLevel()); 
		
		System.out.println("OLD RQ MESSAGE :\n" + ProxyUtil.soapToString(proxyTrans.getRspMessage()));
		
		proxyTrans.setRq(false);
		// The factory call above already built the device that this lookup relies on. The cast
		// fails with ClassCastException if the injection with this name wraps a different handler
		// class.
		XdsMetadataMappingHandler handler = (XdsMetadataMappingHandler) ProxyDevice.instanceNullAble().getHandlernjections().getHandlerInjectionWithName("XdsMetadataMappingHandler").getHandler();
		handler.handleRq(proxyTrans, proxyTrans.getService());
		
		System.out.println("NEW RQ MESSAGE :\n" + ProxyUtil.soapToString(proxyTrans.getRspMessage()));
				
		ProxyDevice.instanceNullAble().stopMonitorThread(proxyTrans.log());
	}
}
