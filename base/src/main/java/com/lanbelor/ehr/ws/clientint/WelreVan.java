/*
 * Builds and caches one SOAP 1.1 client port per endpoint address. createWsPort looks the address
 * up in a concurrent map. On a miss it creates the JAX-WS service, adds the port, sets the address
 * and timeouts on the request context and stores the port. clearWsPortCache empties the map, so
 * later calls build fresh ports.
 */
package com.lanbelor.ehr.ws.clientint;

import com.lanbelor.ehr.ws.clientint.generated.SpiritEhrWS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.log4j.Logger;

/**
 * Client of the EHR web service: the port ({@link SpiritEhrWS}) for an endpoint address, one per
 * address, kept until {@link #clearWsPortCache()} (the proxy's reload).
 */
public class WelreVan
{
	private static final Logger log = Logger.getLogger(WelreVan.class);

	public static final QName SERVICE = new QName(SpiritEhrWS.NAMESPACE, "SpiritEhrWSService");
	public static final QName PORT = new QName(SpiritEhrWS.NAMESPACE, "SpiritEhrWSPort");

	/** connect and read timeouts of the calls in ms */
	public static final int TIMEOUT_MS = 60000;

	/**
	 * Keyed by the exact endpoint string, so addresses that differ only in spelling, such as a
	 * trailing slash, get separate ports.
	 */
	private static final Map<String, SpiritEhrWS> ports = new ConcurrentHashMap<String, SpiritEhrWS>();

	/**
	 * @param endpointUrl address of the EHR web service, e.g. "http://127.0.0.1:8080/SpiritEhrWS"
	 * @return the port for the address
	 */
	public static SpiritEhrWS createWsPort(String endpointUrl)
	{
		SpiritEhrWS port = ports.get(endpointUrl);
		if (port == null)
		{
			// The second lookup under the lock ensures that two threads which missed together
			// build only one port per address. The first, lock-free lookup keeps cache hits fast.
			synchronized (ports)
			{
				port = ports.get(endpointUrl);
				if (port == null)
				{
					Service service = Service.create(SERVICE);
					service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, endpointUrl);
					port = service.getPort(PORT, SpiritEhrWS.class);
					Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
					ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);
					// Connect and request timeouts both get TIMEOUT_MS, 60000 ms or one minute,
					// through these JAX-WS reference implementation property names.
					ctx.put("com.sun.xml.ws.connect.timeout", TIMEOUT_MS);
					ctx.put("com.sun.xml.ws.request.timeout", TIMEOUT_MS);
					ports.put(endpointUrl, port);
					log.info("EHR web service port created for " + endpointUrl);
				}
			}
		}
		return port;
	}

	/**
	 * Forgets the ports; the next call creates them again.
	 */
	public static void clearWsPortCache()
	{
		ports.clear();
	}
}
