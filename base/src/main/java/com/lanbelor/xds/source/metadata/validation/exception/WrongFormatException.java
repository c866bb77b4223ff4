/*
 * Thrown when a metadata value is present but has the wrong form.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

/**
 * A metadata attribute has a value of the wrong form.
 */
public class WrongFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param object the metadata object ("Document", "SubmissionSet", "Folder")
	 * @param field the attribute
	 * @param value the value
	 */
	public WrongFormatException(String object, String field, String value)
	{
		// The value is appended right after the colon, so "Document", "mimeType", "x" gives
		// "Document.mimeType has the wrong format :x".
		super(object + "." + field + " has the wrong format :" + value);
	}
}
