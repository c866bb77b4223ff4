/*
 * JAX-WS client for the move result service. It locates the WSDL as a classpath resource beside
 * this class and creates typed ISHMEDCMOVERESULTI ports for the endpoint named "binding".
 */
package com.melvitro.archive.webservice.tsystems.move.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "service", targetNamespace = "http://www.sap.com/service", wsdlLocation = "file:/Users/builder/Documents/wsdl/move0.xml")
public class Service extends javax.xml.ws.Service
{

    private final static URL SERVICE_WSDL_LOCATION;

    static
    {
        URL url = null;
        // Class.getResource returns null when the resource is missing, which leaves the location
        // used by the default constructor null.
        url = Service.class.getResource("move0.xml");
        SERVICE_WSDL_LOCATION = url;
    }

    /**
     * Lets the caller supply its own WSDL location and service name instead of the bundled ones.
     */
    public Service(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public Service()
    {
        super(SERVICE_WSDL_LOCATION, new QName("http://www.sap.com/service", "service"));
    }

    /**
     * 
     * @return returns ISHMEDCMOVERESULTI
     */
    @WebEndpoint(name = "binding")
    public ISHMEDCMOVERESULTI getBinding()
    {
        // The port QName must match a port name declared in the WSDL, or getPort throws.
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ISHMEDCMOVERESULTI.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns ISHMEDCMOVERESULTI
     */
    @WebEndpoint(name = "binding")
    public ISHMEDCMOVERESULTI getBinding(WebServiceFeature... features)
    {
        // Returns the same port, with the given features applied to the proxy.
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ISHMEDCMOVERESULTI.class, features);
    }

}
