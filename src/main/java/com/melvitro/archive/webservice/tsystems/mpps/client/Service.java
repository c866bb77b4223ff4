/*
 * Gives a JAX-WS client entry point that loads a WSDL and hands out typed port proxies for the
 * single endpoint named binding.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "service", targetNamespace = "http://www.sap.com/service", wsdlLocation = "file:/Users/jdoe/Documents/wsdl/mpps0.xml")
public class Service
    extends javax.xml.ws.Service
{

    private final static URL SERVICE_WSDL_LOCATION;

    static {
        URL url = null;
		// Resolved relative to this class's package on the classpath. It is null when no such
		// resource is present there.
		url = Service.class.getResource("mpps0.xml");
        SERVICE_WSDL_LOCATION = url;
    }

    public Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the classpath WSDL and the fixed service name, so the QName must match the WSDL's
     * service element.
     */
    public Service() {
        super(SERVICE_WSDL_LOCATION, new QName("http://www.sap.com/service", "service"));
    }

    @WebEndpoint(name = "binding")
    public ISHMEDGETMPPS getBinding() {
        // Each call asks the runtime for a port proxy by the endpoint QName; the overload also
        // forwards the features.
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ISHMEDGETMPPS.class);
    }

    @WebEndpoint(name = "binding")
    public ISHMEDGETMPPS getBinding(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ISHMEDGETMPPS.class, features);
    }

}
