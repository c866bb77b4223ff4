/*
 * Holds one attribute definition: an id with an optional namespace, several string settings,
 * visibility and enabled flags, and four lists of plain values, coded values, instance identifiers
 * and resource strings. The getters for values, coded values and instance identifiers replace a
 * null list with an empty one, and the matching add methods skip duplicates only for entries that
 * carry a value; getResourceList has no such guard. toString and clone read all four lists
 * directly, so each must be non-null when they run.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import java.io.Serializable;
import java.util.ArrayList;

public class Attribute implements Serializable
{
	private static final long serialVersionUID = 8095606031117198930L;
	private String strId;
	private String strNamespace;
	private String strDescription;
	private String strDataType;
	private String strFunction;
	private boolean bolVisibility;
	private String strComponent;
	private boolean bolEnabled;
	private ArrayList<String> objResourceList;
	private String strWildcard;
	private String strCodeMapperKey;
	private ArrayList<String> objValueList;
	private ArrayList<ConceptDescriptor> objCodedValueList;
	private ArrayList<Identifier> objInstanceIdentifierList;
	
	/**
	 * The defaults make the attribute visible and enabled, set every string to empty and give
	 * every list a new empty instance, so toString and clone work on a fresh object.
	 */
	public Attribute()
	{
		this.strId = "";
		this.strNamespace = "";
		this.strDescription = "";
		this.strDataType = "";
		this.strFunction = "";
		this.bolVisibility = true;
		this.strComponent = "";
		this.bolEnabled = true;
		this.objResourceList = new ArrayList<String>();
		this.strWildcard = "";
		this.strCodeMapperKey = "";
		this.objValueList =  new ArrayList<String>();
		this.objCodedValueList =  new ArrayList<ConceptDescriptor>();
		this.objInstanceIdentifierList =  new ArrayList<Identifier>();
	}

	/**
	 * All four lists are kept by reference rather than copied, so the caller and this attribute
	 * share them; the strCompontent parameter fills strComponent.
	 */
	public Attribute(
		String strId,
		String strNamespace,
		String strDescription,
		String strDataType,
		String strFunction,
		boolean bolVisibility,
		String strCompontent,
		boolean bolEnabled,
		ArrayList<String> objResourceList,
		String strWildcard,
		String strCodeMapperKey,
		ArrayList<String> objValueList,
		ArrayList<ConceptDescriptor> objCodedValueList,
		ArrayList<Identifier> objInstanceIdentifierList)
	{
		super();
		this.strId = strId;
		this.strNamespace = strNamespace;
		this.strDescription = strDescription;
		this.strDataType = strDataType;
		this.strFunction = strFunction;
		this.bolVisibility = bolVisibility;
		this.strComponent = strCompontent;
		this.bolEnabled = bolEnabled;
		this.objResourceList = objResourceList;
		this.strWildcard = strWildcard;
		this.strCodeMapperKey = strCodeMapperKey;
		this.objValueList = objValueList;
		this.objCodedValueList = objCodedValueList;
		this.objInstanceIdentifierList = objInstanceIdentifierList;
	}
	
	/**
	 * Joins namespace and id with a colon when the namespace is non-empty: namespace "ns" with id
	 * "age" gives "ns:age", while a null or empty namespace returns the id alone.
	 */
	public String getAttributeId()
	{
		if (strNamespace != null && !strNamespace.equals(""))
			return strNamespace + ":" + strId;
		else
			return strId;
	}

	
	public String getId()
	{
		return strId;
	}

	
	public void setId(String strId)
	{
		this.strId = strId;
	}

	
	public String getNamespace()
	{
		return strNamespace;
	}

	
	public void setNamespace(String strNamespace)
	{
		this.strNamespace = strNamespace;
	}

	
	public String getDescription()
	{
		return strDescription;
	}

	
	public void setDescription(String strDescription)
	{
		this.strDescription = strDescription;
	}

	
	public String getDataType()
	{
		return strDataType;
	}

	
	public void setDataType(String strDataType)
	{
		this.strDataType = strDataType;
	}

	
	public String getFunction()
	{
		return strFunction;
	}

	
	public void setFunction(String strFunction)
	{
		this.strFunction = strFunction;
	}

	
	public boolean isVisible()
	{
		return bolVisibility;
	}

	
	public void setVisible(boolean bolVisibility)
	{
		this.bolVisibility = bolVisibility;
	}

	
	public String getComponent()
	{
		return strComponent;
	}

	
	public void setComponent(String strComponent)
	{
		this.strComponent = strComponent;
	}

	
	public boolean isEnabled()
	{
		return bolEnabled;
	}

	
	public void setEnabled(boolean bolEnabled)
	{
		this.bolEnabled = bolEnabled;
	}
	
	/**
	 * Replaces a null list with an empty one before returning it, so callers can add to the result
	 * directly and the change lands in this attribute.
	 */
	public ArrayList<String> getValueList()
	{
		if (this.objValueList == null)
			this.objValueList = new ArrayList<String>();
			
		return objValueList;
	}
	
	/**
	 * Returns null instead of throwing when the list is null or empty.
	 */
	public String getFirstValue()
	{
		if (this.objValueList != null && this.objValueList.size() > 0)
			return this.objValueList.get(0);
			
		return null;
	}
	
	public void setValueList(ArrayList<String> objValueList)
	{
		this.objValueList = objValueList;
	}

	/**
	 * Null or empty input is ignored and the current values stay; any other value replaces the
	 * list's contents in place, so a list fetched earlier through getValueList ends up holding
	 * only this value.
	 */
	public void setValueList(String strValue)
	{
		if (strValue == null || strValue.equals(""))
			return;
		
		if (this.objValueList != null)
			this.objValueList.clear();
		else
			this.objValueList = new ArrayList<String>();
		this.objValueList.add(strValue);
	}

	public void addValue(String strValue)
	{
		if (this.objValueList == null)
			this.objValueList = new ArrayList<String>();
		
		// The duplicate scan runs only for non-empty values: with list ["a"], adding "a" changes
		// nothing and adding "b" gives ["a", "b"], but null or an empty string is appended every
		// time.
		if (strValue != null && !strValue.equals(""))
		{
			for (int i = 0; i < this.objValueList.size(); i++)
			{
				if (strValue.equals(this.objValueList.get(i)))
				{
					return;
				}
			}
		}
		
		this.objValueList.add(strValue);
	}
	
	/**
	 * Checks the list without creating it, unlike getValueList.
	 */
	public boolean hasValues()
	{
		if (this.objValueList != null && this.objValueList.size() > 0)
			return true;
		else
			return false;
	}
	
	public ArrayList<ConceptDescriptor> getCodedValueList()
	{
		if (this.objCodedValueList == null)
			this.objCodedValueList = new ArrayList<ConceptDescriptor>();
		
		return objCodedValueList;
	}
	
	public void setCodedValueList(ArrayList<ConceptDescriptor> objCodedValueList)
	{
		this.objCodedValueList = objCodedValueList;
	}
	
	public void addCodedValue(ConceptDescriptor objValue)
	{
		if (this.objCodedValueList == null)
			this.objCodedValueList = new ArrayList<ConceptDescriptor>();
		
		// A duplicate is an existing non-null entry whose compareTo returns 0; a null argument, or
		// one whose hasValue is false, skips the scan and is appended.
		if (objValue != null && objValue.hasValue())
		{
			for (int i = 0; i < this.objCodedValueList.size(); i++)
			{
				if (this.objCodedValueList.get(i) != null && this.objCodedValueList.get(i).compareTo(objValue) == 0)
				{
					return;
				}
			}
		}
		
		this.objCodedValueList.add(objValue);
	}
	
	public boolean hasCodedValues()
	{
		if (this.objCodedValueList != null && this.objCodedValueList.size() > 0)
			return true;
		else
			return false;
	}
	
	public ArrayList<Identifier> getInstanceIdentifierList()
	{
		if (this.objInstanceIdentifierList == null)
			this.objInstanceIdentifierList = new ArrayList<Identifier>();
		
		return objInstanceIdentifierList;
	}
	
	public void setInstanceIdentifierList(ArrayList<Identifier> objInstanceIdentifierList)
	{
		this.objInstanceIdentifierList = objInstanceIdentifierList;
	}
	
	public void addInstanceIdentifier(Identifier objValue)
	{
		if (this.objInstanceIdentifierList == null)
			this.objInstanceIdentifierList = new ArrayList<Identifier>();
		
		// Uses the same rule as addCodedValue: only non-null identifiers that have a value are
		// compared against existing non-null entries through compareTo.
		if (objValue != null && objValue.hasValue())
		{
			for (int i = 0; i < this.objInstanceIdentifierList.size(); i++)
			{
				if (this.objInstanceIdentifierList.get(i) != null && this.objInstanceIdentifierList.get(i).compareTo(objValue) == 0)
				{
					return;
				}
			}
		}
		
		this.objInstanceIdentifierList.add(objValue);
	}

	/**
	 * Leaves exactly one entry, whatever was there before; unlike addInstanceIdentifier it makes
	 * no null or value check, so null can be stored.
	 */
	public void setInstanceIdentifier(Identifier objValue)
	{
		if (this.objInstanceIdentifierList == null)
			this.objInstanceIdentifierList = new ArrayList<Identifier>();
		else
			this.objInstanceIdentifierList.clear();
		this.objInstanceIdentifierList.add(objValue);
	}

	public boolean hasInstanceIdentifiers()
	{
		if (this.objInstanceIdentifierList != null && this.objInstanceIdentifierList.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Unlike the other list getters, this returns the field as it is, which is null after
	 * setResourceList(null).
	 */
	public ArrayList<String> getResourceList()
	{
		return objResourceList;
	}

	public void setResourceList(ArrayList<String> objResourceList)
	{
		this.objResourceList = objResourceList;
	}

	
	public String getWildcard()
	{
		return strWildcard;
	}

	
	public void setWildcard(String strWildcard)
	{
		this.strWildcard = strWildcard;
	}
	
	public String getCodeMapperKey()
	{
		return strCodeMapperKey;
	}

	
	public void setCodeMapperKey(String strCodeMapperKey)
	{
		this.strCodeMapperKey = strCodeMapperKey;
	}
	
	@Override
	public String toString()
	{
		String strValueList = "";
		for (int i = 0; i < this.objValueList.size(); i++)
		{
			strValueList += this.objValueList.get(i) + ", ";
		}
		
		String strCodedValueList = "";
		for (int i = 0; i < this.objCodedValueList.size(); i++)
		{
			strCodedValueList += this.objCodedValueList.get(i) + ", ";
		}
		
		String strInstanceIdentifierList = "";
		for (int i = 0; i < this.objInstanceIdentifierList.size(); i++)
		{
			strInstanceIdentifierList += this.objInstanceIdentifierList.get(i) + ", ";
		}
		
		String strResourceList = "";
		for (int i = 0; i < this.objResourceList.size(); i++)
		{
			strResourceList += this.objResourceList.get(i).toString() + ", ";
		}
		
		// snip off the last ", "
		int intEndIndex = strValueList.lastIndexOf(", ");
		// Only the value list loses its trailing separator: values ["a", "b"] build "a, b, ",
		// whose last ", " is at index 4, giving "a, b"; a single empty value gives ", " at index
		// 0, which stays as it is. The other three lists keep their trailing ", ".
		if (intEndIndex > 0)
			strValueList = strValueList.substring(0, intEndIndex);
		
		return "Attribute [Id=" + strId + ", Namespace=" + strNamespace + ", Description=" + strDescription +
				", Visibility=" + bolVisibility +  ", Compontent=" + strComponent +  ", Enabled=" + bolEnabled + 
				", DataType=" + strDataType + ", Function=" + strFunction + ", ResourceList={" + strResourceList + 
				"}, Wildcard=" + strWildcard + ", CodeMapperKey=" + strCodeMapperKey + ", ValueList={" + strValueList +
				"}, CodedValueList={" + strCodedValueList + "}, InstanceIdentifierList={" + strInstanceIdentifierList + "}]";
	}
	
	@Override
	public Attribute clone()
	{
		// Strings are immutable, so copying references gives independent lists; coded values and
		// identifiers are cloned one at a time, and null entries stay null.
		ArrayList<String> objResourceListClone = new ArrayList<String>();
		for (String strResource : this.objResourceList)
		{
			objResourceListClone.add(strResource);
		}
		
		ArrayList<String> objValueListClone = new ArrayList<String>();
		for (String strValue : this.objValueList)
		{
			objValueListClone.add(strValue);
		}
		
		ArrayList<ConceptDescriptor> objCodedValueListClone = new ArrayList<ConceptDescriptor>();
		for (ConceptDescriptor objValue : this.objCodedValueList)
		{
			objCodedValueListClone.add(objValue == null ? null : objValue.clone());
		}
		
		ArrayList<Identifier> objInstanceIdentifierListClone = new ArrayList<Identifier>();
		for (Identifier objValue : this.objInstanceIdentifierList)
		{
			objInstanceIdentifierListClone.add(objValue == null ? null : objValue.clone());
		}
		
		return new Attribute(this.strId, this.strNamespace, this.strDescription, this.strDataType,
				this.strFunction, this.bolVisibility, this.strComponent, this.bolEnabled, objResourceListClone,
				this.strWildcard, this.strCodeMapperKey, objValueListClone, objCodedValueListClone, objInstanceIdentifierListClone);
	}
}
