/*
 * Response wrapper for storeMPPSDataResponse, holding an integer return code and a table of error
 * messages that JAXB fills from the reply.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ReturnCode",
    "TableOfErrormessages"
})
@XmlRootElement(name = "storeMPPSDataResponse")
public class StoreMPPSDataResponse {

    // As a primitive int, this field reads 0 when the reply omits ReturnCode, with no null to tell
    // the two apart.
    @XmlElement(name = "ReturnCode")
    protected int ReturnCode;
    @XmlElement(name = "TableOfErrormessages", required = true)
    protected IshTWsMsg TableOfErrormessages;

    public int getReturnCode() {
        return ReturnCode;
    }

    public void setReturnCode(int value) {
        this.ReturnCode = value;
    }

    public IshTWsMsg getTableOfErrormessages() {
        return TableOfErrormessages;
    }

    public void setTableOfErrormessages(IshTWsMsg value) {
        this.TableOfErrormessages = value;
    }

}
