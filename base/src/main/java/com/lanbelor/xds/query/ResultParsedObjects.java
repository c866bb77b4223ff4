/*
 * Holds the top-level registry elements of one RegistryObjectList, sorted into four lists by
 * element kind, together with the response status. The add methods append in the order they are
 * called, and the getters return the live lists, so a caller that changes a returned list also
 * changes this holder.
 */
package com.lanbelor.xds.query;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The registry objects of a query response or submission, sorted by kind but not yet read:
 * document entries (ExtrinsicObject), submission sets and folders (RegistryPackage),
 * associations, and the classifications that stand beside the objects they classify.
 */
public class ResultParsedObjects
{
	private final List<Node> documentsList = new ArrayList<Node>();
	private final List<Node> submissionsAndFoldersList = new ArrayList<Node>();
	private final List<Node> associationList = new ArrayList<Node>();
	/**
	 * Classifications that are direct children of the list itself, standing beside the object they
	 * classify rather than nested inside it.
	 */
	private final List<Node> classificationList = new ArrayList<Node>();
	/**
	 * Stays null until setStatus is called.
	 */
	private String status;

	public void addDocument(Element extrinsicObject)
	{
		documentsList.add(extrinsicObject);
	}

	public void addSubmissionOrFolder(Element registryPackage)
	{
		submissionsAndFoldersList.add(registryPackage);
	}

	public void addAssociation(Element association)
	{
		associationList.add(association);
	}

	public void addClassification(Element classification)
	{
		classificationList.add(classification);
	}

	public List<Node> getDocumentsList()
	{
		return documentsList;
	}

	public List<Node> getSubmissionsAndFoldersList()
	{
		return submissionsAndFoldersList;
	}

	public List<Node> getAssociationList()
	{
		return associationList;
	}

	public List<Node> getClassificationList()
	{
		return classificationList;
	}

	/** the response status, null for a submission */
	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}
}
