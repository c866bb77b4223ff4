package com.lanbelor.proxy.parser.xds.objs;

/**
 * Reference holder for parent objects
 */
public class XdsParent<A extends XdsObjBase> extends XdsObjRef<A> {

  /**
   * Adds no behaviour. The type only marks the reference as the parent side.
   */
  public XdsParent(XdsAssoc assoc, A obj) {
    super(assoc, obj);
  }
  
}
