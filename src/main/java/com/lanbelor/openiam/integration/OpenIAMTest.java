/*
 * Sends one GET request to a proxy endpoint on localhost with a hand-built Cookie header and
 * prints the response body. Nothing is asserted, so the test fails only if the request throws.
 */
package com.lanbelor.openiam.integration;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class OpenIAMTest {
    @Test
    public void test() throws HttpException, IOException {
        HttpClient client = new HttpClient();
        HttpMethod method = new GetMethod("http://localhost:8081/EldaZo/OpenIAMProxy");
        // Ignoring cookies stops the client from adding or storing cookies of its own, so the
        // Cookie header set below is sent exactly as written.
        method.getParams().setCookiePolicy("ignoreCookies");
        method.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729; .NET CLR 1.1.4322; .NET4.0C; .NET4.0E; InfoPath.2; MS-RTC LM 8)");
        method.setRequestHeader("Connection", "Keep-Alive");
        // The IAM_PARAM value is a quoted, ampersand-separated list of key=value pairs.
        method.setRequestHeader("Cookie", "IAM_DEFAULT_PO=EXORG; IAM_PARAM=\"userid=admin&tkn=YOUR_TOKEN&firstname=Jane&secondname=Doe&fullname=Jane Doe&role=TIER2_SUPPORT,DOCUMENT_MGMT,uar-admin&organization=EXORG&organizationoid=2.16.840.1.113883.3.239.18.150,2.16.840.1.113883.3.239.18.152&permit=Y\"");
        client.executeMethod(method);
        System.out.println(method.getResponseBodyAsString());
    }

}
