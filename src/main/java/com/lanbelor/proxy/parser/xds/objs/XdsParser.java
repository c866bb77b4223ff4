package com.lanbelor.proxy.parser.xds.objs;

/**
 * Marker for parser classes. Parser must provide to index for
 * relations.
 */
public interface XdsParser {

  /**
   * Keeps the relation index up to date as objects are added or removed.
   */
  public XdsObjBase removeFromIndex(XdsObjBase xObj);

  public XdsObjBase addToIndex(XdsObjBase xObj);

}
