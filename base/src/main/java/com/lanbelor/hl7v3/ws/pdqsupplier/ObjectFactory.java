/*
 * Overrides only the four factory methods of this service's messages; each returns a new, empty
 * object for the caller to fill, and everything else comes unchanged from the common factory.
 */
package com.lanbelor.hl7v3.ws.pdqsupplier;

import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the PDQ v3 supplier service (ITI-47 query, continuation and cancel; also the
 * XCPD gateway): a JAXBContext made for this package knows its messages. The element declarations
 * are inherited from the common factory.
 */
@XmlRegistry
public class ObjectFactory extends com.lanbelor.hl7v3.ws.common.ObjectFactory {

    @Override
    public PRPAIN201305UV02 createPRPAIN201305UV02() {
        return new PRPAIN201305UV02();
    }

    @Override
    public PRPAIN201306UV02 createPRPAIN201306UV02() {
        return new PRPAIN201306UV02();
    }

    /**
     * One message type serves both continuation and cancel, so one factory method covers the two.
     */
    @Override
    public QUQIIN000003UV01Type createQUQIIN000003UV01Type() {
        return new QUQIIN000003UV01Type();
    }

    @Override
    public MCCIIN000002UV01 createMCCIIN000002UV01() {
        return new MCCIIN000002UV01();
    }
}
