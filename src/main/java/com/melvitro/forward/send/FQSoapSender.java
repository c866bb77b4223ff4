/*
 * Posts a prepared SOAP request to one endpoint and returns the SOAP response. Before the first
 * https request it sets up TLS from the "EldaZo" configuration. The constructor stores the
 * endpoint and request, applies the timeouts, and buffers the wire log when FINEST logging is on.
 * rq wraps the call in a transaction timer and dumps that buffer afterwards. setupSSL loads the
 * key and trust stores, their passwords, ciphers, TLS version and an optional CRL. It then either
 * reuses the shared HttpsSocketSetup or rebuilds a named handler. Its result is kept in static
 * fields shared by all instances, and a static flag makes later calls skip setup until
 * setSettupSSlDone(false) resets it.
 */
package com.melvitro.forward.send;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.security.pki.ca.crl.CRLReader;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.MSoapRsp;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.security.cert.X509CRL;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.soap.SOAPMessage;

/**
 * 
 * SOAPClient for sending FeederQuery to central Proxy
 */
public class FQSoapSender extends SoapClient {

	/**
	 * Static and filled by setupSSL, so these hold the values of the most recent setup for every
	 * instance and for the static getters.
	 */
	private static String truststore_pass;
	private static String keystore_pass;
	private static byte[] 	keystore;
	private static byte[] 	truststore;
	private static String[] ciphers;

	private String endpoint=null;
	private SOAPMessage request=null;
	private ByteArrayOutputStream baos =null;
	private ArchiveLogMessage log=null;

	/**
	 * Class-wide: once true, setupSSL does nothing for any instance until setSettupSSlDone resets
	 * it.
	 */
	private static boolean settupSSlDone=false;

	
	/**
	 * Leaves log, endpoint and request unset.
	 */
	public FQSoapSender(){
		
	}
	
	public FQSoapSender(ArchiveLogMessage log) {
		this.log = log;
	}
	
	public FQSoapSender(String endPoint, SOAPMessage request,ArchiveLogMessage log, String timeout) throws Exception
	{

		super("EldaZoFQService");
		this.log = log;

		// The wire log is captured only at FINEST. rq's finally block writes it out.
		if(log.shouldLog(Level.FINEST))
		{
			baos = new ByteArrayOutputStream();
			setLogOutputStream(baos);
		}

		
		this.endpoint=endPoint;
		this.request=request;

		if(timeout != null)
		{
			// Example: "5000,30000" sets connect 5000 and read 30000, "5000" sets both to 5000,
			// parts after the second are ignored, and a non-numeric part throws
			// NumberFormatException.
			String[] timeouts = timeout.split(",");

			if(timeouts.length > 1)
			{
				log.fine("set connection timeout to :"+timeouts[0] + " and read timeout to :"+timeouts[1]);
				setConnectionTimeout(Integer.parseInt(timeouts[0]));
				setReadTimeout(Integer.parseInt(timeouts[1]));
			}
			
			else
			{
				log.fine("set connection and read timeout to :"+timeouts[0]);
				setConnectionTimeout(Integer.parseInt(timeouts[0]));
				setReadTimeout(Integer.parseInt(timeouts[0]));
			}
		}
	}



	public SOAPMessage rq() throws Exception {
		return rq("url:"+endpoint);
	}
	public SOAPMessage rq(String timerMsg) throws Exception{
		TransactionTimer tm =log.addOrCreateTransactionTimer("*** FQSoapSender("+timerMsg+")");
		// This call is outside the try, so if setupSSL fails, the finally block below does not
		// run.
		setupSSL(endpoint);
		try{
			log.addInfo("****** FQSoapSender TO ******:"+endpoint);

			if(log.shouldLog(Level.FINEST))
			{
				log.addFinest("FQSoapSender process to endpoint :"+endpoint );

			}

			URL u=new URL(endpoint);
			MSoapRsp mRsp = mRequest(request, u, null, null);

			// A null response is turned into an exception that names the endpoint, so callers
			// never get null.
			if(mRsp == null)
				throw new Exception("FQSoapSender received NULL SoapResponse from :" + endpoint);

			SOAPMessage rsp = mRsp.getSoapMsg();
			return rsp;
		}finally{
			// Runs on success and on failure, so the captured exchange is logged even when the
			// request throws.
			if(baos!=null) {

				TransactionTimer tmLog = tm.addChild("FQSoapSender.processSoapRq.LogProxyRqAndRsp");
				
				log.addFinest("FQSoapSender :");
				log.addFinest(" log :\n" + new String(baos.toByteArray()));

				tmLog.stopTimer();
			}
			tm.stopTimer();
		}
	}


	public void setupSSL(String url) throws Exception {
		// setup TrustStore / KeyStore / ...
		if (!settupSSlDone && url.startsWith("https")) {

			// The done flag is set only after every step below succeeds, so an exception leaves it
			// false and the next https call tries the whole setup again.
			log.addFine("FQSoapSender, setupSSL for url :" + url);

			ConfigurationManager manager = new ConfigurationManager();
			Configuration additionalDeviceConfig 	= manager.getConfigurationFor("EldaZo");

			if (settupSSlDone) {
				log.addFine("FQSoapSender, setupSSL already done, do not again for url :" + url);
				return;
			}

			// Do not force usage of ssl //
			if (!url.toLowerCase().startsWith("https:")) {
				log.addFine("FQSoapSender, setupSSL NO ssl is used for url :" + url);
				return;
			}
			String fsTrust	= additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","UseFileSystemTrustStore");
			String fsKey	= additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","UseFileSystemKeyStore");

			// A non-blank file path takes precedence: its bytes are used, and only when no path is
			// set does the binary value from the configuration apply. The keystore follows the
			// same rule.
			byte[] bTrustFs	= null; // use bytes first, then field ..
			if (fsTrust != null && fsTrust.trim().length() > 0) {
				log.addInfo("using FS TrustStore :" + fsTrust);
				bTrustFs	= FileSystemUtil.readFromFile(new File(fsTrust));
			}
			byte[] bKeyFs	= null;
			if (fsKey != null && fsKey.trim().length() > 0) {
				log.addInfo("using FS KeyStore :" + fsKey);
				bKeyFs		= FileSystemUtil.readFromFile(new File(fsKey));
			}
			keystore =	bKeyFs != null ? bKeyFs : additionalDeviceConfig.getBinaryValue("Spirit-Proxy", "General", "keystore");
			truststore =bTrustFs != null ? bTrustFs : additionalDeviceConfig.getBinaryValue("Spirit-Proxy", "General", "truststore");

			truststore_pass = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "truststore_pass");
			keystore_pass    = additionalDeviceConfig.getStringValue( "Spirit-Proxy", "General", "keystore_pass");

			KeyManager[]    km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keystore,keystore_pass.toCharArray());
			TrustManager[]  tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(truststore, truststore_pass.toCharArray());

			String crlPath = additionalDeviceConfig.getStringValue("Spirit-Proxy",
					"General", "crlPath");
			String ciphersuites = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","ciphersuites");
			// The split list is kept for getCiphers, while the unsplit string is what
			// ClientHTTPSSocket receives.
			this.ciphers= ciphersuites.split(",");
			String tlsVersion = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","tlsVersion");



			//      use static HttpsSocketSetup, and not newly set up Factory

			boolean useStaticHttpsSocektSetup = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General","UseStaticHttpsSocektSetup");
			log.addInfo("FQSoapSender use useStaticHttSocektSetup :" + useStaticHttpsSocektSetup);

			// In static mode the shared HttpsSocketSetup is reused. Otherwise the handler named
			// 'EldaZo' is built again with the optional CRL, the cipher list and the TLS
			// version.
			if (useStaticHttpsSocektSetup) {
				// In this branch the CRL path, cipher list and TLS version read above are not
				// applied.
				HttpsSocketSetup.getInstance().setupSSL(km, tm);
			} else {
				//			 again from scratch
				X509CRL crl = null;
				// A CRL is loaded only when crlPath is non-empty, resolved as a file through
				// ProxyCodeMapper.
				if(crlPath!=null && crlPath.length()>0)
					crl = CRLReader.readX509CRL(ProxyCodeMapper.instance().getPropFile(crlPath));


				log.addInfo("FQSoapSender - ClientHTTPSSocket.initSSLHandler with name 'EldaZo' - java.protocol.handler.pkgs :" + System.getProperty("java.protocol.handler.pkgs"));
				// Deleting first makes the following if-not-known init build a new handler instead
				// of keeping one from an earlier setup.
				ClientHTTPSSocket.delete("EldaZo");
				ClientHTTPSSocket.initSSLHandlerIfNotKnwon("EldaZo",km,tm,crl,ciphersuites,tlsVersion);
			}
			// if all is done:
			settupSSlDone = true;
		}
		else {
			// Reached when setup was already done or the url does not start with "https". Plain
			// http needs no TLS material.
			if (log.shouldLogFine()) {
				log.fine("skip setupSSL 'settupSSlDone || !url.startsWith(https)'  settupSSlDone :" + settupSSlDone + ", url :" + url);
			}
		}
	}
	
	
	
	/**
	 * @return the ciphers
	 */
	public static String[] getCiphers() {
		return ciphers;
	}



	/**
	 * @param settupSSlDone the settupSSlDone to set
	 */
	public static void setSettupSSlDone(boolean settupSSlDone) {
		// Setting false makes the next https rq reload all TLS material from configuration.
		FQSoapSender.settupSSlDone = settupSSlDone;
	}



	/**
	 * @return the truststore_pass
	 */
	public static String getTruststore_pass() {
		return truststore_pass;
	}



	/**
	 * @return the keystore_pass
	 */
	public static String getKeystore_pass() {
		return keystore_pass;
	}



	/**
	 * @return the keystore
	 */
	public static byte[] getKeystore() {
		return keystore;
	}



	/**
	 * @return the truststore
	 */
	public static byte[] getTruststore() {
		return truststore;
	}
}
