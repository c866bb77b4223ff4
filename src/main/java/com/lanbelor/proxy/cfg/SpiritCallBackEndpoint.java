/*
 * Base for endpoints that hand a request to a subclass through handleRq instead of a SOAP address.
 * The superclass gets a fixed endpoint name, an empty protocol and no security token, and the
 * connection object of type A is kept for the subclass.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

public abstract class SpiritCallBackEndpoint<A> extends SoapSecurityEndpoint
{

    private A connectionObj = null;

    public SpiritCallBackEndpoint(A connectionObj, ArchiveLogMessage log) throws Exception {
        super("SpiritCallBackEndpoint","", (Element) null);
        this.connectionObj = connectionObj;
        log.addFine("create new SpiritCallBackEndpoint for :" + connectionObj);
    }

    public A getConnectionObj() {
        return connectionObj;
    }

    public abstract void handleRq(ProxyService parent, ProxyTransaction trans, ArchiveLogMessage log) throws Exception;


}
