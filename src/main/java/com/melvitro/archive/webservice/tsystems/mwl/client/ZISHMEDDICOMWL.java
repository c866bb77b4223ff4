/*
 * Declares the JAX-WS contract of one SOAP operation, IshmedDicomWl: an IshmedDicomWl request
 * object goes out and an IshmedDicomWlResponse comes back, with ObjectFactory registered so JAXB
 * knows both types.
 */
package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Service endpoint interface of the hospital system's web service (mwl port type ZISHMEDDICOMWL of
 * mwl0.xml): one document/literal operation.
 */
@WebService(name = "ZISHMEDDICOMWL", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface ZISHMEDDICOMWL {

    // BARE style puts the parameter object directly into the SOAP body as element IshmedDicomWl,
    // without a wrapper; the action string becomes the SOAPAction of every call.
    @WebMethod(operationName = "IshmedDicomWl", action = "urn:sap-com:document:sap:soap:functions:mc-style:ZISHMEDDICOMWL:IshmedDicomWlRequest")
    @WebResult(name = "IshmedDicomWlResponse", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
    public IshmedDicomWlResponse ishmedDicomWlOp(
        @WebParam(name = "IshmedDicomWl", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
        IshmedDicomWl parameters);
}
