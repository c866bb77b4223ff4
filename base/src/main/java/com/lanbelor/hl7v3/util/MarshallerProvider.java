/*
 * Lazily builds two JAXB contexts, one from the pixmanager ObjectFactory and one from the
 * pdqsupplier ObjectFactory. Each public getter creates a fresh marshaller or unmarshaller from
 * one of them. The XCPD getters reuse the PDQ context and have none of their own. Other utilities,
 * such as MessageMarshaller and MessageUnmarshaller, always go through the PIX manager getters.
 */
package com.lanbelor.hl7v3.util;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Hands out JAXB marshallers and unmarshallers for the HL7 v3 messages of the PIX manager, the PDQ
 * supplier and the XCPD gateway. The contexts are built once (they are thread safe); every call
 * returns a new (un)marshaller, as those are not. Both contexts take in the registry of
 * com.lanbelor.hl7v3.ws.common, so each of them reads and writes every message of this library.
 */
public class MarshallerProvider {

    /**
     * Null until first use; only written inside the synchronized pixManager().
     */
    private static JAXBContext pixManagerContext;
    private static JAXBContext pdqSupplierContext;

    /**
     * Synchronized so that two first callers cannot both build the context; if newInstance throws,
     * the field stays null and the next call tries again.
     */
    private static synchronized JAXBContext pixManager() throws JAXBException {
        if (pixManagerContext == null) {
            pixManagerContext = JAXBContext.newInstance(com.lanbelor.hl7v3.ws.pixmanager.ObjectFactory.class);
        }
        return pixManagerContext;
    }

    /**
     * Same lazy, synchronized build as pixManager(), from the pdqsupplier factory.
     */
    private static synchronized JAXBContext pdqSupplier() throws JAXBException {
        if (pdqSupplierContext == null) {
            pdqSupplierContext = JAXBContext.newInstance(com.lanbelor.hl7v3.ws.pdqsupplier.ObjectFactory.class);
        }
        return pdqSupplierContext;
    }

    public static Marshaller getPixManagerMarshaller() throws JAXBException {
        return pixManager().createMarshaller();
    }

    public static Unmarshaller getPixManagerUnmarshaller() throws JAXBException {
        return pixManager().createUnmarshaller();
    }

    public static Marshaller getPdqSupplierMarshaller() throws JAXBException {
        return pdqSupplier().createMarshaller();
    }

    public static Unmarshaller getPdqSupplierUnmarshaller() throws JAXBException {
        return pdqSupplier().createUnmarshaller();
    }

    /**
     * The XCPD gateway exchanges the PDQ messages (PRPA_IN201305UV02 / PRPA_IN201306UV02).
     */
    public static Marshaller getXcpdGatewayMarshaller() throws JAXBException {
        return pdqSupplier().createMarshaller();
    }

    public static Unmarshaller getXcpdGatewayUnmarshaller() throws JAXBException {
        return pdqSupplier().createUnmarshaller();
    }
}
