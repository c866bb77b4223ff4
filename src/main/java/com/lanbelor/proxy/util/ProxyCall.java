/*
 * Sends one SOAP request to an endpoint for a proxy transaction and returns the SOAP response. The
 * constructor stores the transaction, endpoint, request and log, and may apply connect and read
 * timeouts. The two shorter rq overloads fill in a default timer message and the log's transaction
 * timer, then call the three-argument form. That form sets up SSL for the endpoint, opens a
 * communication log part, logs and optionally saves the request, and gets the URL from
 * getConnectUrl. It then records host, message ID, connection and server certificates on the
 * transaction, and stops the log part in a finally block.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.soap.MSoapRsp;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.soap.contents.STLXmlDocContent;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.net.URL;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

public class ProxyCall extends SoapClient {
	private String endpoint = null;
	private SOAPMessage request = null;	
	private ArchiveLogMessage log = null;
	private ProxyTransaction proxyTrans = null;
		
	public ProxyCall(ProxyTransaction proxyTrans, String endpoint, SOAPMessage request, ArchiveLogMessage log, String timeout) throws Exception {
		// The superclass is built from the transaction's receiving service; mRequest and the
		// timeout setters used below are inherited from it.
		super(proxyTrans.getReceivingService());
		this.proxyTrans = proxyTrans;
		this.log = log;
		this.endpoint = endpoint;
		this.request = request;
				
		// timeout is "<connect>" or "<connect>,<read>"
		if (timeout != null ){
			String[] timeouts = timeout.split(",");
			// Example: "5000,30000" sets connect to 5000 and read to 30000, while "5000" sets both
			// to 5000; any parts after the second are ignored.
			if (timeouts.length > 1){
				log.fine("set connection timeout to :"+timeouts[0]+" and read timeout to :"+timeouts[1]);
				this.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				this.setReadTimeout(Integer.parseInt(timeouts[1]));						
			}
			else {
				log.fine("set connection and read timeout to :"+timeouts[0]);
				this.setConnectionTimeout(Integer.parseInt(timeouts[0]));
				this.setReadTimeout(Integer.parseInt(timeouts[0]));
			}
		}
	}
	
	public SOAPMessage rq() throws Exception {
		// The default timer message is "url:" followed by the endpoint.
		return this.rq("url:"+endpoint);
	}
	
	public SOAPMessage rq (String timerMsg)  throws Exception{
		return this.rq(timerMsg,log.getTransactionTimer());		
	}
	
	public SOAPMessage rq (String timerMsg,TransactionTimer tmToAdd)  throws Exception{
		ProxyDevice.instanceNullAble().getDeviceSslCfg().setupSSL(endpoint, log);
				
		this.log.startPart(this.getClass(),"sendSoap");
		this.log.stl().getActPart().setIsCommunicationPart();
		SOAPMessage rsp = null;
		// From here on, stopActPart in the finally block closes the log part opened above, also
		// when mRequest throws or the response is null.
		try {
			this.log.addInfo("****** ProxyCall TO ******:" + endpoint);
			if (log.shouldLog(Level.FINEST)){
				this.log.addFinest(proxyTrans.toString());
			}
			
			if (ArchiveLogMessage.useSTL() && log.stl().shouldLog().trace()) {
				log.stl().trace(new STLContentString(ProxyUtil.soapToString(this.request),"ProxyFoward RQ"));
			}

			if (ArchiveLogMessage.useAL()) {
				log.addFinest("ProxyCall RQ:");
				log.addFinest(" log :\n"+new String(ProxyUtil.soapToString(this.request)));
			}	
			
			if (ProxyDevice.instanceNullAble()!=null && ProxyDevice.instanceNullAble().isWriteDebugSoapToFs()){
				ProxyUtil.saveSoapToFile(this.request,proxyTrans,proxyTrans.getAction().getRqAction(),"ProxyCallRQ", log);
			}				

			// get the URL - by using the static or the SSL socket factory
			URL url = getConnectUrl(endpoint,log);
			
			// Both the receiving address and the receiving host are set to the URL's host name.
			proxyTrans.setReceivingAddress(url.getHost());
			proxyTrans.setReceivingHost(url.getHost());
			
			// set the receiving MSGID and store the send subtransaction 
			String rqMsgId = ProxyUtil.getMessageIDFromSoap(this.request);
			proxyTrans.setReceivingMsgID(rqMsgId); 
			if (ArchiveLogMessage.useSTL()) {
				log.stl().addSubTransactionMarker(rqMsgId);
			}

			MSoapRsp mResponse = null;
			
			try {
				mResponse = mRequest(this.request,url,null,null);
			}
			catch (SoapFaultException e){
				log.stl().error("SoapFaultException "+e.getMessage()); 
				log.stl().error(new STLXmlDocContent(e.getSoapDocument(),"SoapFault"));
				throw e;
			}
			
			
			// A null MSoapRsp becomes an exception that names the endpoint.
			if (mResponse == null) {
				throw new Exception("ProxyCall received NULL SoapResponse from :"+endpoint);	
			}
			
			rsp = mResponse.getSoapMsg();
			proxyTrans.setUsedClientHttpURLConnection(mResponse.getUsedHttpSoapConnection().getUsedHttpConnection());
			proxyTrans.setConnectedServerCerts(mResponse.getConnectedServerCerts());
		
			// writes the RSP to FS if writing debug SOAP to FS is enabled
			if (ProxyDevice.instanceNullAble()!=null && ProxyDevice.instanceNullAble().isWriteDebugSoapToFs()){
				ProxyUtil.saveSoapToFile(rsp,proxyTrans,proxyTrans.getAction().getRspAction(),"ProxyCallRSP", log);
			}				
							
			return rsp;
		} finally {
			// rsp is assigned only after a non-null MSoapRsp, so the response is traced only when
			// one was received.
			if (ArchiveLogMessage.useSTL() && rsp != null && log.stl().shouldLog().trace() ) {
				log.stl().trace(new STLContentString(ProxyUtil.soapToString(rsp),"ProxyFoward RSP"));
			}
			if (ArchiveLogMessage.useAL() && rsp != null && log.shouldLogFinest()) {
				log.addFinest("ProxyCall :");
				log.addFinest(" log :\n"+ProxyUtil.soapToString(rsp));										
			}
			this.log.stopActPart();
		}
	}
	
	// creates and returns an URL object for the endpoint
	// for https the plain URL is used if ProxyDevice.instanceNullAble().isUseStaticHttpsSocektSetup()==true, otherwise the 'EldaZo' SSL handler creates it
	public static URL getConnectUrl (String endpoint,ArchiveLogMessage log) throws Exception{
		URL url = null;
		
		if (endpoint.toLowerCase().startsWith("https:")) { // SSL sockets		
			if (ProxyDevice.instanceNullAble().isUseStaticHttpsSocektSetup()){
				url = new URL(endpoint);
				if (log != null) 				
					log.addFine("ProxyCall UseStaticHttpsSocektSetup - URL is :"+url);
			}
			else {  // we use the SSL handler's socket factory
				// The handler is looked up by the name 'EldaZo' on every call.
				ClientHTTPSSocket sslHandler =  ClientHTTPSSocket.getSSLHandler("EldaZo");
				if (log != null) 
					log.addFine("ProxyCall SSLHandler "+sslHandler.getSSLSocketFactory().getClass().getName());
				url = sslHandler.Connect(endpoint);	
				if (log != null) 						
					log.addFine("ProxyCall get SSLHandler for name 'EldaZo' - URL is :"+url);						
			}				
		}
		else { // non SSL sockets 
			// new URL throws MalformedURLException when the endpoint cannot be parsed.
			url = new URL(endpoint);
		}	
		return url;
	}
}
