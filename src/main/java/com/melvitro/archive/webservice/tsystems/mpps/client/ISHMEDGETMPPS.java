/*
 * Declares the JAX-WS contract of one SOAP operation, N1GetMpps: the client passes a StoreMPPSData
 * object and gets a StoreMPPSDataResponse back, both bound by JAXB through the registered
 * ObjectFactory.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Service endpoint interface of the hospital system's web service (mpps port type ISHMEDGETMPPS of
 * mpps0.xml): one document/literal operation.
 */
@WebService(name = "ISHMEDGETMPPS", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface ISHMEDGETMPPS {

    // With the BARE parameter style the StoreMPPSData object is itself the body element
    // storeMPPSData and is not wrapped in an operation element; the action string is sent as the
    // SOAPAction of each request.
    @WebMethod(operationName = "N1GetMpps", action = "urn:sap-com:document:sap:soap:functions:mc-style:ISHMEDGETMPPS:N1GetMppsRequest")
    @WebResult(name = "storeMPPSDataResponse", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
    public StoreMPPSDataResponse n1GetMppsOp(
        @WebParam(name = "storeMPPSData", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
        StoreMPPSData parameters);
}
