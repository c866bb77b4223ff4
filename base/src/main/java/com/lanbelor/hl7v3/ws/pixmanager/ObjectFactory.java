/*
 * Overrides only the factory methods of the PIX messages this service takes and sends; each
 * returns a new, empty object, while the remaining factory methods and the element declarations
 * come from the common factory.
 */
package com.lanbelor.hl7v3.ws.pixmanager;

import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the PIX v3 manager service (ITI-44 feeds, ITI-45 query, ITI-46 update
 * notification): a JAXBContext made for this package knows its messages. The element
 * declarations are inherited from the common factory.
 */
@XmlRegistry
public class ObjectFactory extends com.lanbelor.hl7v3.ws.common.ObjectFactory {

    @Override
    public PRPAIN201301UV02 createPRPAIN201301UV02() {
        return new PRPAIN201301UV02();
    }

    @Override
    public PRPAIN201302UV02 createPRPAIN201302UV02() {
        return new PRPAIN201302UV02();
    }

    @Override
    public PRPAIN201303UV02 createPRPAIN201303UV02() {
        return new PRPAIN201303UV02();
    }

    @Override
    public PRPAIN201304UV02 createPRPAIN201304UV02() {
        return new PRPAIN201304UV02();
    }

    @Override
    public PRPAIN201309UV02 createPRPAIN201309UV02() {
        return new PRPAIN201309UV02();
    }

    @Override
    public PRPAIN201310UV02 createPRPAIN201310UV02() {
        return new PRPAIN201310UV02();
    }

    /**
     * The acknowledgement factory method is overridden here the same way as in the PDQ supplier
     * factory, so both packages' registries declare it.
     */
    @Override
    public MCCIIN000002UV01 createMCCIIN000002UV01() {
        return new MCCIIN000002UV01();
    }
}
