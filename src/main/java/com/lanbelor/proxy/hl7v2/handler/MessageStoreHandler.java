/*
 * Writes each incoming HL7 v2 request, encoded as XML, to a configured directory and returns null
 * in every case. init must run before handleMessage because it reads the outputDirectory setting
 * that handleMessage writes into; an absent or blank setting stops init with a ProxyException.
 */
package com.lanbelor.proxy.hl7v2.handler;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.hl7v2.Hl7V2BaseHandler;
import com.lanbelor.proxy.hl7v2.Hl7V2NettyMessage;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.dto.base.DtoOutputListner;

import java.util.UUID;

/**
 * Handler used to store the HL7 v2 messages on the given location
 *
 */
public class MessageStoreHandler extends Hl7V2BaseHandler
{

	private static final String CFG_KEY_OUTPUT_DIR = "outputDirectory";
	
	private String outputDirectory = null;
	
    /**
     * {@inheritDoc}
     */    
	@Override
	public void init(  CodeMap cfg, DtoOutputListner listener ) throws Throwable
	{
		super.init(cfg, listener);
		
		this.outputDirectory = cfg.getCIValue(CFG_KEY_OUTPUT_DIR, null);
		
		if ( this.outputDirectory == null || this.outputDirectory.trim().length() == 0 )
		{
			throw new ProxyException("MISSING_CONFIG", "Configuration missing: " + CFG_KEY_OUTPUT_DIR);
		}
	}

    /**
     * {@inheritDoc}
     */    	
	@Override
	public Message handleMessage( Hl7V2NettyMessage message, HandlerState state ) throws Exception
	{
		// Only the request phase with an inbound message is stored; response-phase calls and calls
		// without an inbound message write nothing.
		if ( state == HandlerState.RQ && message.getInMsg() != null )
		{
			String xml = new DefaultXMLParser().encode(message.getInMsg());
			
			// A fresh random UUID names each file so separate messages do not overwrite one
			// another, and the bytes use the system-configured encoding.
			FileSystemUtil.writeBytesToFile( this.outputDirectory, UUID.randomUUID().toString() + ".xml", xml.getBytes(SSysCfgImpl.instance().getEncoding()) );
		}
		return null;
	}

}
