/*
 * String keys for configuration data. They cover vocabulary entries (group, code, display, coding
 * scheme, unknown), policy template settings, template parameter ids and legal text. Two values
 * differ in form from the rest: LegalText is capitalised, and Unknown is a placeholder value
 * rather than a field name.
 */
package com.lanbelor.ehr.base.plugin.pap.constant;

public class ConstConfig
{
	//Vocabulary
	public static final String Group = "group";
	public static final String Code = "code";
	public static final String Display = "display";
	public static final String CodingScheme = "codingScheme";
	public static final String Unknown = "unknown";
	
	//Policy Template
	public static final String Policy = "policy";
	/**
	 * Policy template flags use an "is" prefix in the key, while the constant name drops it.
	 */
	public static final String IsActive = "isActive";
	public static final String FileRef = "fileRef";
	public static final String IsTemplate = "isTemplate";
	public static final String CodeSystem = "codeSystem";
	public static final String CodeSystemName = "codeSystemName";
	public static final String NotCombinableWith = "notCombinableWith";
	
	//Policy Template Parameter
	public static final String Id = "id";
	
	//Legal Text Configuration
	public static final String LegalText = "LegalText";
}
