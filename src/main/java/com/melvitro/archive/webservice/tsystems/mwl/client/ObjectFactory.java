package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB picks up this registry when a context is built for the package. The create methods let it
 * instantiate each bound type, and the declaration below is the one global element defined here.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _N1DicomWlException_QNAME = new QName("urn:sap-com:document:sap:soap:functions:mc-style", "N1DicomWl.Exception");

    /**
     * Create an instance of {@link RfcExceptionMessage }
     * 
     */
    public RfcExceptionMessage createRfcExceptionMessage() {
        return new RfcExceptionMessage();
    }

    /**
     * Create an instance of {@link N2Radwl1 }
     * 
     */
    public N2Radwl1 createN2Radwl1() {
        return new N2Radwl1();
    }

    /**
     * Create an instance of {@link IshmedDicomWlRfcException }
     * 
     */
    public IshmedDicomWlRfcException createN1DicomWlRfcException() {
        return new IshmedDicomWlRfcException();
    }

    /**
     * Create an instance of {@link N2Radwl }
     * 
     */
    public N2Radwl createN2Radwl() {
        return new N2Radwl();
    }

    /**
     * Create an instance of {@link N2TRadwl1 }
     * 
     */
    public N2TRadwl1 createN2TRadwl1() {
        return new N2TRadwl1();
    }

    /**
     * Create an instance of {@link N2TRadwl }
     * 
     */
    public N2TRadwl createN2TRadwl() {
        return new N2TRadwl();
    }

    /**
     * Create an instance of {@link IshmedDicomWl }
     * 
     */
    public IshmedDicomWl createN1DicomWl() {
        return new IshmedDicomWl();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IshmedDicomWlRfcException }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:sap-com:document:sap:soap:functions:mc-style", name = "N1DicomWl.Exception")
    public JAXBElement<IshmedDicomWlRfcException> createN1DicomWlException(IshmedDicomWlRfcException value) {
        // A null scope makes this a global element rather than one tied to an enclosing type.
        return new JAXBElement<IshmedDicomWlRfcException>(_N1DicomWlException_QNAME, IshmedDicomWlRfcException.class, null, value);
    }

}
