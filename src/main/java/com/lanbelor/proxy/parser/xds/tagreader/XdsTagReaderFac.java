/*
 * Hands out one shared reader per tag kind, each created when the class is initialized and
 * returned by its getter. Sharing works because none of the reader classes holds fields. Each
 * reader keeps its per-object results in the tag map of the object passed to readTag, so the same
 * instance serves every object and caller. Callers pick a reader by kind, call readTag for a
 * value, then call addToAttributesList to add that value to an attribute list.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

public class XdsTagReaderFac
{
	/**
	 * Ten readers in all, with one static field and one getter each.
	 */
	private static TagReaderSlot 						tagReaderSlot = new TagReaderSlot();
	private static TagReaderSlotDate 					tagReaderSlotDate = new TagReaderSlotDate();
	
	private static TagReaderExternalIdentifier			tagReaderExtIndentifier = new TagReaderExternalIdentifier();
	private static TagReaderID						tagReaderID = new TagReaderID();
	private static TagReaderAttribute 					tagReaderAttribute = new TagReaderAttribute();
	private static TagReaderLocalizedString				tagReaderLocalizedString = new TagReaderLocalizedString();
	private static TagReaderSlotList					tagReaderSlotMulti = new TagReaderSlotList();
	private static TagReaderClassification 				tagReaderClassification = new TagReaderClassification();
	private static TagReaderClassificationList 			tagReaderClassificationList = new TagReaderClassificationList();
	private static TagReaderSlotClassificationList 			tagReaderSlotClassificationList = new TagReaderSlotClassificationList();
	
	public static TagReaderSlot getTagReaderSlot()
	{
		return tagReaderSlot;
	}
	public static TagReaderExternalIdentifier getTagReaderExtIndentifier()
	{
		return tagReaderExtIndentifier;
	}
	public static TagReaderID getTagReaderID()
	{
		return tagReaderID;
	}
	public static TagReaderAttribute getTagReaderAttribute()
	{
		return tagReaderAttribute;
	}
	public static TagReaderLocalizedString getTagReaderLocalizedString()
	{
		return tagReaderLocalizedString;
	}
	public static TagReaderSlotDate getTagReaderSlotDate()
	{
		return tagReaderSlotDate;
	}
	
	public static TagReaderSlotList getTagReaderSlotMulti()
	{
		return tagReaderSlotMulti;
	}
	public static TagReaderClassification getTagReaderClassification()
	{
		return tagReaderClassification;
	}
	public static TagReaderClassificationList getTagReaderClassificationList()
	{
		return tagReaderClassificationList;
	}
	public static TagReaderSlotClassificationList getTagReaderSlotClassificationList()
	{
		return tagReaderSlotClassificationList;
	}
	
	
}
