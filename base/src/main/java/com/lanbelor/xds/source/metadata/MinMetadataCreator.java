/*
 * Builds submissions under limited-metadata rules, so patient and source ids may be blank and each
 * registry object gets a limitedMetadata classification.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

/**
 * Builds metadata with limited metadata (XDR/XDM "minimal metadata", IHE ITI TF-3 4.2.3): the
 * submission set, folder and document entries are classified as limitedMetadata, and the
 * patient and source ids they lack are not required.
 */
public class MinMetadataCreator extends MetadataCreator
{
	public MinMetadataCreator(SourceDocumentItem[] items, SubmissionSetMetadata submissionSet, FolderMetadata folder)
	{
		super(items, submissionSet, folder);
		// Set after the superclass constructor and read only while building, so it applies to
		// every create call.
		limitedMetadata = true;
	}
}
