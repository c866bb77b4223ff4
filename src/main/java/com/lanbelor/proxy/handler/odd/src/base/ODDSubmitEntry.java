/*
 * Holds one submission's inputs: the submission set, document metadata, target URL, assertions and
 * an optional source item. After ODDSrcRq runs, it also holds the created metadata DOM and the
 * SOAP response. Every field is a plain mutable reference, with no checks.
 */
package com.lanbelor.proxy.handler.odd.src.base;

import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ODDSubmitEntry
{
	private SubmissionSetMetadata  ss = null;
	private DocumentMetadataIntegrated doc = null;
	/**
	 * Target endpoint URL; the constructor's xdsRegistryUrl, setXdsRegistryUrl and setXdsUrl all
	 * write this same field.
	 */
	private String xdsUrl = null;
	private Element[] assertions = null;

	/**
	 * Set by ODDSrcRq's on-demand and normal submit paths; the update path leaves it as it was.
	 */
	private Document metadataDocRq = null;
	private SOAPMessage rspSoap = null;
	
	/**
	 * Not set by the constructor, so it stays null unless setSrcItem is called; processSubmit
	 * passes it to the request.
	 */
	private SourceDocumentItem srcItem = null;
	
	
	public ODDSubmitEntry(SubmissionSetMetadata  ss,
						DocumentMetadataIntegrated doc,
						String xdsRegistryUrl,
						Element[] assertions )
	{
		this.ss = ss;
		this.doc = doc;
		this.xdsUrl = xdsRegistryUrl;
		this.assertions = assertions;
	}

	public SubmissionSetMetadata getSs() {
		return ss;
	}

	public void setSs(SubmissionSetMetadata ss) {
		this.ss = ss;
	}

	public DocumentMetadataIntegrated getDoc() {
		return doc;
	}

	public void setDoc(DocumentMetadataIntegrated doc) {
		this.doc = doc;
	}

	public String getXdsUrl() {
		return xdsUrl;
	}


	public Element[] getAssertions() {
		return assertions;
	}

	public Document getMetadataDocRq() {
		return metadataDocRq;
	}

	public void setMetadataDocRq(Document metadataDocRq) {
		this.metadataDocRq = metadataDocRq;
	}

	public SOAPMessage getRspSoap() {
		return rspSoap;
	}

	public void setRspSoap(SOAPMessage rspSoap) {
		this.rspSoap = rspSoap;
	}

	public void setXdsRegistryUrl(String xdsRegistryUrl) {
		this.xdsUrl = xdsRegistryUrl;
	}

	public SourceDocumentItem getSrcItem() {
		return srcItem;
	}

	public void setSrcItem(SourceDocumentItem srcItem) {
		this.srcItem = srcItem;
	}

	public void setXdsUrl(String xdsUrl) {
		this.xdsUrl = xdsUrl;
	}

	public void setAssertions(Element[] assertions) {
		this.assertions = assertions;
	}

	
	
	
	
	
}
