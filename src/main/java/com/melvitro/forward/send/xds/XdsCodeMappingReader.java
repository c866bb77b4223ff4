/*
 * Resolves XDS metadata codes for one called AE title from code maps held by the global code
 * mapper. The constructor picks one base map. Each public getter then looks up a "<attr>.define"
 * entry and translates it through the map named by that entry's coding scheme. If either lookup
 * finds nothing, it falls back to the "<attr>.default" entry of the base map.
 */
package com.melvitro.forward.send.xds;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

public class XdsCodeMappingReader
{
	private CodeMap code_map = null;

	/**
	 * For example, calledAET "ARCH1" first tries map KosToXdsCodes-ARCH1 and then the shared
	 * KosToXdsCodes. Construction fails only when neither map exists.
	 */
	public XdsCodeMappingReader(String calledAET)
		throws Exception
	{
		CodeMapper mapper = GlobalCodeMapper.getCodeMapper();		
	    code_map = mapper.getCodeMap("KosToXdsCodes-" + calledAET);
	    if (code_map == null)
	    {
	    	// use default, if set
	    	code_map = mapper.getCodeMap("KosToXdsCodes");
	    	if (code_map == null)
	    	{
	    		throw new Exception("CodeMap KosToXdsCodes not available");
	    	}
	    }	
	}
	
	public CodeItem
	getClassCode() throws Exception
	{
		return getCodeItem("dm.ClassCode.define", "dm.ClassCode.default");
	}

	public CodeItem
	getConfidentialityCode()
		throws Exception
	{
		return getCodeItem("dm.ConfidentialityCode.define", "dm.ConfidentialityCode.default");
	}
	
	public CodeItem
	getHealthcareFacilityCode()
		throws Exception
	{
		return getCodeItem("dm.HealthcareFacilityCode.define", "dm.HealthcareFacilityCode.default");
	}
	
	public CodeItem
	getPracticeSettingCode()
		throws Exception
	{
		return getCodeItem("dm.PracticeSettingCode.define", "dm.PracticeSettingCode.default");
	}
	
	public CodeItem
	getTypeCode()
		throws Exception
	{
		return getCodeItem("dm.TypeCode.define", "dm.TypeCode.default");
	}
	
	public CodeItem getContentTypeCode() throws Exception
	{
		return getCodeItem("ss.ContentTypeCode.define", "ss.ContentTypeCode.default");
	}
	
	
	private CodeItem
	getCodeItem(String define, String def)
		throws Exception
	{
		// A define entry acts as a pointer: its coding scheme names a second map, and its
		// classification is the key into that map. A missing second map throws instead of falling
		// back to the default.
		CodeItem item = code_map.getCodeItem(define);
		if (item == null)
		{
			item = getDefaultCodeItem(def);
		}
		else
		{
			// check if map to external code library is available
			CodeMapper mapper = GlobalCodeMapper.getCodeMapper();
			CodeMap map = mapper.getCodeMap(item.getCodingScheme());
			if (map == null)
			{
				throw new Exception("CodeMap " + item.getCodingScheme() + " not available");
			}
				
			// map items to ref csf
			item = map.getCodeItem(item.getClassification());
			if (item == null)
			{
				item = getDefaultCodeItem(def);
			}
		}
		return item;
	}
	
	private CodeItem
	getDefaultCodeItem(String def)
		throws Exception
	{
		// create default
		CodeItem item = code_map.getCodeItem(def);
		if (item == null)
			throw new Exception("default CodeItem for '" + def + "' not available");
		// The default comes back as a new CodeItem that copies classification, display and coding
		// scheme and sets the two remaining values to null. A default entry that is missing
		// throws.
		return new CodeItem(item.getClassification(), item.getDisplay(), item.getCodingScheme(), null, null);
	}
}
