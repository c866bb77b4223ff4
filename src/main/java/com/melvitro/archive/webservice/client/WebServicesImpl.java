/*
 * Declares the remote operations as a JAX-WS service endpoint interface, so that a port proxy can
 * turn each Java call into a SOAP message. Each call is wrapped in its request class and the reply
 * is unwrapped from its response class. For example, queryStudy goes out as a QueryStudy holding
 * arg0, the StudyDto, and arg1, the QueryConfig. All four queries return a list of PatientDto,
 * whatever level they search at, and each declares Exception_Exception. storePatient takes only
 * the patient and has an empty response wrapper, so it returns nothing.
 */
package com.melvitro.archive.webservice.client;

import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The runtime pairs each message with its wrapper class by qualified name. The namespace here must
 * therefore equal the one in every RequestWrapper and ResponseWrapper and in the ObjectFactory
 * element names. The WebParam names arg0 and arg1, with their empty namespaces, must match the
 * field names in each wrapper's propOrder, and the empty WebResult namespace matches the
 * unqualified return element in the response wrappers.
 */
@WebService(name = "WebServicesImpl", targetNamespace = "http://server.wsdl.lanbelor.com/")
@XmlSeeAlso({
    // Listing ObjectFactory adds its element declarations to the JAXB context. This lets the
    // runtime map the query, storePatient and Exception elements to their wrapper classes.
    ObjectFactory.class
})
public interface WebServicesImpl {


    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<com.melvitro.dto.patient.PatientDto>
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "queryInstance", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QueryInstance")
    @ResponseWrapper(localName = "queryInstanceResponse", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QueryInstanceResponse")
    public List<PatientDto> queryInstance(
        @WebParam(name = "arg0", targetNamespace = "")
        InstanceDto arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QueryConfig arg1)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<com.melvitro.dto.patient.PatientDto>
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "querySeries", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QuerySeries")
    @ResponseWrapper(localName = "querySeriesResponse", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QuerySeriesResponse")
    public List<PatientDto> querySeries(
        @WebParam(name = "arg0", targetNamespace = "")
        SeriesDto arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QueryConfig arg1)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<com.melvitro.dto.patient.PatientDto>
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "queryStudy", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QueryStudy")
    @ResponseWrapper(localName = "queryStudyResponse", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QueryStudyResponse")
    public List<PatientDto> queryStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        StudyDto arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QueryConfig arg1)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<com.melvitro.dto.patient.PatientDto>
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "queryPatient", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QueryPatient")
    @ResponseWrapper(localName = "queryPatientResponse", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.QueryPatientResponse")
    public List<PatientDto> queryPatient(
        @WebParam(name = "arg0", targetNamespace = "")
        PatientDto arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QueryConfig arg1)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     */
    @WebMethod
    @RequestWrapper(localName = "storePatient", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.StorePatient")
    @ResponseWrapper(localName = "storePatientResponse", targetNamespace = "http://server.wsdl.lanbelor.com/", className = "com.melvitro.archive.webservice.client.StorePatientResponse")
    public void storePatient(
        @WebParam(name = "arg0", targetNamespace = "")
        PatientDto arg0);

}
