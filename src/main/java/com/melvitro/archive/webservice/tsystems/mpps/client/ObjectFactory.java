/*
 * Registers the binding types of this package with JAXB. It offers a no-argument creator for each
 * bean and one element factory that wraps a fault payload in a JAXBElement. JAXB can discover the
 * package's classes through it when a context is built from the package.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * The qualified name used by the wrapper factory below, placed in the package's schema
     * namespace.
     */
    private static final QName _N1GetMppsException_QNAME = new QName("urn:sap-com:document:sap:soap:functions:mc-style", "N1GetMpps.Exception");

    public ObjectFactory() {
    }

    public IshmedTN1Mppsexposure createIshmedTN1Mppsexposure() {
        return new IshmedTN1Mppsexposure();
    }

    public RfcExceptionMessage createRfcExceptionMessage() {
        return new RfcExceptionMessage();
    }

    public IshmedTN1Mppsmaterial createIshmedTN1Mppsmaterial() {
        return new IshmedTN1Mppsmaterial();
    }

    public N1Mppsserie createN1Mppsserie() {
        return new N1Mppsserie();
    }

    public N1WsMsg createN1WsMsg() {
        return new N1WsMsg();
    }

    public N1Mppsmaterial createN1Mppsmaterial() {
        return new N1Mppsmaterial();
    }

    public IshmedTN1Mppsservice createIshmedTN1Mppsservice() {
        return new IshmedTN1Mppsservice();
    }

    public IshTWsMsg createIshTWsMsg() {
        return new IshTWsMsg();
    }

    public N1Mppsservice createN1Mppsservice() {
        return new N1Mppsservice();
    }

    /**
     * The method name differs from the class it returns; callers must use this name.
     */
    public StoreMPPSDataResponse createStoreMPPSResponse() {
        return new StoreMPPSDataResponse();
    }

    public MPPSData createMPPSData() {
        return new MPPSData();
    }

    public StoreMPPSData createStoreMPPSData() {
        return new StoreMPPSData();
    }

    public StoreMPPSDataRfcException createStoreMPPSDataRfcException() {
        return new StoreMPPSDataRfcException();
    }

    public IshmedTN1Mppsserie createIshmedTN1Mppsserie() {
        return new IshmedTN1Mppsserie();
    }

    public N1Mppsexposure createN1Mppsexposure() {
        return new N1Mppsexposure();
    }

    /**
     * Wraps the given value under the qualified name above. The null scope makes the JAXBElement
     * treat the element as global, and a null value is wrapped as-is.
     */
    @XmlElementDecl(namespace = "urn:sap-com:document:sap:soap:functions:mc-style", name = "StoreMPPSData.Exception")
    public JAXBElement<StoreMPPSDataRfcException> createN1GetMppsException(StoreMPPSDataRfcException value) {
        return new JAXBElement<StoreMPPSDataRfcException>(_N1GetMppsException_QNAME, StoreMPPSDataRfcException.class, null, value);
    }

}
