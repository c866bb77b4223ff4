/*
 * Pairs an XDS object with the XdsAssoc that links it, so one holder carries both the target and
 * the relation; either can be replaced later through the setters.
 */
package com.lanbelor.proxy.parser.xds.objs;

/**
 * reference holder.
 */
public class XdsObjRef<A extends XdsObjBase> {

  private XdsAssoc assoc = null;
  private A obj = null;
  
  public XdsObjRef(XdsAssoc assoc, A obj) {
    this.assoc = assoc;
    this.obj = obj;
  }
  
  public A getXObj() {
    return obj;
  }
  
  public void setObj(A obj) {
    this.obj = obj;
  }
  
  public XdsAssoc getAssoc() {
    return assoc;
  }
  
  public void setAssoc(XdsAssoc assoc) {
    this.assoc = assoc;
  }
  
}
