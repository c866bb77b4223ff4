/*
 * A mutable holder for one author's HL7-encoded values: a single person string and four string
 * lists. Each list getter creates and stores an empty ArrayList when the field is null, so callers
 * can add to the returned list and the additions stay in the object. The setters store the given
 * list itself, and passing null returns a list to its lazy-empty state. The constructor fills only
 * institution, person and telecom, leaving role and speciality unset.
 */
package com.lanbelor.xds.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One author of a document entry or submission set (the author classification with its slots
 * authorPerson, authorInstitution, authorRole, authorSpecialty and authorTelecommunication). The
 * values are HL7 v2 encoded (XCN, XON, XTN). The lists are created empty when read unset.
 */
public class AuthorMetadata
{
	private List<String> authorInstitution;
	private String authorPerson;
	private List<String> authorRole;
	private List<String> authorSpeciality;
	private List<String> authorTelecommunication;

	/**
	 * @param authorInstitution institutions (XON), may be null
	 * @param authorPerson the person (XCN), may be null
	 * @param authorTelecommunication telecom addresses (XTN), may be null
	 */
	public AuthorMetadata(List<String> authorInstitution, String authorPerson, List<String> authorTelecommunication)
	{
		this.authorInstitution = authorInstitution;
		this.authorPerson = authorPerson;
		this.authorTelecommunication = authorTelecommunication;
	}

	public List<String> getAuthorInstitution()
	{
		// The list is created only when read, so a list that has never been read is still null in
		// the field.
		if (authorInstitution == null)
			authorInstitution = new ArrayList<String>();
		return authorInstitution;
	}

	public void setAuthorInstitution(List<String> authorInstitution)
	{
		this.authorInstitution = authorInstitution;
	}

	public String getAuthorPerson()
	{
		return authorPerson;
	}

	public void setAuthorPerson(String authorPerson)
	{
		this.authorPerson = authorPerson;
	}

	public List<String> getAuthorRole()
	{
		if (authorRole == null)
			authorRole = new ArrayList<String>();
		return authorRole;
	}

	public void setAuthorRole(List<String> authorRole)
	{
		this.authorRole = authorRole;
	}

	public List<String> getAuthorSpeciality()
	{
		if (authorSpeciality == null)
			authorSpeciality = new ArrayList<String>();
		return authorSpeciality;
	}

	public void setAuthorSpeciality(List<String> authorSpeciality)
	{
		this.authorSpeciality = authorSpeciality;
	}

	public List<String> getAuthorTelecommunication()
	{
		if (authorTelecommunication == null)
			authorTelecommunication = new ArrayList<String>();
		return authorTelecommunication;
	}

	public void setAuthorTelecommunication(List<String> authorTelecommunication)
	{
		this.authorTelecommunication = authorTelecommunication;
	}

	@Override
	public String toString()
	{
		// Reads the fields rather than the getters, so unread lists print as null and printing
		// never creates them.
		return "Author[person " + authorPerson + ", institution " + authorInstitution + ", role " + authorRole + ", speciality " + authorSpeciality
				+ ", telecom " + authorTelecommunication + "]";
	}
}
