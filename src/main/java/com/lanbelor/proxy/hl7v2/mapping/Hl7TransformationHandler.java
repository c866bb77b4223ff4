/*
 * Rewrites an HL7 v2 message into another HL7 v2 message by applying an XSL stylesheet, one for
 * the request phase and one for the response phase. init loads the stylesheets named by the
 * rqMappingXsl and rspMappingXsl settings as JDOM documents; handleMessage picks the one matching
 * the current state, transforms the inbound or outbound message with HL7Transformer, logs the
 * elapsed time and returns the result.
 */
package com.lanbelor.proxy.hl7v2.mapping;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.proxy.hl7v2.Hl7V2BaseHandler;
import com.lanbelor.proxy.hl7v2.Hl7V2NettyMessage;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.hl7.util.HL7Transformer;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Handle that implements the HL7 v2 to HL7 v2 mapping mechanism using the stylesheets
 *
 */
public class Hl7TransformationHandler extends Hl7V2BaseHandler
{
    /**
     * Loaded once in init; each stays null when its setting is absent or empty.
     */
    private Document rqXsl;
    private Document rspXsl;	
	
    /**
     * {@inheritDoc}
     */	
	@Override
	public void init( CodeMap codemap, DtoOutputListner listener ) throws Throwable
	{
    	super.init( codemap, listener );
    	
        SAXBuilder builder = new SAXBuilder();
        
        String xsl = codemap.getCIValue("rqMappingXsl", null);
    	if( xsl != null && xsl.length() > 0)
    	{
    		listener.info("Hl7MappingHandler - used RQ xsl :" + xsl);
    		// The setting holds a name that ProxyCodeMapper resolves to a file; a parse failure
    		// makes init fail.
    		rqXsl = builder.build( ProxyCodeMapper.instance().getPropFile(xsl));
    	}
    	
    	xsl = codemap.getCIValue("rspMappingXsl", null);
    	if( xsl != null && xsl.length() > 0)
    	{
    		listener.info("Hl7MappingHandler - used RSP xsl :" + xsl);
    		rspXsl = builder.build( ProxyCodeMapper.instance().getPropFile(xsl));
    	}
	}

    /**
     * {@inheritDoc}
     */	
	@Override
	public Message handleMessage( Hl7V2NettyMessage message, HandlerState state ) throws Exception
	{
        message.log().info(message.logPrefix() + "Hl7MappingHandler start to process message for state '" + state + "' for handler :" + getCfg().getName());
		
		Message newMsg = null;
		
        // At least one stylesheet must be configured, otherwise every call throws here.
        if(this.rqXsl == null && this.rspXsl == null)
        {
            throw new Exception("unable to map message - rq and rsp xsl is null");
        }

        // Holds the start time used for the elapsed milliseconds logged after the transformation.
        long stop = System.currentTimeMillis();
        
        if(state == HandlerState.RQ && this.rqXsl != null )
        {
        	if(message.log().shouldLogFinest())
        	{
        		message.log().finest(message.logPrefix() + " Message to transform:\n" + message.getInMsg());	
        	}
        	
            message.log().info(message.logPrefix() + " is a request message - start to map");
            // The request phase transforms the inbound message.
            newMsg = HL7Transformer.applyStylesheet(message.getInMsg(), this.rqXsl);
        }
        else if( state == HandlerState.RSP && this.rspXsl != null )
        {
        	if(message.log().shouldLogFinest())
        	{
        		message.log().finest(message.logPrefix() + " Message to transform:\n" + message.getOutMsg());	
        	}
        	
        	message.log().info(message.logPrefix() + " is a request message - start to map");
        	// The response phase transforms the outbound message.
        	newMsg = HL7Transformer.applyStylesheet(message.getOutMsg(), this.rspXsl);
        }
      
        message.log().info(message.logPrefix() + " message transformation done in :" + (System.currentTimeMillis()-stop) + ".ms");
        
        if(message.log().shouldLogFinest())
        {
        	message.log().finest(message.logPrefix() + " transformed message:\n" + newMsg);	
        }    
        
        // Null when the state has no matching stylesheet, for example an RSP call when only
        // rqMappingXsl is set.
        return newMsg;
	}

}
