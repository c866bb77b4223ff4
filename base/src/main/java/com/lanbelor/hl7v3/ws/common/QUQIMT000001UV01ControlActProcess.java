/*
 * Control act of the continuation message. The shared control-act fields come from
 * AbstractControlActProcess, and this class adds its data enterers and the query continuation,
 * which propOrder places after all the others.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>QUQI_MT000001UV01.ControlActProcess</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QUQI_MT000001UV01.ControlActProcess", propOrder = {
    "id",
    "code",
    "text",
    "effectiveTime",
    "priorityCode",
    "reasonCode",
    "languageCode",
    "authorOrPerformer",
    "dataEnterer",
    "queryContinuation"
})
public class QUQIMT000001UV01ControlActProcess extends AbstractControlActProcess {

    // The element type is this model's own DataEnterer. The getter creates the list on demand, so
    // callers add entries to it rather than replacing it.
    protected List<QUQIMT000001UV01DataEnterer> dataEnterer;
    // Holds the continuation details; null if the element is absent.
    protected QUQIMT000001UV01QueryContinuation queryContinuation;

    public List<QUQIMT000001UV01DataEnterer> getDataEnterer() {
        if (dataEnterer == null) {
            dataEnterer = new ArrayList<QUQIMT000001UV01DataEnterer>();
        }
        return this.dataEnterer;
    }

    public QUQIMT000001UV01QueryContinuation getQueryContinuation() {
        return queryContinuation;
    }

    public void setQueryContinuation(QUQIMT000001UV01QueryContinuation value) {
        this.queryContinuation = value;
    }
}
