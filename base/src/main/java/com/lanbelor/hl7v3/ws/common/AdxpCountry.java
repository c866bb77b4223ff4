package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Address part <code>country</code> of an AD (type <code>adxp.country</code>).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adxp.country")
public class AdxpCountry extends ADXP {

}
