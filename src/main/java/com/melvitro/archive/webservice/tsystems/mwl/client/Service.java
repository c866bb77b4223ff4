package com.melvitro.archive.webservice.tsystems.mwl.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The no-arg constructor does not load the wsdlLocation given here. It uses the mwl0.xml found on
 * the classpath instead.
 */
@WebServiceClient(name = "service", 
                  wsdlLocation = "file:/Users/developer/Documents/wsdl/mwl0.xml",
                  targetNamespace = "http://www.sap.com/service") 
public class Service extends javax.xml.ws.Service {

    private final static URL SERVICE_WSDL_LOCATION;
    
    static {
        URL url = null;
    	// getResource resolves relative to this class's package, so mwl0.xml must sit beside
    	// Service on the classpath. If the file is missing, the URL is null.
    	url = Service.class.getResource("mwl0.xml");
        SERVICE_WSDL_LOCATION = url;
    }

    /**
     * Lets callers load the WSDL from another location. serviceName must name a service in that
     * WSDL.
     */
    public Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Service() {
        // Namespace and local name must match the service declared in mwl0.xml.
        super(SERVICE_WSDL_LOCATION, new QName("http://www.sap.com/service", "service"));
    }
    
    /**
     *
     * @return
     *     returns ZISHMEDDICOMWL
     */
    @WebEndpoint(name = "binding")
    public ZISHMEDDICOMWL getBinding() {
        // The local name "binding" must match the port name in the WSDL, and the namespace must
        // match the service's.
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ZISHMEDDICOMWL.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ZISHMEDDICOMWL
     */
    @WebEndpoint(name = "binding")
    public ZISHMEDDICOMWL getBinding(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.sap.com/service", "binding"), ZISHMEDDICOMWL.class, features);
    }

}
