/*
 * Hands out factories that build XDS objects, and each factory gives its own XdsObjFacCfg to every
 * object it creates. Two shared defaults differ only in the cut-SQ-markers flag: one for queries,
 * one for other content. Further factories are kept by name in a static map that is guarded by its
 * own lock.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Factory for configuration and creating of xds objects.
 */
public class XdsObjFac {

  /**
   * Registry of named factories; every read and write of it happens inside synchronized (facs).
   */
  private static HashMap<String, XdsObjFac> facs = new HashMap<String, XdsObjFac>();
  
  public static XdsObjFac defaultXdsObjFac = new XdsObjFac();
  
  public static XdsObjFac defaultXdsObjFacQuery = new XdsObjFac();
  static {
    // Runs after both field initializers above, so both defaults already exist; only the query
    // default cuts SQ markers.
    defaultXdsObjFacQuery.getCfg().setCutSQMarkers(true);
    defaultXdsObjFac.getCfg().setCutSQMarkers(false);
  }
  
  private XdsObjFacCfg cfg = null;
  
  private XdsObjFac() {
    cfg = new XdsObjFacCfg();
  }
  
  public XdsObjFac(XdsObjFacCfg cfg) {
    this.cfg = cfg;
  }
  
  public static XdsObjFac defaultFac() {
    return defaultXdsObjFac;
  }
  
  public static XdsObjFac defaultFacQuery() {
    return defaultXdsObjFacQuery;
  }
  
  /**
   * Returns the factory registered under name, creating it from cfg on first use; later calls with
   * the same name return that first factory and ignore their cfg argument.
   */
  public static XdsObjFac getFac(String name, XdsObjFacCfg cfg)  {
    XdsObjFac fac;
    synchronized (facs) {
      fac = facs.get(name);
    }
    if (fac == null) {
      // A second lookup under the lock stops two threads that both missed from each registering a
      // factory.
      synchronized (facs) {
        fac = facs.get(name);
        if (fac == null) {
          fac = new XdsObjFac(cfg);
          facs.put(name, fac);
        }
      }
    }
    return fac;
  }

  /**
   * Returns null when nothing has been registered under name.
   */
  public static XdsObjFac getNullAbleFac(String name)  {
    synchronized (facs) {
      return facs.get(name);
    }
  }
  
  public XdsObjFacCfg getCfg() {
    return cfg;
  }
  
  public XdsAssoc createAssoc(Element elem, XdsContainerBase<XdsAssoc> container) throws Exception {
    return new XdsAssoc(cfg, container, elem);
  }

  public XdsDoc createDoc(Element elem, XdsContainerBase<XdsDoc> container) throws Exception {
    return new XdsDoc(cfg, container, elem);
  }

  public XdsSubSet createSubSet(Element elem, XdsContainerBase<XdsSubSet> container) throws Exception {
    return new XdsSubSet(cfg, container, elem);
  }

  public XdsFolder createFolder(Element elem, XdsContainerBase<XdsFolder> container) throws Exception {
    return new XdsFolder(cfg, container, elem);
  }

  public XdsMissingRef createEmptyRef(String id) throws Exception {
    return new XdsMissingRef(cfg, id);
  }

  public XdsQGetAll createQGetAll(Element elem) throws Exception {
    return new XdsQGetAll(cfg, elem);
  }

  public XdsQFindDocs createQFindDocs(Element elem) throws Exception {
    return new XdsQFindDocs(cfg, elem);
  }
  
  public XdsUnsupportedQ createUnsupportedQuery(Element elem) throws Exception {
    return new XdsUnsupportedQ(cfg, elem);
  }

}
