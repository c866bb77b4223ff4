/**
 * JAXB bindings of the HL7 v3 normative edition message types used by the PIX v3, PDQ v3 and XCPD
 * transactions (namespace urn:hl7-org:v3). Classes and XML type names follow the HL7 schemas
 * (PRPA_IN201301UV02 is class PRPAIN201301UV02, PRPA_MT201306UV02.QueryByParameter is
 * PRPAMT201306UV02QueryByParameter).
 */
@XmlSchema(namespace = "urn:hl7-org:v3", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
