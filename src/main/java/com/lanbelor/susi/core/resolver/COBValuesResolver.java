/*
 * Resolves a configured value string to a value by its prefix, picking a key-value resolver over
 * this item, the call's STL, or the service, transaction or current-handler object cached in the
 * transaction data. SERVICE_, TRANSACTION_ and HANDLER_ keys are rewritten to the COB_ form before
 * lookup, and any lookup failure or unknown prefix surfaces as an SException that carries the
 * configuration path.
 */
package com.lanbelor.susi.core.resolver;

import com.lanbelor.KeyValuesResolver;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.audit.AuditValuesResolverCOB;
import com.lanbelor.susi.core.audit.AuditValuesResolverSTL;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

public class COBValuesResolver extends CI implements SusiValuesResolver<Object> {
  private static final long serialVersionUID = 1L;
  
  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
  }
  
  @Override
  public String resolveValue(SusiTransactionData susiTransactionData, Object valueToMap, STL stl) throws SException {
    KeyValuesResolver kvr = null;
    String value = getValue();
    // The item's own value selects the source: COB_ reads from this item itself and STL_ from the
    // log object of the current call, both with the key passed unchanged.
    if (value.startsWith("COB_")) {
      kvr = new AuditValuesResolverCOB(this);
    }
    else  if (value.startsWith("STL_")) {
      kvr = new AuditValuesResolverSTL(stl);
    }
    else if (value.startsWith("SERVICE_")) {
      COB serviceCOB = (COB) susiTransactionData.getCachedObject("SusiService");
      kvr = new AuditValuesResolverCOB(serviceCOB);
      // The prefix is swapped for COB_ so the object resolver sees its usual form, e.g.
      // "SERVICE_name" (prefix of 8 characters) becomes "COB_name" and is read from the cached
      // SusiService object.
      value = "COB_" + value.substring(8);
    }
    else if (value.startsWith("TRANSACTION_")) {
      COB transactionCOB = (COB) susiTransactionData.getCachedObject("SusiTransaction");
      kvr = new AuditValuesResolverCOB(transactionCOB);
      value = "COB_" + value.substring(12);
    }
    else if (value.startsWith("HANDLER_")) {
      SusiTransactionInstance sti = (SusiTransactionInstance) susiTransactionData.getCachedObject("SusiTransactionInstance");
      // The handler taken is the one the cached transaction instance reports as executed, not this
      // item.
      COB handlerCOB = (COB) sti.actHandlerExecuted();
      kvr = new AuditValuesResolverCOB(handlerCOB);
      value = "COB_" + value.substring(8);
    }
    // A value with none of the five prefixes leaves kvr null and ends in the error branch below.
    if (kvr != null) {
      
      try {
        return kvr.resolveKey(value);
      }
      catch (Exception e) {
        // Any failure inside the resolver is rewrapped so callers see a single error kind with
        // this item's configuration path and the original cause.
        throw new SException(SExceptionInfoEnforce.UnableToResolveValue, e.getMessage(), buildCfgHierarchyInfo(), e);
      }
      
    }
    else {
      throw new SException(SExceptionInfoEnforce.UnableToResolveValue, "NO keyValuesResolver found for '" + value + "'", buildCfgHierarchyInfo());
    }
  }

  @Override
  public List<String> resolveValueList(SusiTransactionData susiTransactionData, Object valueToMap, STL stl) throws SException {
    return null;
  }

  @Override
  public ValuesResolverType type() {
    return ValuesResolverType.COB;
  }
}
