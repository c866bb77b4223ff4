/*
 * JAX-WS interface for one SOAP operation: a client proxy built from it sends an IshmedCmoveResult
 * as the whole body and returns the IshmedCmoveResultResponse.
 */
package com.melvitro.archive.webservice.tsystems.move.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Service endpoint interface of the hospital system's web service (move port type ISHMEDCMOVERESULTI of
 * move0.xml): one document/literal operation.
 */
@WebService(name = "ISHMEDCMOVERESULTI", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface ISHMEDCMOVERESULTI {

    // With the bare style the single parameter is the body element itself, named N1CmoveResult;
    // the action and the namespaces must match the service description exactly, or calls are
    // rejected.
    @WebMethod(operationName = "N1CmoveResult", action = "urn:sap-com:document:sap:soap:functions:mc-style:ISHMEDCMOVERESULTI:N1CmoveResultRequest")
    @WebResult(name = "IshmedCmoveResultResponse", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
    public IshmedCmoveResultResponse n1CmoveResultOp(
        @WebParam(name = "N1CmoveResult", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
        IshmedCmoveResult parameters);
}
