/*
 * Builds the two Update Document Set messages from a registered DocumentItem.
 * createUpdatePreviousVersion rebuilds the entry under a fresh entryUUID, keeps its lid and links
 * it to the submission set with a PreviousVersion slot. createUpdateAvailabilityStatus adds only
 * the submission set and a status-change association to the existing entry. Both start a new
 * document on each call and validate the submission set first.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the metadata of an Update Document Set (ITI-57) that replaces the metadata of a
 * registered document entry with a new version: the new entry keeps the logical id (lid),
 * uniqueId, hash, size and repositoryUniqueId of the old one and gets a new entryUUID; the
 * HasMember association from the submission set names the version it replaces (slot
 * PreviousVersion). createUpdateAvailabilityStatus changes only the status of a registered entry
 * (e.g. Approved to Deprecated).
 */
public class MetadataUpdateCreator extends MetadataCreator
{
	public MetadataUpdateCreator()
	{
	}

	/**
	 * @param doc the registered entry with the new values (its UUID and version are the ones
	 *            replaced)
	 * @return the SubmitObjectsRequest
	 */
	public Document createUpdatePreviousVersion(DocumentItem doc, SubmissionSetMetadata submissionSet)
			throws EmptyFieldException, WrongFormatException, DependingValuesException, IOException
	{
		if (submissionSet == null)
			throw new EmptyFieldException("SubmissionSet", "SubmissionSet");
		if (isEmpty(doc.getUUID()))
			throw new EmptyFieldException("Document", "UUID");
		Element list = newSubmitObjectsRequest();
		Element ss = addSubmissionSet(list, submissionSet);
		// A registered entry without a lid is treated as the first version, whose lid equals its
		// UUID.
		String lid = isEmpty(doc.getLogicalID()) ? doc.getUUID() : doc.getLogicalID();
		// Defaults to 1 when the entry names no version.
		String previousVersion = isEmpty(doc.getVersion()) ? "1" : doc.getVersion();
		Element eo = addDocument(list, doc, -1);
		// addDocument copies the registered status from the DocumentItem; it is removed so the new
		// version carries none.
		eo.removeAttribute("status");
		String newId = newId();
		// Replaces the registered UUID with a fresh entryUUID on the entry and its child
		// classifications and identifiers; this must happen before the association below names
		// newId.
		setObjectId(eo, newId);
		eo.setAttribute("lid", lid);
		// With no item, hash and size come only from the registered metadata, and a negative size
		// gives no size slot.
		addContentSlots(eo, doc, null);
		Element a = addAssociation(list, Identifier.AssociationType_HasMember, ss.getAttribute("id"), newId, "Original");
		a.appendChild(getSlot("PreviousVersion", previousVersion));
		return document;
	}

	/**
	 * Update DocumentEntry Status: the submission set and an association UpdateAvailabilityStatus
	 * from it to the registered entry, with the slots OriginalStatus (the entry's status; Approved if
	 * it names none) and NewStatus.
	 *
	 * @param doc the registered entry (its entryUUID)
	 * @param newStatus e.g. Identifier.Status_Deprecated
	 * @return the SubmitObjectsRequest
	 */
	public Document createUpdateAvailabilityStatus(DocumentItem doc, SubmissionSetMetadata submissionSet, String newStatus)
			throws EmptyFieldException, WrongFormatException, DependingValuesException, IOException
	{
		if (submissionSet == null)
			throw new EmptyFieldException("SubmissionSet", "SubmissionSet");
		if (isEmpty(doc.getUUID()))
			throw new EmptyFieldException("Document", "UUID");
		Element list = newSubmitObjectsRequest();
		Element ss = addSubmissionSet(list, submissionSet);
		Element a = addAssociation(list, Identifier.AssociationType_UpdateAvailabilityStatus, ss.getAttribute("id"), doc.getUUID(), null);
		// A blank status on the entry is sent as Approved.
		a.appendChild(getSlot("OriginalStatus", isEmpty(doc.getDocumentStatus()) ? Identifier.Status_Approved : doc.getDocumentStatus()));
		a.appendChild(getSlot("NewStatus", newStatus));
		return document;
	}
}
