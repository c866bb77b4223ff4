/**
 * Gives the JAXB types and top-level elements declared in this package their default XML
 * namespace.
 */
@XmlSchema(namespace = "urn:sap-com:document:sap:soap:functions:mc-style")
package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlSchema;
