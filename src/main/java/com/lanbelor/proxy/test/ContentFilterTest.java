/*
 * Runs the content filter once against a stored PDQ request. It builds a request-side test
 * transaction from a file, loads the filter rules as a code map by name, prints the request SOAP,
 * then prints the ContentFilterResult.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ContentFilterResult;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

import java.io.File;

import org.apache.log4j.xml.DOMConfigurator;

public class ContentFilterTest
{
    public static void main(String[] args) throws Exception
    {
        // The log4j configuration is re-read when it changes, checked every 60000 ms (60 s).
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);
        
        ProxyTransaction proxyTrans = TestServiceTransactionFac.createRqTestTransaction
        (
            new File("/Users/alex/dev/workspaceHead/EldaZo/ProxySoapLog/PIX-V3/V3PDQ.xml"),
            "PdqV3Proxy", 
            "urn:hl7-org:v3", 
            "urn:hl7-org:v3:PRPA_IN201305UV02", 
            "PRPA_IN201305UV02", 
            "AlexTest", 
            "msgID"
        );
        
        // The filter rules come from the code map registered under this name in the shared code
        // mapper.
        CodeMap filterItems = ProxyCodeMapper.instance().getMapper().getCodeMap("SPathExample_ContentFilter");
        
        
        System.out.println(ProxyUtil.soapToString(proxyTrans.getRqMessage()));
        
        // The code map and the transaction are passed in, with null as the third argument.
        ContentFilterResult cfResult = ProxyContentFilter.filter(filterItems, proxyTrans, null);
        
        System.out.println(cfResult);
    }

}
