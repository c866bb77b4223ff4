package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Address part <code>postBox</code> of an AD (type <code>adxp.postBox</code>).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adxp.postBox")
public class AdxpPostBox extends ADXP {

}
