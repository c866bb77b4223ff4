/*
 * Base for configurable resolvers that can pass results through an optional mapping table and
 * enforce that a result is present. afterInitCS must run first, since it builds the mapping helper
 * and reads the mandatory flag that the other methods depend on.
 */
package com.lanbelor.susi.core.resolver;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.resource.MappingItem;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

public abstract class ValueResolverBase<A> extends CP implements SusiValuesResolver<A> {
  private static final long serialVersionUID = 1L;

  private transient MappingItem mappingResource = null;

  private boolean mandatory = true;

  public ValueResolverBase() {
    super();
  }

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();

    mappingResource = new MappingItem(this);
    // With no mandatory attribute configured, values are treated as mandatory.
    mandatory = getAttrValBool("mandatory",true);
  }

  public boolean isMandatory() {
    return mandatory ;
  }

  
  /**
   * Passes the value through unchanged unless it is null while mandatory, in which case it fails
   * with the configuration path in the message.
   */
  public String checkMandatory(String value) throws SException {
    if (mandatory && value == null) {
      throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, buildCfgHierarchyInfo() + " is NULL", buildCfgHierarchyInfo());
    }
    else {
      return value;
    }
  }
  
  public MappingItem mappingResource() {
    return mappingResource;
  }

  public String mapValue(String val, STL stl) throws SException {
    String value = (String) mappingResource.mapValue(val, stl);
    // The trace line is written only when a mapping table exists, so unmapped pass-through values
    // are not logged.
    if (stl.shouldLog().trace() && !mappingResource.isNull()) {
      stl.trace(buildCfgHierarchyInfo() + " - mappedValue from '" + val + "' to :" + value);
    }
    // A mapped result is still subject to the mandatory check, so a null input with no table fails
    // here when mandatory.
    return checkMandatory(value);
  }
  
  @SuppressWarnings("unchecked")
  public List<String> mapValue(List<String> val, STL stl) throws SException {
    return (List<String>) mappingResource.mapValue(val, stl);
  }
}
