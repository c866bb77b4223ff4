/*
 * Payload of the nullify message. It adds data enterers and Subject1 entries to the fields that
 * AbstractControlActProcess binds, and each entry wraps one registration event. propOrder writes
 * these two after the inherited control-act elements.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_IN201303UV02.MFMI_MT700701UV01.ControlActProcess</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201303UV02.MFMI_MT700701UV01.ControlActProcess", propOrder = {
    "id",
    "code",
    "text",
    "effectiveTime",
    "priorityCode",
    "reasonCode",
    "languageCode",
    "authorOrPerformer",
    "dataEnterer",
    "subject"
})
public class PRPAIN201303UV02MFMIMT700701UV01ControlActProcess extends AbstractControlActProcess {

    // Created lazily by their getters and never replaced, since there are no setters. A null or
    // empty list marshals to nothing, and callers add entries to the live list the getter returns.
    protected List<MFMIMT700701UV01DataEnterer> dataEnterer;
    protected List<PRPAIN201303UV02MFMIMT700701UV01Subject1> subject;

    public List<MFMIMT700701UV01DataEnterer> getDataEnterer() {
        if (dataEnterer == null) {
            dataEnterer = new ArrayList<MFMIMT700701UV01DataEnterer>();
        }
        return this.dataEnterer;
    }

    public List<PRPAIN201303UV02MFMIMT700701UV01Subject1> getSubject() {
        if (subject == null) {
            subject = new ArrayList<PRPAIN201303UV02MFMIMT700701UV01Subject1>();
        }
        return this.subject;
    }
}
