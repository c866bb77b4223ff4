/*
 * Routes the two PIX query interaction URNs to PIXQueryForward through a static table that is
 * filled once at class load and returned by getActions.
 */
package com.lanbelor.proxy.handler.zpi;

import java.util.Hashtable;

public class ZPIPIXQueryIntegrationHandler extends ZPIBaseIntegrationHandler {
	
	private static Hashtable<String, Class<? extends ZPIForward>> FORWARD_HASHTABLE = 
		new Hashtable<String, Class<? extends ZPIForward>>();
	
	static {
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201309UV02", PIXQueryForward.class); //Cross reference query
		FORWARD_HASHTABLE.put("urn:hl7-org:v3:PRPA_IN201310UV02", PIXQueryForward.class);
	}

	public ZPIPIXQueryIntegrationHandler() throws Exception, ClassNotFoundException {
		 
	}
	
	@Override
	protected Hashtable<String, Class<? extends ZPIForward>> getActions(){
		// Returns the shared static table rather than a copy.
		return FORWARD_HASHTABLE;
	}

}
