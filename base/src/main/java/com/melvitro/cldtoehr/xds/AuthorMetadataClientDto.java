/*
 * Describes one author of an XDS object: the person is a single string, and institutions, roles,
 * specialties and telecommunication addresses are lists of strings. Instances sit in the author
 * lists of DocumentClientDto and SubmissionSetClientDto.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;

/**
 * An author of an XDS object: institutions, person, roles, specialties and telecommunication addresses.
 */
public class AuthorMetadataClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 66727101257718958L;

	/**
	 * DtoInfoFacEHR registers this class under 6, so createDto(6) yields an empty author.
	 */
	public static final int DTO_DICT_INDEX = 6;

	/**
	 * The lists are null until set, and no adder exists. The setters store the caller's list and
	 * the getters return it, so caller and DTO share one list.
	 */
	private ArrayList<String> institution;
	/**
	 * A single string, unlike the other fields, so each author entry names at most one person.
	 */
	private String person;
	private ArrayList<String> role;
	private ArrayList<String> specialty;
	private ArrayList<String> telecommunication;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public ArrayList<String> getInstitution()
	{
		return this.institution;
	}

	public void setInstitution(ArrayList<String> institution)
	{
		this.institution = institution;
	}

	public String getPerson()
	{
		return this.person;
	}

	public void setPerson(String person)
	{
		this.person = person;
	}

	public ArrayList<String> getRole()
	{
		return this.role;
	}

	public void setRole(ArrayList<String> role)
	{
		this.role = role;
	}

	public ArrayList<String> getSpecialty()
	{
		return this.specialty;
	}

	public void setSpecialty(ArrayList<String> specialty)
	{
		this.specialty = specialty;
	}

	public ArrayList<String> getTelecommunication()
	{
		return this.telecommunication;
	}

	public void setTelecommunication(ArrayList<String> telecommunication)
	{
		this.telecommunication = telecommunication;
	}

}
