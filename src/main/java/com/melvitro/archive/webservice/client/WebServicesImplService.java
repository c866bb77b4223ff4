/*
 * Binds the JAX-WS runtime to the service that a WSDL describes and hands out typed
 * WebServicesImpl proxies. The two-argument constructor takes any WSDL URL, while the no-argument
 * one falls back to a built-in location.
 */
package com.melvitro.archive.webservice.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "WebServicesImplService", targetNamespace = "http://server.wsdl.lanbelor.com/", wsdlLocation = "http://localhost:443/jaxws-webservices/webservices?wsdl")
public class WebServicesImplService
    extends Service
{

    private final static URL WEBSERVICESIMPLSERVICE_WSDL_LOCATION;

    static {
        // The default URL is built once, when the class loads. If it is malformed, the stack trace
        // is printed and the default stays null, which affects only the no-argument constructor.
        URL url = null;
        try {
            url = new URL("http://localhost:443/jaxws-webservices/webservices?wsdl");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        WEBSERVICESIMPLSERVICE_WSDL_LOCATION = url;
    }

    public WebServicesImplService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WebServicesImplService() {
        super(WEBSERVICESIMPLSERVICE_WSDL_LOCATION, new QName("http://server.wsdl.lanbelor.com/", "WebServicesImplService"));
    }

    /**
     * 
     * @return
     *     returns WebServicesImpl
     */
    @WebEndpoint(name = "WebServicesImplPort")
    public WebServicesImpl getWebServicesImplPort() {
        // The port name must match a port in the loaded WSDL. The returned proxy implements
        // BindingProvider, which is why WebServicesClient can cast it.
        return super.getPort(new QName("http://server.wsdl.lanbelor.com/", "WebServicesImplPort"), WebServicesImpl.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebServicesImpl
     */
    @WebEndpoint(name = "WebServicesImplPort")
    public WebServicesImpl getWebServicesImplPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://server.wsdl.lanbelor.com/", "WebServicesImplPort"), WebServicesImpl.class, features);
    }

}
