package com.lanbelor.proxy.handler.zpi;

import java.util.Hashtable;

/**
 * ZPI transaction handler covering PIX feed, PDQ and PIX query messages.
 */
public class ZPIIntegrationHandler extends ZPIBaseIntegrationHandler {
	
	/**
	 * Hashtable containing HL7 interaction names as keys and the ZPI forward class handling them as values
	 */
	private static Hashtable<String, Class<? extends ZPIForward>> FORWARD_HASHTABLE = 
		new Hashtable<String, Class<? extends ZPIForward>>();
	
	static {
		// Keys must match the incoming interaction name exactly, including the "urn:hl7-org:v3:"
		// prefix. Hashtable matching is case-sensitive and rejects null keys or values. This table
		// combines the entries of the PIX feed, PDQ and PIX query handlers, so keep it in step
		// with them.
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201301UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201302UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201303UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201304UV02", PIXFeedIntegrationForward.class);
		// The MCCI acknowledgment interaction is sent to the feed forward as well.
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:MCCI_IN000002UV01", PIXFeedIntegrationForward.class);
		
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201305UV02", PDQForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201306UV02", PDQForward.class);
		
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201309UV02", PIXQueryForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201310UV02", PIXQueryForward.class);
	}

	public ZPIIntegrationHandler() throws Exception, ClassNotFoundException {
		 
	}
	
	@Override
	protected Hashtable<String, Class<? extends ZPIForward>> getActions(){
		// Returns the shared static table, so any change to it affects every instance.
		return FORWARD_HASHTABLE;
	}

}
