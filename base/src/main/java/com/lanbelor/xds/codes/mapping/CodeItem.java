/*
 * Serializable value object for one code-map entry: the code acts as key and the display as value,
 * with optional coding, classification and code-system fields alongside. Instances start active
 * with all strings null. The five-argument constructor fills the core fields, and the ten-argument
 * one chains to it before setting the rest. Only the strings have setters, so the active flag and
 * the comment are fixed at construction, and toString is the only place they are read.
 */
package com.lanbelor.xds.codes.mapping;

import java.io.Serializable;

/**
 * One entry of a code map. The key is the code; the value is the display. Code maps of
 * coded values also carry a coding scheme, a classification (for example the namespace of an
 * ID domain), a class code, a code system and its name; configuration maps use only key and
 * value. The code variable is free for the caller (content filters keep the filter key there).
 */
public class CodeItem implements Serializable
{
	/**
	 * Fixed version id, so serialized items stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String display;
	private String codingScheme;
	private String classification;
	private String classCode;
	private String codeVariable;
	private String codeSystem;
	private String codeSystemName;
	/**
	 * Defaults to true, which the no-arg and five-argument constructors leave in place; toString
	 * prints it only when it is false.
	 */
	private boolean active = true;
	private String comment;

	public CodeItem()
	{
	}

	/**
	 * @param code the key
	 * @param display the value
	 */
	public CodeItem(String code, String display, String codingScheme, String classification, String classCode)
	{
		this.code = code;
		this.display = display;
		this.codingScheme = codingScheme;
		this.classification = classification;
		this.classCode = classCode;
	}

	/**
	 * The full form; the last two arguments (a flag and a comment) are kept for toString only.
	 */
	public CodeItem(String code, String display, String codingScheme, String classification, String classCode,
			String codeVariable, String codeSystem, String codeSystemName, boolean active, String comment)
	{
		// Chaining first sets the five core fields; the assignments below add the rest and
		// override the default active flag.
		this(code, display, codingScheme, classification, classCode);
		this.codeVariable = codeVariable;
		this.codeSystem = codeSystem;
		this.codeSystemName = codeSystemName;
		this.active = active;
		this.comment = comment;
	}

	/** @return the key (the code) */
	public String getKey()
	{
		return code;
	}

	/** @return the value (the display) */
	public String getValue()
	{
		return display;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		// Changing the code does not rekey a CodeMap that already holds this item, because the map
		// keeps the key it was given at put time.
		this.code = code;
	}

	public String getDisplay()
	{
		return display;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	public String getCodingScheme()
	{
		return codingScheme;
	}

	public void setCodingScheme(String codingScheme)
	{
		this.codingScheme = codingScheme;
	}

	public String getClassification()
	{
		return classification;
	}

	public void setClassification(String classification)
	{
		this.classification = classification;
	}

	public String getClassCode()
	{
		return classCode;
	}

	public void setClassCode(String classCode)
	{
		this.classCode = classCode;
	}

	public String getCodeVariable()
	{
		return codeVariable;
	}

	public void setCodeVariable(String codeVariable)
	{
		this.codeVariable = codeVariable;
	}

	public String getCodeSystem()
	{
		return codeSystem;
	}

	public void setCodeSystem(String codeSystem)
	{
		this.codeSystem = codeSystem;
	}

	public String getCodeSystemName()
	{
		return codeSystemName;
	}

	public void setCodeSystemName(String codeSystemName)
	{
		this.codeSystemName = codeSystemName;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Output starts as code=display even when either is null (printed as "null"), then lists
		// only the non-null extras, e.g. "A1=Report, codeSystem=X, active=false".
		sb.append(code).append('=').append(display);
		append(sb, "codingScheme", codingScheme);
		append(sb, "classification", classification);
		append(sb, "classCode", classCode);
		append(sb, "codeVariable", codeVariable);
		append(sb, "codeSystem", codeSystem);
		append(sb, "codeSystemName", codeSystemName);
		if (!active)
			sb.append(", active=false");
		append(sb, "comment", comment);
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value)
	{
		// Null fields are skipped entirely, so an item with only key and value prints as just
		// key=value.
		if (value != null)
			sb.append(", ").append(name).append('=').append(value);
	}
}
