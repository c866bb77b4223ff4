package com.melvitro.archive.webservice.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.melvitro.archive.webservice.client package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _StorePatient_QNAME = new QName("http://server.wsdl.lanbelor.com/", "storePatient");
    private final static QName _QuerySeries_QNAME = new QName("http://server.wsdl.lanbelor.com/", "querySeries");
    private final static QName _QuerySeriesResponse_QNAME = new QName("http://server.wsdl.lanbelor.com/", "querySeriesResponse");
    /**
     * Unlike the other names, this local name starts with a capital letter. Element names are
     * case-sensitive, so it must stay exactly "Exception".
     */
    private final static QName _Exception_QNAME = new QName("http://server.wsdl.lanbelor.com/", "Exception");
    private final static QName _QueryInstanceResponse_QNAME = new QName("http://server.wsdl.lanbelor.com/", "queryInstanceResponse");
    private final static QName _QueryPatientResponse_QNAME = new QName("http://server.wsdl.lanbelor.com/", "queryPatientResponse");
    private final static QName _QueryStudy_QNAME = new QName("http://server.wsdl.lanbelor.com/", "queryStudy");
    private final static QName _StorePatientResponse_QNAME = new QName("http://server.wsdl.lanbelor.com/", "storePatientResponse");
    private final static QName _QueryStudyResponse_QNAME = new QName("http://server.wsdl.lanbelor.com/", "queryStudyResponse");
    private final static QName _QueryInstance_QNAME = new QName("http://server.wsdl.lanbelor.com/", "queryInstance");
    private final static QName _QueryPatient_QNAME = new QName("http://server.wsdl.lanbelor.com/", "queryPatient");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melvitro.archive.webservice.client
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Exception }
     * 
     */
    public Exception createException() {
        // The no-argument factories return empty beans with every field null. JAXB leaves null
        // fields out of the XML, so an unfilled bean marshals as an empty element.
        return new Exception();
    }

    /**
     * Create an instance of {@link StorePatient }
     * 
     */
    public StorePatient createStorePatient() {
        return new StorePatient();
    }

    /**
     * Create an instance of {@link StorePatientResponse }
     * 
     */
    public StorePatientResponse createStorePatientResponse() {
        return new StorePatientResponse();
    }

    /**
     * Create an instance of {@link QueryInstance }
     * 
     */
    public QueryInstance createQueryInstance() {
        return new QueryInstance();
    }

    /**
     * Create an instance of {@link QuerySeries }
     * 
     */
    public QuerySeries createQuerySeries() {
        return new QuerySeries();
    }

    /**
     * Create an instance of {@link QueryConfig }
     * 
     */
    public QueryConfig createQueryConfig() {
        // QueryConfig has a bean factory but no JAXBElement factory. It only appears nested as
        // arg1 inside the query wrappers, never as a top-level element.
        return new QueryConfig();
    }

    /**
     * Create an instance of {@link QuerySeriesResponse }
     * 
     */
    public QuerySeriesResponse createQuerySeriesResponse() {
        return new QuerySeriesResponse();
    }

    /**
     * Create an instance of {@link QueryStudy }
     * 
     */
    public QueryStudy createQueryStudy() {
        return new QueryStudy();
    }

    /**
     * Create an instance of {@link QueryPatientResponse }
     * 
     */
    public QueryPatientResponse createQueryPatientResponse() {
        return new QueryPatientResponse();
    }

    /**
     * Create an instance of {@link QueryInstanceResponse }
     * 
     */
    public QueryInstanceResponse createQueryInstanceResponse() {
        return new QueryInstanceResponse();
    }

    /**
     * Create an instance of {@link QueryPatient }
     * 
     */
    public QueryPatient createQueryPatient() {
        return new QueryPatient();
    }

    /**
     * Create an instance of {@link QueryStudyResponse }
     * 
     */
    public QueryStudyResponse createQueryStudyResponse() {
        return new QueryStudyResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StorePatient }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "storePatient")
    public JAXBElement<StorePatient> createStorePatient(StorePatient value) {
        // A null scope declares a global element. The QName and the declared class fix the tag
        // name and type used when the value is marshalled standalone. A null value still produces
        // a JAXBElement.
        return new JAXBElement<StorePatient>(_StorePatient_QNAME, StorePatient.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QuerySeries }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "querySeries")
    public JAXBElement<QuerySeries> createQuerySeries(QuerySeries value) {
        return new JAXBElement<QuerySeries>(_QuerySeries_QNAME, QuerySeries.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QuerySeriesResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "querySeriesResponse")
    public JAXBElement<QuerySeriesResponse> createQuerySeriesResponse(QuerySeriesResponse value) {
        return new JAXBElement<QuerySeriesResponse>(_QuerySeriesResponse_QNAME, QuerySeriesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Exception }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "Exception")
    public JAXBElement<Exception> createException(Exception value) {
        // This declaration lets JAXB map the service's Exception fault element to the Exception
        // bean when a query fails.
        return new JAXBElement<Exception>(_Exception_QNAME, Exception.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryInstanceResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "queryInstanceResponse")
    public JAXBElement<QueryInstanceResponse> createQueryInstanceResponse(QueryInstanceResponse value) {
        return new JAXBElement<QueryInstanceResponse>(_QueryInstanceResponse_QNAME, QueryInstanceResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryPatientResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "queryPatientResponse")
    public JAXBElement<QueryPatientResponse> createQueryPatientResponse(QueryPatientResponse value) {
        return new JAXBElement<QueryPatientResponse>(_QueryPatientResponse_QNAME, QueryPatientResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryStudy }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "queryStudy")
    public JAXBElement<QueryStudy> createQueryStudy(QueryStudy value) {
        // Each query and response element pairs one wrapper class with one QName. Adding an
        // operation needs a new QName constant, a bean factory and an element factory like these.
        return new JAXBElement<QueryStudy>(_QueryStudy_QNAME, QueryStudy.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StorePatientResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "storePatientResponse")
    public JAXBElement<StorePatientResponse> createStorePatientResponse(StorePatientResponse value) {
        return new JAXBElement<StorePatientResponse>(_StorePatientResponse_QNAME, StorePatientResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryStudyResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "queryStudyResponse")
    public JAXBElement<QueryStudyResponse> createQueryStudyResponse(QueryStudyResponse value) {
        return new JAXBElement<QueryStudyResponse>(_QueryStudyResponse_QNAME, QueryStudyResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryInstance }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "queryInstance")
    public JAXBElement<QueryInstance> createQueryInstance(QueryInstance value) {
        return new JAXBElement<QueryInstance>(_QueryInstance_QNAME, QueryInstance.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryPatient }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.wsdl.lanbelor.com/", name = "queryPatient")
    public JAXBElement<QueryPatient> createQueryPatient(QueryPatient value) {
        return new JAXBElement<QueryPatient>(_QueryPatient_QNAME, QueryPatient.class, null, value);
    }

}
