/*
 * Sends one stored SOAP request to one endpoint, acting as a SOAP client for the transaction's
 * receiving service, and returns the response. The constructor records the transaction, log and
 * endpoint and applies any timeouts. rq then sets up SSL for the endpoint and resolves the connect
 * URL through getConnectUrl. It writes the receiving host and the request message ID onto the
 * shared ProxyTransaction, sends through mRequest, and stores the connection and server
 * certificates used. Request and response are traced to whichever logs are enabled and can be
 * saved to disk, and the log part opened before sending is closed in a finally block.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.soap.MSoapRsp;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.translog.log.obj.STLContentString;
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
	
	/**
	 * @param timeout connection timeout, or "connection,read" timeouts separated by a comma
	 */
	public ProxyCall( ProxyTransaction proxyTrans, String endpoint, SOAPMessage request, ArchiveLogMessage l, String timeout) throws Exception {
		// The transaction's receiving service is handed to SoapClient before anything else, so
		// proxyTrans must not be null.
		super( proxyTrans.getReceivingService());
		
		this.proxyTrans = proxyTrans;
		
		this.log = l;
		
		this.endpoint = endpoint;
		
		// A null timeout keeps the SoapClient defaults. "5000,20000" sets connection 5000 and read
		// 20000, while "5000" sets both to 5000. Parts after the second are ignored, and a
		// non-numeric part makes parseInt throw out of the constructor.
		if ( timeout != null) {
			String[] timeouts = timeout.split( ",");
			if ( timeouts.length > 1) {
				l.fine( "set connection timeout to :" + timeouts[0] + " and read timeout to :" + timeouts[1]);
				this.setConnectionTimeout( Integer.parseInt( timeouts[0]));
				this.setReadTimeout( Integer.parseInt( timeouts[1]));
			}
			else {
				l.fine( "set connection and read timeout to :" + timeouts[0]);
				this.setConnectionTimeout( Integer.parseInt( timeouts[0]));
				this.setReadTimeout( Integer.parseInt( timeouts[0]));
			}
		}
		
		this.request = request;
	}

	public SOAPMessage rq() throws Exception {
		// The timer label is the endpoint prefixed with "url:".
		return rq( "url:" + endpoint);
	}	

	public SOAPMessage rq( String timerMsg) throws Exception {
		return rq( timerMsg, log.getTransactionTimer());
	}	
		
	public SOAPMessage rq( String timerMsg, TransactionTimer tmToAdd) throws Exception {
	
		// SSL settings for this endpoint are applied before any URL is resolved or connection
		// made.
		ProxyDevice.instanceNullAble().getDeviceSslCfg().setupSSL( this.endpoint, log);
		
		// startPart is paired with stopActPart in the finally block, so every way out, including
		// exceptions, closes this log part.
		log.startPart( this.getClass(), "sendSoap");
		
		SOAPMessage rsp = null;
		try {
			log.addInfo( "****** ProxyCall TO ******:" + this.endpoint);
			
			// Log Proxy call
			if ( log.shouldLog( Level.FINEST)) log.addFinest( proxyTrans.toString());

			
			if ( ArchiveLogMessage.useSTL() && log.stl().shouldLog().trace()) log.stl().trace( new STLContentString( ProxyUtil.soapToString( this.request), "ProxyFoward RQ"));
			if ( ArchiveLogMessage.useAL()) {
				log.addFinest( "ProxyCall RQ:");
				log.addFinest( " log :\n" + new String( ProxyUtil.soapToString( this.request)));
			}

			// write soap request to filesystem for debug interception purposes
			if ( ProxyDevice.instanceNullAble() != null && ProxyDevice.instanceNullAble().isWriteDebugSoapToFs()) ProxyUtil.saveSoapToFile( this.request, this.proxyTrans, proxyTrans.getAction().getRqAction(), "ProxyCallRQ", log);

			// make SSL handshake before sending SOAP data
			URL u = getConnectUrl( this.endpoint, log);
			
			// The resolved URL's host is stored as both the receiving address and the receiving
			// host; EAssertionUtil later copies both into TransactionInfo.
			proxyTrans.setReceivingAddress( u.getHost());
			proxyTrans.setReceivingHost(  u.getHost());
				
			// The request's own message ID becomes the transaction's receiving message ID and,
			// with STL logging, a sub-transaction marker.
			String rqMsgId = ProxyUtil.getMessageIDFromSoap( this.request);
			proxyTrans.setReceivingMsgID( rqMsgId);
			
			if ( ArchiveLogMessage.useSTL()) log.stl().addSubTransactionMarker( rqMsgId);

			MSoapRsp mRsp = this.mRequest( this.request, u, null, null);
			// A null MSoapRsp becomes an exception naming the endpoint, so a missing response
			// surfaces as an error.
			if ( mRsp == null) throw new Exception( "ProxyCall received NULL SoapResponse from :" + this.endpoint);
			rsp = mRsp.getSoapMsg();

			proxyTrans.setUsedClientHttpURLConnection( mRsp.getUsedHttpSoapConnection().getUsedHttpConnection());
			proxyTrans.setConnectedServerCerts( mRsp.getConnectedServerCerts());

			// write soap response to filesystem for debug interception purposes
			if ( ProxyDevice.instanceNullAble() != null && ProxyDevice.instanceNullAble().isWriteDebugSoapToFs()) ProxyUtil.saveSoapToFile( rsp, this.proxyTrans, proxyTrans.getAction().getRspAction(), "ProxyCallRSP", log);
			
			return rsp;
		}
		finally {
			if ( ArchiveLogMessage.useSTL() ) {
				// rsp is still null when sending threw, so the response is traced only after a
				// successful send.
				if ( rsp != null && log.stl().shouldLog().trace()) {
					log.stl().trace( new STLContentString( ProxyUtil.soapToString( rsp), "ProxyFoward RSP"));
				}
			}
			// Log returned payload
			if ( ArchiveLogMessage.useAL() ) {
				if ( rsp != null && log.shouldLogFinest()) {
					log.addFinest( "ProxyCall :");
					log.addFinest( " log :\n" + ProxyUtil.soapToString( rsp));
				}
			}
			
			log.stopActPart();
		}
		
	}

	
	/**
	 * The scheme test ignores case, so "HTTPS:" also takes the SSL branch. Any other scheme is
	 * parsed unchanged. The log may be null, and each log line is then skipped.
	 */
	public static URL getConnectUrl( String endpoint, ArchiveLogMessage l) throws Exception {
		URL u = null;

		if ( endpoint.toLowerCase().startsWith( "https:")) {
			
			// The static setup uses the endpoint URL as is; otherwise the URL comes from the
			// "EldaZo" SSL handler.
			if ( ProxyDevice.instanceNullAble().isUseStaticHttpsSocektSetup()) {
				u = new URL( endpoint);
				if ( l != null) l.addFine( "ProxyCall UseStaticHttpsSocektSetup - URL is :" + u);
			}
			else {
				ClientHTTPSSocket sf = ClientHTTPSSocket.getSSLHandler( "EldaZo");
				
				if ( l != null) l.addFine( "ProxyCall SSLHandler " + sf.getSSLSocketFactory().getClass().getName());
				// Here the handler's Connect decides the URL that is used, not the endpoint string
				// itself.
				u = sf.Connect( endpoint);
				
				if ( l != null) l.addFine( "ProxyCall get SSLHandler for name 'EldaZo' - URL is :" + u);
			}
		}
		else {
			
			
			u = new URL( endpoint);
		}
		
		return u;
	}
	
}
