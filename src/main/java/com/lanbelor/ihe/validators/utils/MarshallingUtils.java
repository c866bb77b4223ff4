/*
 * Converts between JAXB-bound message objects and JDOM documents in both directions. Each
 * getDocumentFrom method marshals its argument into a JDOMResult and returns the built document.
 * Each fromDocument method wraps a JDOM document in a JDOMSource, unmarshals it and checks the
 * class of the result. All methods share two static JAXB contexts, one built from the pixmanager
 * package and one from the pdqsupplier package, created on first use. JAXB failures reach the
 * caller as ValidationException carrying the original message and stack trace, except in the
 * patient marshaller, which returns null.
 */
package com.lanbelor.ihe.validators.utils;

import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.xml.validation.ValidationException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.jdom.Document;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

public class MarshallingUtils {
    /**
     * Context for the pixmanager package; null until the first method that needs it runs, then
     * kept for the life of the class. It serves PRPAIN201301UV02, PRPAIN201302UV02,
     * PRPAIN201304UV02, PRPAIN201309UV02, PRPAIN201310UV02 and the patient object, and it also
     * reads MCCIIN000002UV01.
     */
    private static JAXBContext pixManagerJC;
    /**
     * Context for the pdqsupplier package, created on first use; it serves PRPAIN201305UV02 and
     * PRPAIN201306UV02 in both directions and writes MCCIIN000002UV01.
     */
    private static JAXBContext pdqSupplierJC;
    private static JAXBContext pixConsumerJC;

    /**
     * Marshals a PRPAIN201301UV02 object into a new JDOM document through the pixmanager context.
     * Any JAXB failure, such as an object that context cannot marshal, is rethrown as
     * ValidationException.
     */
    public static Document getDocumentFromPRPAIN201301UV02(PRPAIN201301UV02 prpain201301uv02) throws ValidationException{
        try {
            // The context is built from the package name only when the field is still null.
            // Calling this method and then getDocumentFromPRPAIN201304UV02 creates the context
            // once and reuses it.
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            // A new Marshaller is made on each call; only the context is cached.
            Marshaller marshaller = pixManagerJC.createMarshaller();
            // JDOMResult collects the marshaller's output as a JDOM tree rather than a stream, so
            // no text is written out and parsed again.
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201301uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            // Only the message and the stack trace are copied into the new exception. The
            // JAXBException is not attached as a cause, so its own linked exception is not
            // reachable from the caller.
            ValidationException me = new ValidationException(e.getMessage());
            // Copying the stack trace makes the thrown exception point at where JAXB failed rather
            // than at this catch block.
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Same steps as the PRPAIN201301UV02 variant, applied to a PRPAIN201304UV02 object with the
     * shared pixmanager context.
     */
    public static Document getDocumentFromPRPAIN201304UV02(PRPAIN201304UV02 prpain201304uv02) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Marshaller marshaller = pixManagerJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201304uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Same marshalling path for PRPAIN201310UV02 through the pixmanager context, with the same
     * error mapping.
     */
    public static Document getDocumentFromPRPAIN201310UV02(PRPAIN201310UV02 prpain201310uv02) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Marshaller marshaller = pixManagerJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201310uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Marshals a PRPAIN201305UV02 object with the pdqsupplier context instead of the pixmanager
     * one.
     */
    public static Document getDocumentFromPRPAIN201305UV02(PRPAIN201305UV02 prpain201305uv02) throws ValidationException{
        try {
            // The pdqsupplier context is created independently of pixManagerJC, so creating one
            // never creates the other.
            if(pdqSupplierJC == null) pdqSupplierJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pdqsupplier");
            Marshaller marshaller = pdqSupplierJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201305uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Marshals PRPAIN201309UV02 through the pixmanager context, with the same error mapping as
     * above.
     */
    public static Document getDocumentFromPRPAIN201309UV02(PRPAIN201309UV02 prpain201309uv02) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Marshaller marshaller = pixManagerJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201309uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Marshals PRPAIN201306UV02 through the pdqsupplier context.
     */
    public static Document getDocumentFromPRPAIN201306UV02(PRPAIN201306UV02 prpain201306uv02) throws ValidationException{
        try {
            if(pdqSupplierJC == null) pdqSupplierJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pdqsupplier");
            Marshaller marshaller = pdqSupplierJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201306uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Writes MCCIIN000002UV01 with the pdqsupplier context, while getMCCIIN000002UV01FromDocument
     * reads it with the pixmanager context. A round trip therefore goes through both contexts and
     * creates whichever one is still null.
     */
    public static Document getDocumentFromMCCIIN000002UV01(MCCIIN000002UV01 mcciin000002uv01) throws ValidationException{
        try {
            if(pdqSupplierJC == null) pdqSupplierJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pdqsupplier");
            Marshaller marshaller = pdqSupplierJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(mcciin000002uv01, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Marshals PRPAIN201302UV02 through the pixmanager context.
     */
    public static Document getDocumentFromPRPAIN201302UV02(PRPAIN201302UV02 prpain201302uv02) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Marshaller marshaller = pixManagerJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(prpain201302uv02, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Marshals a PRPAMT201310UV02Patient through the pixmanager context. Unlike the other
     * marshalling methods, it prints and swallows a JAXBException, so this catch never throws the
     * declared ValidationException and callers must handle a null result.
     */
    public static Document getDocumentFromPRPAMT201310UV02Patient(PRPAMT201310UV02Patient patient) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Marshaller marshaller = pixManagerJC.createMarshaller();
            JDOMResult dr = new JDOMResult();
            marshaller.marshal(patient, dr);
            return dr.getDocument();
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        // Reached only when marshalling failed; a successful marshal returns inside the try.
        return null;
    }

    /**
     * Unmarshals a JDOM document with the pdqsupplier context and returns the result only if JAXB
     * produced a PRPAIN201305UV02 instance.
     */
    public static PRPAIN201305UV02 getPRPAIN201305UV02fromDocument(Document document) throws ValidationException{
        try {
            if(pdqSupplierJC == null) pdqSupplierJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pdqsupplier");
            Unmarshaller unmarshaller = pdqSupplierJC.createUnmarshaller();
            // JDOMSource hands the JDOM tree to JAXB as a transform source, so the document is
            // read without being serialized to text first.
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            // Any other result is refused with ValidationException rather than failing later on
            // the cast. This covers a different message class, or a JAXBElement wrapper returned
            // for a root element not bound to a class.
            if (!(result instanceof PRPAIN201305UV02)) throw new ValidationException("The document can not be converted to PRPAIN201305UV02 message");
            return (PRPAIN201305UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads PRPAIN201306UV02 with the pdqsupplier context, using the same type check as the
     * PRPAIN201305UV02 reader.
     */
    public static PRPAIN201306UV02 getPRPAIN201306UV02fromDocument(Document document) throws ValidationException{
        try {
            if(pdqSupplierJC == null) pdqSupplierJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pdqsupplier");
            Unmarshaller unmarshaller = pdqSupplierJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof PRPAIN201306UV02)) throw new ValidationException("The document can not be converted to PRPAIN201306UV02 message");
            return (PRPAIN201306UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads PRPAIN201301UV02 with the pixmanager context. A document whose root maps to another
     * class of that context, e.g. a PRPAIN201304UV02 message, unmarshals without error but then
     * fails the instanceof check.
     */
    public static PRPAIN201301UV02 getPRPAIN201301UV02FromDocument(Document document) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Unmarshaller unmarshaller = pixManagerJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof PRPAIN201301UV02)) throw new ValidationException("The document can not be converted to PRPAIN201301UV02 message");
            return (PRPAIN201301UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads MCCIIN000002UV01 through the pixmanager context, not the pdqsupplier context used to
     * write it.
     */
    public static MCCIIN000002UV01 getMCCIIN000002UV01FromDocument(Document document) throws ValidationException{
        try {
            // If only pdqsupplier methods have run before, this call is the one that creates the
            // pixmanager context.
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Unmarshaller unmarshaller = pixManagerJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof MCCIIN000002UV01)) throw new ValidationException("The document can not be converted to MCCIIN000002UV01 message");
            return (MCCIIN000002UV01)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads PRPAIN201302UV02 through the pixmanager context, with the same type check.
     */
    public static PRPAIN201302UV02 getPRPAIN201302UV02FromDocument(Document document) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Unmarshaller unmarshaller = pixManagerJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof PRPAIN201302UV02)) throw new ValidationException("The document can not be converted to PRPAIN201302UV02 message");
            return (PRPAIN201302UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads PRPAIN201309UV02 through the pixmanager context, refusing any other result type.
     */
    public static PRPAIN201309UV02 getPRPAIN201309UV02FromDocument(Document document) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Unmarshaller unmarshaller = pixManagerJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof PRPAIN201309UV02)) throw new ValidationException("The document can not be converted to PRPAIN201309UV02 message");
            return (PRPAIN201309UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads PRPAIN201310UV02 through the pixmanager context, refusing any other result type.
     */
    public static PRPAIN201310UV02 getPRPAIN201310UV02FromDocument(Document document) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Unmarshaller unmarshaller = pixManagerJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof PRPAIN201310UV02)) throw new ValidationException("The document can not be converted to PRPAIN201310UV02 message");
            return (PRPAIN201310UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }

    /**
     * Reads PRPAIN201304UV02 through the pixmanager context. JAXB parse errors and a wrong root
     * type both reach the caller as ValidationException.
     */
    public static PRPAIN201304UV02 getPRPAIN201304UV02FromDocument(Document document) throws ValidationException{
        try {
            if(pixManagerJC == null) pixManagerJC = JAXBContext.newInstance("com.lanbelor.hl7v3.ws.pixmanager");
            Unmarshaller unmarshaller = pixManagerJC.createUnmarshaller();
            Object result = unmarshaller.unmarshal(new JDOMSource(document));
            if (!(result instanceof PRPAIN201304UV02)) throw new ValidationException("The document can not be converted to PRPAIN201304UV02 message");
            return (PRPAIN201304UV02)result;
        } catch (JAXBException e) {
            ValidationException me = new ValidationException(e.getMessage());
            me.setStackTrace(e.getStackTrace());
            throw me;
        }
    }
}
