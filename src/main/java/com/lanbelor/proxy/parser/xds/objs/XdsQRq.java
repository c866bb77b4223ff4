/*
 * Wraps one parsed query object together with the request's id, its name, and the
 * returnComposedObjects and returnType values as plain strings; all fields are set once in the
 * constructor and only read afterwards.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;

/**
 * Container for query xds object, holds information about multiple
 * objects possible
 */
public class XdsQRq<A extends XdsObjBase> {

  private A qRq = null;
  private String qRqID;
  private String qRqName;
  private String returnComposedObjects;
  private String returnType;
  

  public XdsQRq(A qRq, String qRqID, String qRqName,
      String returnComposedObjects, String returnType) {
    super();
    this.qRq = qRq;
    this.qRqID = qRqID;
    this.qRqName = qRqName;
    this.returnComposedObjects = returnComposedObjects;
    this.returnType = returnType;
  }

  public A getqRq() {
    return qRq;
  }

  public String getqRqID() {
    return qRqID;
  }

  public String getqRqName() {
    return qRqName;
  }

  public String getReturnComposedObjects() {
    return returnComposedObjects;
  }

  public String getReturnType() {
    return returnType;
  }

  /**
   * The query's own text is appended straight after returnType with no separator; a null qRq gives
   * only the header.
   */
  public String toString(XdsObjToStringCfg cfg) {
    String s = "< XdsQRq > " + qRqName + ", returnComposedObjects :" + returnComposedObjects
        + ", returnType :" + returnType;

    if (qRq != null) {
      s += qRq.toString(cfg, 0);
    }
    return s;
  }

  @Override
  public String toString() {
    return toString(null);
  }

}
