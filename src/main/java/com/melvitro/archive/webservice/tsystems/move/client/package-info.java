/**
 * Makes this namespace the default for every JAXB element in this package.
 */
@XmlSchema(namespace = "urn:sap-com:document:sap:soap:functions:mc-style")
package com.melvitro.archive.webservice.tsystems.move.client;

import javax.xml.bind.annotation.XmlSchema;
