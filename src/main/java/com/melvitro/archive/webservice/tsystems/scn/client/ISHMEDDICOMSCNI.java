/*
 * Declares the JAX-WS contract of the single SOAP operation IshmedDicomScn: an IshmedDicomScn
 * request is sent and an IshmedDicomScnResponse returned, with ObjectFactory registered so JAXB
 * can bind both.
 */
package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Service endpoint interface of the hospital system's web service (scn port type ISHMEDDICOMSCNI of
 * scn0.xml): one document/literal operation.
 */
@WebService(name = "ISHMEDDICOMSCNI", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface ISHMEDDICOMSCNI {

    // With the BARE parameter style the IshmedDicomScn object is the body element itself, not
    // wrapped; the action string is sent as SOAPAction, and the Java name ishmedDicomScnOp1 is
    // what callers use.
    @WebMethod(operationName = "IshmedDicomScn", action = "urn:sap-com:document:sap:soap:functions:mc-style:ISHMEDDICOMSCNI:IshmedDicomScnRequest")
    @WebResult(name = "IshmedDicomScnResponse", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
    public IshmedDicomScnResponse ishmedDicomScnOp1(
        @WebParam(name = "IshmedDicomScn", targetNamespace = "urn:sap-com:document:sap:soap:functions:mc-style", partName = "parameters")
        IshmedDicomScn parameters);
}
