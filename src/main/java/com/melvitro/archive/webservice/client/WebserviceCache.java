/*
 * Keeps one Service per WSDL URL in a static map. On the first request for a URL, it creates the
 * client class chosen by the constant.
 */
package com.melvitro.archive.webservice.client;

import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.Service;

public class WebserviceCache {

	public static final int MWL = 0;
	public static final int MPPS = 1;
	public static final int SCN = 2;
	public static final int MOVE = 3;
	
	private static Map<String, Service> serviceMap = new HashMap<String, Service>();
	
	public static Service getService(String wsdlURL, int client) {
		
		// The key is the URL alone, so a later call with the same URL gets the cached Service
		// whatever client number it passes.
		Service service = serviceMap.get(wsdlURL);
		
		if (service == null) {
			switch (client) {
			case MWL:
				service = new com.melvitro.archive.webservice.tsystems.mwl.client.Service();
				break;
			case MPPS:
				service = new com.melvitro.archive.webservice.tsystems.mpps.client.Service();
				break;
			case SCN:
				service = new com.melvitro.archive.webservice.tsystems.scn.client.Service();
				break;
			case MOVE:
				service = new com.melvitro.archive.webservice.tsystems.move.client.Service();
			}
			serviceMap.put(wsdlURL, service);
		}
		
		return service;
	}
}
