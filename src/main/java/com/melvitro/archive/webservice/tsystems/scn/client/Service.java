/*
 * Provides a JAX-WS client entry point for one SOAP service, resolving its WSDL once, when the
 * class loads. The default constructor pairs that WSDL with the fixed service name, while the
 * other constructor takes both from the caller. Each getBinding call asks the base service for an
 * ISHMEDDICOMSCNI port at one fixed endpoint name.
 */
package com.melvitro.archive.webservice.tsystems.scn.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "service", targetNamespace = "http://www.sap.com/service", wsdlLocation = "file:/Users/jdoe/Documents/wsdl/scn0.xml")
public class Service
        extends javax.xml.ws.Service {

    private final static URL SERVICE_WSDL_LOCATION;

    static {
        URL url = null;
        // the WSDL is loaded from the classpath next to this class
        url = Service.class.getResource("scn0.xml");
        // If the resource is absent, getResource returns null, and the default constructor then
        // passes null as the location.
        SERVICE_WSDL_LOCATION = url;

    }

    public Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Service() {
        super(SERVICE_WSDL_LOCATION, new QName("http://www.sap.com/service", "service"));
    }

    @WebEndpoint(name = "binding")
    public ISHMEDDICOMSCNI getBinding() {
        // This class keeps no port of its own, so each call asks the base service again.
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ISHMEDDICOMSCNI.class);
    }

    @WebEndpoint(name = "binding")
    public ISHMEDDICOMSCNI getBinding(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ISHMEDDICOMSCNI.class, features);
    }

}
