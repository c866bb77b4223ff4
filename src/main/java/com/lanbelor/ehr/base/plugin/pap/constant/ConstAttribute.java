/*
 * String keys for the parts of a template attribute: its id, data type, function, component,
 * resource, value forms, description, target and three flags. The flag constants carry an "is"
 * prefix in their values, as with Enabled mapping to "isEnabled".
 */
package com.lanbelor.ehr.base.plugin.pap.constant;

public class ConstAttribute {
	public static final String Attribute = "Attribute";
	public static final String TemplateName = "TemplateName";
	public static final String Id = "id";
	public static final String DataType = "dataType";
	public static final String Function = "function";
	public static final String Component = "component";
	public static final String Resource = "resource";
	public static final String Value = "value";
	public static final String CodedValue = "codedValue";
	public static final String InstanceIdentifier = "instanceId";
	public static final String Description = "description";
	public static final String Target = "target";
	public static final String Enabled = "isEnabled";
	public static final String Removeable = "isRemoveable";
	public static final String Repeatable = "isRepeatable";
}
