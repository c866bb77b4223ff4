package com.melvitro.archive.webservice.tsystems.move.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.melvitro.archive.webservice.tsystems.move.client package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    private final static QName _N1CmoveResultException_QNAME = new QName(
            "urn:sap-com:document:sap:soap:functions:mc-style", "N1CmoveResult.Exception");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.melvitro.archive.webservice.tsystems.move.client
     * 
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link N1Cmovemessages }
     * 
     */
    public N1Cmovemessages createN1Cmovemessages()
    {
        // JAXB finds this registry through @XmlRegistry. The create methods only call the
        // constructors.
        return new N1Cmovemessages();
    }

    /**
     * Create an instance of {@link RfcExceptionMessage }
     * 
     */
    public RfcExceptionMessage createRfcExceptionMessage()
    {
        return new RfcExceptionMessage();
    }

    /**
     * Create an instance of {@link N1WsMsg }
     * 
     */
    public N1WsMsg createN1WsMsg()
    {
        return new N1WsMsg();
    }

    /**
     * Create an instance of {@link IshTWsMsg }
     * 
     */
    public IshTWsMsg createIshTWsMsg()
    {
        return new IshTWsMsg();
    }

    /**
     * Create an instance of {@link N1CmoveResultRfcException }
     * 
     */
    public N1CmoveResultRfcException createN1CmoveResultRfcException()
    {
        // This is the fault content type. createN1CmoveResultException below wraps it when a
        // JAXBElement is needed.
        return new N1CmoveResultRfcException();
    }

    /**
     * Create an instance of {@link IshmedTN1Cmovemessages }
     * 
     */
    public IshmedTN1Cmovemessages createIshmedTN1Cmovemessages()
    {
        return new IshmedTN1Cmovemessages();
    }

    /**
     * Create an instance of {@link IshmedCmoveResult }
     * 
     */
    public IshmedCmoveResult createN1CmoveResult()
    {
        // Named after the root element N1CmoveResult, which IshmedCmoveResult maps to.
        return new IshmedCmoveResult();
    }

    /**
     * Create an instance of {@link JAXBElement}{@code <}
     * {@link N1CmoveResultRfcException}{@code >}
     * 
     */
    @XmlElementDecl(namespace = "urn:sap-com:document:sap:soap:functions:mc-style", name = "N1CmoveResult.Exception")
    public JAXBElement<N1CmoveResultRfcException> createN1CmoveResultException(N1CmoveResultRfcException value)
    {
        // A null scope makes this a global element declaration. The declared type ties the wrapped
        // value to N1CmoveResultRfcException.
        return new JAXBElement<N1CmoveResultRfcException>(_N1CmoveResultException_QNAME,
                N1CmoveResultRfcException.class, null, value);
    }

}
