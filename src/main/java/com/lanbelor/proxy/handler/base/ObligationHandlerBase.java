package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Document;

/**
 * An obligation handler taking care of the obligation element returned as an element of the authorization decision
 * to the PEP. It is instantiated and run by {@link ObligationHandler}
 */
public abstract class ObligationHandlerBase {
  /**
   * Return the "modified" document
   * @return the "modified" document
   */
  public abstract Document getResult();

  /**
   * Set configuration from a {@link CodeMap} map
   * @param map
   */
  public abstract void setHandlerConfigMap(CodeMap map);
  /**
   * Set the log to write to
   * @param log
   */
  public abstract void setLog(ArchiveLogMessage log);

  /**
   * Set the current proxy transaction
   * @param trans
   */
  public abstract void setProxyTransaction(ProxyTransaction trans);
  
  /**
   * Actual invocation of the class
   * @throws Exception for any kind of problem
   */
  public abstract void run() throws Exception;
}
