/*
 * Contract for resolvers that turn an input of type A into one string or a list of strings for a
 * transaction, each reporting its resolver kind.
 */
package com.lanbelor.susi.core.resolver;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

public interface  SusiValuesResolver<A> {
  /**
   * The kinds that type() may report.
   */
  public enum ValuesResolverType {HL7V2, CORE, COB, SAML, XDS, AUDIT, HTTP_HEADER};

  public String resolveValue(SusiTransactionData susiTransactionData, A valueToMap, STL stl) throws SException;
  
  public List<String> resolveValueList(SusiTransactionData susiTrData, A valueToMap, STL stl) throws SException;
  
  public ValuesResolverType type();
}
