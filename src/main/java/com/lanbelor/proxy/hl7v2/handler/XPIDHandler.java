/*
 * Turns an inbound ADT_A43 HL7 v2 message into a PRPA_IN201304UV02 HL7 v3 message, sends it
 * through PixV3Consumer to a configured endpoint, and maps the v3 acknowledgement back into the
 * HL7 v2 reply. init must run first: it reads the endpoint and builds one socket factory from the
 * SSL settings, which every later handleMessage call shares. Any other inbound message, or none at
 * all, ends in an exception.
 */
package com.lanbelor.proxy.hl7v2.handler;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.mapping.v2v3.pix.DuplicatesResolvedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.ssl.CustomSSLSocketFactory;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.proxy.hl7v2.Hl7V2BaseHandler;
import com.lanbelor.proxy.hl7v2.Hl7V2NettyMessage;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.dto.base.DtoOutputListner;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Handler that transforms the HL7 v2 message (ADT_A43) to HL7 v3 (PRPA_IN201304UV02), sends it to the given endpoint and uses the response as the HL7 v2 response
 *
 */
public class XPIDHandler extends Hl7V2BaseHandler
{

	private static final String CFG_KEY_FORWARD_ENDPOINT = "forwardEndpoint";
	
	private static final String CFG_KEY_SSL_PROTOCOL = "sslProtocol";
	private static final String CFG_KEY_KEYSTORE_PATH = "keystorePath";
	private static final String CFG_KEY_KEYSTORE_PASSWORD = "keystorePassword";
	private static final String CFG_KEY_TRUSTSTORE_PATH = "trustorePath";
	private static final String CFG_KEY_TRUSTSTORE_PASSWORD = "trustorePassword";
	private static final String CFG_KEY_CIPHERSUITES = "ciphersuites";	
	
	/**
	 * Set in init and turned into a URL again on each ADT_A43 call, so a malformed value only
	 * fails when a message arrives.
	 */
	private String forwardEndpoint = null;
	/**
	 * Built once in init and handed to every consumer created in handleMessage.
	 */
	private CustomSSLSocketFactory socketFactory = null;
	
    /**
     * {@inheritDoc}
     */    	
	@Override
	public void init( CodeMap cfg, DtoOutputListner listener ) throws Throwable
	{
		super.init(cfg, listener);
		
		this.forwardEndpoint = cfg.getCIValue(CFG_KEY_FORWARD_ENDPOINT, null);
		
		if ( this.CFG_KEY_FORWARD_ENDPOINT == null || this.CFG_KEY_FORWARD_ENDPOINT.trim().length() == 0 )
		{
			throw new ProxyException("MISSING_CONFIG", "Configuration missing: " + CFG_KEY_FORWARD_ENDPOINT);
		}		

		SSLConfiguration sslConfiguration = new SSLConfiguration();

		// Without an sslProtocol setting the system-wide SSL protocol is used.
		sslConfiguration.setProtocol(cfg.getCIValue(CFG_KEY_SSL_PROTOCOL, SSysCfgImpl.instance().getSSLProtocol()));					
		
		String trustStorePath = cfg.getCIValue(CFG_KEY_TRUSTSTORE_PATH, null);
		if ( trustStorePath != null )
		{
			// The whole trust store file is read into memory; an unreadable path makes init fail
			// with an IOException, and its password is read only when a path is given.
			sslConfiguration.setTrustedCertificate(Files.readAllBytes(Paths.get(trustStorePath)));
			sslConfiguration.setTrustedCertificatePassword(cfg.getCIValue(CFG_KEY_TRUSTSTORE_PASSWORD, null));
		}
		
		String keyStorePath = cfg.getCIValue(CFG_KEY_KEYSTORE_PATH, null);		
		if ( keyStorePath != null )
		{
			// Same as the trust store: bytes are loaded only when a key store path is set,
			// together with its password.
			sslConfiguration.setPrivateCertificate(Files.readAllBytes(Paths.get(keyStorePath)));
			sslConfiguration.setPrivateCertificatePassword(cfg.getCIValue(CFG_KEY_KEYSTORE_PASSWORD, null));
		}
		
		String cipherSuites = cfg.getCIValue(CFG_KEY_CIPHERSUITES, null);
		if ( cipherSuites != null )
		{
			// Splits on commas without trimming, so "A,B" gives ["A","B"] but "A, B" keeps the
			// leading space in " B".
			sslConfiguration.setCiphersuites(cipherSuites.split(","));
		}
		
		this.socketFactory = new CustomSSLSocketFactory(sslConfiguration);		
	}

    /**
     * {@inheritDoc}
     */    	
	@Override
	public Message handleMessage( Hl7V2NettyMessage message, HandlerState state ) throws Exception
	{
		// The name check ignores case, and the state is not consulted, so the handler acts in
		// whichever phase it is called.
		if ( message.getInMsg() != null && message.getInMsg().getName().equalsIgnoreCase("ADT_A43") )
		{
			PRPAIN201304UV02 v3msg = (PRPAIN201304UV02)new DuplicatesResolvedMapper().map_v2v3(message.getInMsg());
			
			// A null mapping result is turned into an exception instead of being sent.
			if ( v3msg == null )
			{
				throw new Exception("Unable to map the message from v2 to v3");
			}
			
			// Adds the reason code "XPID" to the control act process of the mapped message.
			v3msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("XPID", CE.class));
			
			// A new consumer is created for each message; only the socket factory is shared
			// between calls.
			PixV3Consumer consumer = new PixV3Consumer();
			
			consumer.setEndpoint(new URL(forwardEndpoint));
			consumer.setSslSocketFactory(this.socketFactory);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// The consumer writes its log into this in-memory buffer, which is copied to the
			// message log below.
			consumer.setLoggerOutputStream(baos);
			
			try
			{
				MCCIIN000002UV01 ack = consumer.duplicatesResolvedSend(v3msg);
				
				return AcknowledgementMapper.map_v3v2_5(ack);
			}
			finally
			{
				// Runs whether the send succeeded or threw, so the exchange log is kept on failure
				// too; the bytes are decoded with the platform default charset.
				message.log().addInfo(new String(baos.toByteArray()));
				
				baos.close();
			}
		}
		
		// Reached for every message that is not an ADT_A43 or has no inbound message.
		throw new Exception("Message can not be processed by the handler.");
	}
	
}
