/*
 * Base for the test server's handlers: subclasses turn raw request bytes into raw response bytes,
 * and getHttpRsp returns a fixed HTTP preamble.
 */
package com.lanbelor.proxy.test.server;

public abstract class DummyMessageHandler {

	public abstract byte[] handleMessage( byte[] input) throws Exception;
	
	
	public byte[] getHttpRsp() {
		StringBuilder sb = new StringBuilder();
		sb.append( "HTTP/1.1 200 OK\r\n");
		sb.append( "\n");

		sb.append( "Server: Dummy-HttpServer/0.1\r\n");
		sb.append( "X-Powered-By: Example-Vendor\r\n");
		sb.append( "Content-Type: text/xml;charset=utf-8\r\n");
		sb.append( "Transfer-Encoding: chunked\r\n");
		return sb.toString().getBytes();
	}	

}
