/*
 * Holds one submission set for XdmExport: the patient id shown in the index, the metadata document
 * whose ExtrinsicObjects are matched to the documents, and the document items written in array
 * order.
 */
package com.lanbelor.exchange.out.xdm;

import com.lanbelor.xds.metadata.SourceDocumentItem;

import org.w3c.dom.Document;

/**
 * One submission set of an XDM export: its patient, its metadata (SubmitObjectsRequest) and its
 * documents, matched to the document entries by document id.
 */
public class XdmSubset
{
	private final String patientID;
	private final Document metadata;
	private final SourceDocumentItem[] documents;

	public XdmSubset(String patientID, Document metadata, SourceDocumentItem[] documents)
	{
		this.patientID = patientID;
		this.metadata = metadata;
		// A null array becomes an empty one, so XdmExport can loop without a null check and writes
		// no documents for this subset.
		this.documents = documents == null ? new SourceDocumentItem[0] : documents;
	}

	public String getPatientID()
	{
		return patientID;
	}

	public Document getMetadata()
	{
		return metadata;
	}

	public SourceDocumentItem[] getDocuments()
	{
		return documents;
	}
}
