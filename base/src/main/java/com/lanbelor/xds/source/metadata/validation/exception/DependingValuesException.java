/*
 * Thrown when a metadata value is set but a value it needs is missing.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

/**
 * A metadata attribute is given without another attribute it depends on.
 */
public class DependingValuesException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param object the metadata object ("Document", "SubmissionSet", "Folder")
	 * @param field the attribute that is given
	 * @param dependsOn the attribute it needs
	 */
	public DependingValuesException(String object, String field, String dependsOn)
	{
		// Example: ("Document", "parentDocumentID", "parentDocumentRelationship") gives
		// "Document.parentDocumentID is given without Document.parentDocumentRelationship".
		super(object + "." + field + " is given without " + object + "." + dependsOn);
	}
}
