/*
 * Regroups a patient's query content into one bucket per submission set, and can rewrite a bucket
 * in place so it can be submitted again as a replacement. addPatContent fills the shared allDocs
 * map and the Submissions list, creating a Submission the first time it meets a SubmissionSetItem
 * object. sortSubSets then orders that list by submission time, and callers walk getSubmissions. A
 * Submission's prepareDocsForStorno changes its submission set and its DocumentItem objects, which
 * are the same objects held in allDocs, and records the old values under a tag;
 * reverseStornoDocsToOrig puts them back. While any tag is pending, the folder is withheld.
 */
package com.lanbelor.adapter.util;

import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The content of a patient in a registry (query results, PatientContent) regrouped into the
 * submissions that brought it, so that it can be submitted again, submission by submission, to
 * another repository (e.g. ResendXdsDocsForPatient): each submission set with the documents and
 * folders it submitted originally and the further associations it holds (e.g. an existing
 * document put into an existing folder).
 */
public class SubmissionSetHolder
{
	/**
	 * Declared as a HashMap but built as a LinkedHashMap, so iteration follows the order in which
	 * documents were added. It is keyed by entryUUID, so a repeated UUID keeps only the last item
	 * here, although listDocs of its submission gets both. The map grows across repeated
	 * addPatContent calls.
	 */
	private final HashMap<String, DocumentItem> allDocs = new LinkedHashMap<String, DocumentItem>();
	private final Submissions submissions = new Submissions();

	/**
	 * Adds the documents, folders and submission sets of the content. A document or folder belongs
	 * to the submission set that submitted it originally (the parser links it so); one without
	 * submission set is kept in getAllDocs only.
	 */
	public void addPatContent(PatientContent pc, ArchiveLogMessage log)
	{
		// Registers every submission set first, even one with no documents or folders, so it still
		// appears in the list and keeps the query's order until sortSubSets.
		for (SubmissionSetItem ss : pc.getSubmissionSets())
			submissions.get(ss);
		for (DocumentItem d : pc.getDocuments())
		{
			allDocs.put(d.getUUID(), d);
			// Submissions are matched by object identity, so the document only joins a set from
			// pc.getSubmissionSets() when it holds that very instance; an equal but distinct
			// object opens a new Submission.
			if (d.getSubmissionSet() != null)
				submissions.get(d.getSubmissionSet()).listDocs.add(d);
			else if (log != null)
				log.addWarn("SubmissionSetHolder: document " + d.getUUID() + " without submission set");
		}
		// Folders and associations are indexed for this call only, while documents are looked up
		// in allDocs, which also holds those of earlier calls.
		HashMap<String, FolderItem> folders = new HashMap<String, FolderItem>();
		for (FolderItem f : pc.getFolders())
		{
			folders.put(f.getUUID(), f);
			if (f.getSubmissionSet() != null)
				submissions.get(f.getSubmissionSet()).listFolders.add(f);
		}
		HashMap<String, AssociationItem> assocs = new HashMap<String, AssociationItem>();
		for (AssociationItem a : pc.getAssociations())
			assocs.put(a.getId(), a);
		// a submission set holding an association (folder HasMember document) that it did not
		// make itself by submitting both the folder and the document
		for (AssociationItem a : pc.getAssociations())
		{
			// Only an association whose target is itself an association counts: a points at
			// member, which links a folder (source) to a document (target). The HasMember check
			// applies to a; an a whose target is a document or folder finds nothing here and is
			// skipped.
			AssociationItem member = assocs.get(a.getTarget());
			if (a.getSubmissionSet() == null || member == null || !_isHasMember(a))
				continue;
			Submission sub = submissions.get(a.getSubmissionSet());
			FolderItem f = folders.get(member.getSource());
			DocumentItem d = allDocs.get(member.getTarget());
			// Skipped when the same submission also submitted both the folder and the document,
			// since submitting them recreates that link. Otherwise member is kept, including when
			// either end is unknown here.
			if (f != null && d != null && sub.listFolders.contains(f) && sub.listDocs.contains(d))
				continue;
			// contains uses the item's equals, so the same association reached twice is listed
			// once.
			if (!sub.listAssocs.contains(member))
				sub.listAssocs.add(member);
		}
		if (log != null)
			log.addInfo("SubmissionSetHolder.addPatContent: " + pc + " -> " + submissions.size() + " submission(s)");
	}

	/**
	 * Puts the submissions into the order of their submission time (oldest first), so that
	 * parent documents are submitted before the documents that replace or append them.
	 */
	public void sortSubSets(ArchiveLogMessage log)
	{
		// Collections.sort is stable, so submissions with equal or missing times keep their
		// relative order. A null time is read as "" and sorts first. Times are compared as
		// strings, which follows time order only when they share one fixed-width,
		// most-significant-first format.
		Collections.sort(submissions.list, new Comparator<Submission>() {
			public int compare(Submission a, Submission b)
			{
				String ta = a.ss.getSubmissionTime() == null ? "" : a.ss.getSubmissionTime();
				String tb = b.ss.getSubmissionTime() == null ? "" : b.ss.getSubmissionTime();
				return ta.compareTo(tb);
			}
		});
		if (log != null && log.shouldLogFine())
			log.addFine("SubmissionSetHolder.sortSubSets: " + this);
	}

	/** @return all documents of the content by entryUUID */
	public HashMap<String, DocumentItem> getAllDocs()
	{
		return allDocs;
	}

	public Submissions getSubmissions()
	{
		return submissions;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("SubmissionSetHolder[" + allDocs.size() + " docs, " + submissions.size() + " submissions]");
		for (Submission s : submissions.list)
			sb.append("\n ").append(s);
		return sb.toString();
	}

	private static boolean _isHasMember(AssociationItem a)
	{
		// Accepts the association type both as the Identifier constant and as the bare word
		// "HasMember".
		return Identifier.AssociationType_HasMember.equals(a.getAssociationType()) || "HasMember".equals(a.getAssociationType());
	}

	/**
	 * The submissions in their order.
	 */
	public static class Submissions
	{
		private final ArrayList<Submission> list = new ArrayList<Submission>();

		/**
		 * Linear search by reference. An unknown set is appended, so the list is in first-seen
		 * order and each SubmissionSetItem object maps to exactly one Submission.
		 */
		private Submission get(SubmissionSetItem ss)
		{
			for (Submission s : list)
				if (s.ss == ss)
					return s;
			Submission s = new Submission(ss);
			list.add(s);
			return s;
		}

		public int size()
		{
			return list.size();
		}

		/**
		 * Returns the live list, so reordering or removal by a caller changes this holder.
		 */
		public ArrayList<Submission> getListSubmissions()
		{
			return list;
		}
	}

	/**
	 * One submission set with what it submitted: documents, folders and further associations.
	 */
	public static class Submission
	{
		private final SubmissionSetItem ss;
		private final ArrayList<DocumentItem> listDocs = new ArrayList<DocumentItem>();
		private final ArrayList<FolderItem> listFolders = new ArrayList<FolderItem>();
		private final ArrayList<AssociationItem> listAssocs = new ArrayList<AssociationItem>();
		/** the original values while the submission is prepared for a storno, by tag */
		private final HashMap<String, ArrayList<String[]>> storno = new HashMap<String, ArrayList<String[]>>();

		Submission(SubmissionSetItem ss)
		{
			this.ss = ss;
		}

		public SubmissionSetItem getSs()
		{
			return ss;
		}

		public ArrayList<DocumentItem> getListDocs()
		{
			return listDocs;
		}

		public ArrayList<FolderItem> getListFolders()
		{
			return listFolders;
		}

		public ArrayList<AssociationItem> getListAssocs()
		{
			return listAssocs;
		}

		/**
		 * @return the documents to submit, in the order of getListDocs (the same DocumentItem
		 *         objects)
		 */
		public DocumentMetadata[] getDocumentMetadataConverted()
		{
			// The array's runtime type is DocumentItem[], so storing any other DocumentMetadata
			// subtype into it throws ArrayStoreException.
			return listDocs.toArray(new DocumentItem[listDocs.size()]);
		}

		/**
		 * @return the first folder as new folder metadata (uuid, uniqueId, patient, name,
		 *         description, codes; not marked for creation), null if the submission has none
		 *         or is prepared for a storno
		 */
		public FolderMetadata getFirstFolderMetadataConverted()
		{
			// Withheld while any storno tag is pending. Only the first folder is converted, even
			// if the submission submitted several.
			if (listFolders.isEmpty() || !storno.isEmpty())
				return null;
			FolderItem f = listFolders.get(0);
			FolderMetadata m = new FolderMetadata();
			m.setUUID(f.getUUID());
			m.setUniqueID(f.getUniqueID());
			m.setPatientID(f.getPatientID());
			m.setName(f.getName());
			m.setDescription(f.getDescription());
			m.setCodeList(f.getCodeList());
			m.setCreateFolder(false);
			return m;
		}

		/**
		 * Turns the submission into a storno of its documents: the submission set gets a new
		 * entryUUID, uniqueId and submission time, each document becomes a new entry (new entryUUID
		 * and uniqueId, same content values) that replaces (RPLC) its original, and no folder is
		 * submitted. reverseStornoDocsToOrig with the same tag restores the original values.
		 */
		public void prepareDocsForStorno(ArchiveLogMessage log, String tag)
		{
			// A repeated call with a pending tag changes nothing, so the saved originals are not
			// overwritten by values already rewritten. A different tag saves the values current at
			// its call, so with two tags the reversals must run in reverse order to get back to
			// the first state.
			if (storno.containsKey(tag))
				return;
			ArrayList<String[]> orig = new ArrayList<String[]>();
			// Entry 0 holds the submission set's entryUUID, uniqueId and time. Entries 1..n follow
			// listDocs in order, each with entryUUID, uniqueId, parent id and parent relationship.
			orig.add(new String[] { ss.getUUID(), ss.getUniqueID(), ss.getSubmissionTime() });
			ss.setUUID("urn:uuid:" + UUID.randomUUID());
			ss.setUniqueID(ss.createUniqueID());
			ss.setSubmissionTime(java.util.Calendar.getInstance());
			for (DocumentItem d : listDocs)
			{
				orig.add(new String[] { d.getUUID(), d.getUniqueID(), d.getParentDocumentID(), d.getParentDocumentRelationship() });
				// The parent is set from the old entryUUID before the new one is assigned, so each
				// new entry replaces the document it was copied from.
				d.setParentDocumentID(d.getUUID());
				d.setParentDocumentRelationship(Identifier.AssociationType_RPLC);
				d.setUUID("urn:uuid:" + UUID.randomUUID());
				d.setUniqueID(d.createUniqueID());
			}
			storno.put(tag, orig);
			if (log != null)
				log.addInfo("SubmissionSetHolder.prepareDocsForStorno(" + tag + "): " + this);
		}

		/**
		 * Restores the values prepareDocsForStorno with the same tag changed.
		 */
		public void reverseStornoDocsToOrig(ArchiveLogMessage log, String tag)
		{
			// Removing the tag both fetches the originals and clears the pending state, so
			// getFirstFolderMetadataConverted returns a folder again once no tag is left. An
			// unknown tag is ignored.
			ArrayList<String[]> orig = storno.remove(tag);
			if (orig == null)
				return;
			ss.setUUID(orig.get(0)[0]);
			ss.setUniqueID(orig.get(0)[1]);
			ss.setSubmissionTime(orig.get(0)[2]);
			// Originals are matched by position, so listDocs must keep its size and order between
			// prepareDocsForStorno and this call.
			for (int i = 0; i < listDocs.size(); i++)
			{
				String[] o = orig.get(i + 1);
				DocumentItem d = listDocs.get(i);
				d.setUUID(o[0]);
				d.setUniqueID(o[1]);
				d.setParentDocumentID(o[2]);
				d.setParentDocumentRelationship(o[3]);
			}
			if (log != null)
				log.addInfo("SubmissionSetHolder.reverseStornoDocsToOrig(" + tag + "): " + this);
		}

		/** @return the main values of a document, one line */
		public String docToString(DocumentItem d)
		{
			return " doc uuid=" + d.getUUID() + ", uniqueID=" + d.getUniqueID() + ", status=" + d.getDocumentStatus() + ", name=" + d.getName() + ", creationTime="
					+ d.getCreationTime() + ", parent=" + d.getParentDocumentRelationship() + " " + d.getParentDocumentID() + "\n";
		}

		@Override
		public String toString()
		{
			return "Submission[ss " + ss.getUUID() + " (" + ss.getUniqueID() + ", " + ss.getSubmissionTime() + "), docs " + listDocs.size() + ", folders "
					+ listFolders.size() + ", assocs " + listAssocs.size() + "]";
		}
	}
}
