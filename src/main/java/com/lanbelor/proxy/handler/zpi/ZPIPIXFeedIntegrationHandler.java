/*
 * Routes the PIX feed interactions to PIXFeedIntegrationForward through a static table that is
 * filled once at class load and handed to the base handler by getActions.
 */
package com.lanbelor.proxy.handler.zpi;

import java.util.Hashtable;

public class ZPIPIXFeedIntegrationHandler extends ZPIBaseIntegrationHandler {
	
	private static Hashtable<String, Class<? extends ZPIForward>> FORWARD_HASHTABLE = 
		new Hashtable<String, Class<? extends ZPIForward>>();
	
	static {
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201301UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201302UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201303UV02", PIXFeedIntegrationForward.class);
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201304UV02", PIXFeedIntegrationForward.class);
		// Besides the four PRPA interactions, this MCCI interaction is routed to the same forward
		// class.
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:MCCI_IN000002UV01", PIXFeedIntegrationForward.class);
	}

	public ZPIPIXFeedIntegrationHandler() throws Exception, ClassNotFoundException {
		 
	}
	
	@Override
	protected Hashtable<String, Class<? extends ZPIForward>> getActions(){
		// Every instance returns this one shared table.
		return FORWARD_HASHTABLE;
	}

}
