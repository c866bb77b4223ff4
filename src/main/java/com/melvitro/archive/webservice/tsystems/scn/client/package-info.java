/**
 * Binds this package's JAXB-mapped elements to one default XML namespace.
 */
@XmlSchema(namespace = "urn:sap-com:document:sap:soap:functions:mc-style")
package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.annotation.XmlSchema;
