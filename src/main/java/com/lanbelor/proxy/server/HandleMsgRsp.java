/*
 * Mutable holder that keeps a SOAP message, its proxy transaction and its archive log together.
 * Each field is set by the constructor and can be replaced through its setter; nothing here checks
 * for null.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.melvitro.archive.log.ArchiveLogMessage;

import javax.xml.soap.SOAPMessage;

public class HandleMsgRsp {
	
	SOAPMessage soap = null;
	ArchiveLogMessage log = null;
	ProxyTransaction trans = null;
	
	public HandleMsgRsp(SOAPMessage soap, ProxyTransaction trans, ArchiveLogMessage log) {
		this.soap = soap;
		this.log = log;
		this.trans = trans;
	}

	public SOAPMessage getSoap() {
		return soap;
	}
	
	public ArchiveLogMessage getLog() {
		return log;
	}
	
	public ProxyTransaction getTrans() {
		return trans;
	}

	public void setTrans(ProxyTransaction trans) {
		this.trans = trans;
	}

	public void setSoap(SOAPMessage soap) {
		this.soap = soap;
	}
	
	public void setLog(ArchiveLogMessage log) {
		this.log = log;
	}
}
