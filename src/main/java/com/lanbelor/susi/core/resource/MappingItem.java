/*
 * Translates strings, or each string in a list, through a code table attached to a configuration
 * object. The constructor finds the table once, either a single item or a list named
 * mappingResource; each lookup then uses the matched entry's value or a chosen attribute. When a
 * key has no mapping, the errorIfUnableToMap flag decides between failing and returning the input
 * unchanged. With no table, every input is returned as is.
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

public class MappingItem {

  private CodeObject mappingResource = null;

  private boolean errorIfUnableToMap = true;

  private CodeObject codeObject;
  
  private String mappingAttribute = null;
  
  public MappingItem(CodeObject cObject) throws CodeSystemException {
    codeObject = cObject;

    // A code item named mappingResource is preferred; the code list lookup runs only when no such
    // item exists.
    mappingResource = cObject.getCI("mappingResource");
    if (mappingResource == null) {
      mappingResource = cObject.getCL("mappingResource");
    }
    if (mappingResource != null) {
      // The flag is read from the table itself and the attribute name from the owning object, and
      // both are read only when a table exists, so otherwise the field defaults apply.
      errorIfUnableToMap = mappingResource.getAttrValBool("errorIfUnableToMap", true);
      mappingAttribute = cObject.getAttrVal("mappingAttribute", null);
    }

  }

  public boolean isNull() {
    return mappingResource == null;
  }
  
  @SuppressWarnings("unchecked")
  public Object mapValue(Object val, STL stl) throws SException {
    // Null input and an absent table both pass through without type checks.
    if (mappingResource == null || val == null) {
      return val;
    }
    else if (val instanceof String) {
      return mapValue((String) val, stl);
    }
    else if (val instanceof List<?>) {
      // Entries are replaced in the caller's list, so the same list object is returned with mapped
      // strings, and the first entry that is not a String stops the loop with an error.
      List<Object> list = (List<Object>) val;
      for (int i = 0; i < list.size(); i++) {
        Object obj = list.get(i);
        if (obj instanceof String) {
          list.set(i, mapValue((String) obj, stl));

        }
        else {
          throw new SException(SExceptionInfo.ListItemToMapIsNotInstanceOfString, obj.getClass().getName(), codeObject.buildCfgHierarchyInfo());
        }
      } 
      return list;
    }
    else {
      throw new SException(SExceptionInfo.ObjectToMapIsNotInstanceOfStringOrList, val.getClass().getName(), codeObject.buildCfgHierarchyInfo());
    }
  }
  
  private String mapValue(String val, STL stl) throws SException {
    if (mappingResource == null || val == null) {
      return val;
    }
    else {
      String mappedValue = null;
      CodeItem ci = null;
      try {
        // The input string itself is the key of the entry looked up in the table.
        ci = mappingResource.getCI(val);
      }
      catch (CodeSystemException e) {
        throw new SException(SExceptionInfoSTS.UnableToAccessCodeItemOfMappingResource, codeObject.buildCfgHierarchyInfo(), e);
      }
      if (ci != null) {
        // Example: for input "A" whose entry has value "X" and attribute code="Y", the result is
        // "X", or "Y" when mappingAttribute is "code".
        if (mappingAttribute == null) {
          mappedValue = ci.getValue();                  
        }
        else {
          mappedValue = ci.getAttrVal(mappingAttribute);          
        }
      }
      // A missing entry and an entry lacking the chosen attribute are treated alike as unmapped.
      if (mappedValue == null) {
        if (errorIfUnableToMap) {
          // The error location names the attribute used, or "value" when the entry's value was
          // read.
          throw new SException(SExceptionInfoSTS.ValueUnknownToMappingResource, "Value:" + val + ", mappingResource :" + mappingResource.getKey(), codeObject.buildCfgHierarchyInfo() + "@" + (mappingAttribute == null ? "value" : mappingAttribute)); 
        }
        else {
          if (stl.shouldLog().trace()) {
            stl.trace("value :" + val + ", not found in mappingResource :" + mappingResource.getKey() + " location :" + codeObject.buildCfgHierarchyInfo()  + "@" + (mappingAttribute == null ? "value" : mappingAttribute)+ " - but errorIfUnableToMap is false - return received value");            
          }
          return val;          
        }
        
      }
      else {
        if (stl.shouldLog().debug()) {
          stl.debug("value :" + val + ", found in mappingResource :" + mappingResource.getKey() + " - mappedValue :" + mappedValue);            
          
        }
        return mappedValue;
      }
    }
  }

  public CodeObject mappingResource() {
    return mappingResource;
  }

}
