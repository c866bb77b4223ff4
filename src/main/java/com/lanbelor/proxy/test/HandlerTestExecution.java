/*
 * Builds a request-side cross-gateway patient discovery transaction from a stored file, looks up
 * the proxy services by name, and prints the message IDs of the request and response messages. The
 * proxy device is stopped in finally with the transaction's log, so it is stopped even when a
 * lookup or print throws.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;

import java.io.File;

public class HandlerTestExecution
{
    public static void main(String[] args) throws Throwable
    {
        File testFile = new File("/Users/alex/dev/workspaceHead/EldaZo/ProxySoapLog/XCPD/DispatcherRQ_urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery_urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery_.xml");

        ProxyTransaction proxyTrans = TestServiceTransactionFac.createRqTestTransaction(testFile, "XcpdRspGwProxy", "urn:hl7-org:v3", "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery", "PRPA_IN201305UV02", "AlexTest", "AlexMsg-1");
        
        try
        {
            // The returned services are not kept; only the lookup runs.
            ProxyDevice.instanceNullAble().getProxyServices("XCPDProxy");
            System.out.println("fired MSGID :" + ProxyUtil.getMessageIDFromSoap(proxyTrans.getRqMessage()));
            System.out.println("returned MSGID :" + ProxyUtil.getMessageIDFromSoap(proxyTrans.getRspMessage()));
            
        }
        finally
        {
            ProxyDevice.instanceNullAble().stop(proxyTrans.log());
        }
    }
}
