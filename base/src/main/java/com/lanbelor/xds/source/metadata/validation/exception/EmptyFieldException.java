/*
 * Thrown when a required metadata value is null or blank.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

/**
 * A metadata attribute the XDS metadata requires is empty.
 */
public class EmptyFieldException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param object the metadata object ("Document", "SubmissionSet", "Folder")
	 * @param field the attribute
	 */
	public EmptyFieldException(String object, String field)
	{
		// Example: ("SubmissionSet", "uniqueID") gives "SubmissionSet.uniqueID is empty".
		super(object + "." + field + " is empty");
	}
}
