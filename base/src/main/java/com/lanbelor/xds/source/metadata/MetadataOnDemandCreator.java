/*
 * Builds the metadata for registering on-demand document entries. It reuses MetadataCreator's
 * entry building, swaps in the on-demand object type, and replaces the hash, size and URI slots
 * with a repositoryUniqueId, which is required.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Builds the metadata of Register On-Demand Document Entry (ITI-61): the document entry has the
 * on-demand object type and, instead of hash and size, only the repositoryUniqueId of the
 * repository that creates the document when it is retrieved.
 */
public class MetadataOnDemandCreator extends MetadataCreator
{
	public MetadataOnDemandCreator(DocumentMetadataIntegrated doc, SubmissionSetMetadata submissionSet, FolderMetadata folder)
	{
		super(doc, submissionSet, folder);
	}

	@Override
	protected String getDocumentObjectType(DocumentMetadata md)
	{
		// Used by addDocument for each entry's objectType attribute.
		return Identifier.DocumentEntry_onDemand;
	}

	@Override
	protected void addContentSlots(Element extrinsicObject, DocumentMetadata md, SourceDocumentItem item) throws IOException, EmptyFieldException
	{
		// Unlike the base class, the repository id is required here and nothing is read from
		// content, even when an item exists.
		if (isEmpty(md.getRepositoryUniqueID()))
			throw new EmptyFieldException("Document", "repositoryUniqueID");
		insertSlot(extrinsicObject, "repositoryUniqueId", md.getRepositoryUniqueID());
	}
}
