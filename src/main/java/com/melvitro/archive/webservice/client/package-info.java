/**
 * Binds every JAXB-mapped type in this package to this namespace.
 */
@XmlSchema(namespace = "http://server.wsdl.lanbelor.com/")
package com.melvitro.archive.webservice.client;

import javax.xml.bind.annotation.XmlSchema;
