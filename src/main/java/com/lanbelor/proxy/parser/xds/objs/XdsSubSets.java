/*
 * Holds XdsSubSet objects under the container name "XdsSubSets", tied to the given parser.
 */
package com.lanbelor.proxy.parser.xds.objs;

/**
 * Container
 */
public class XdsSubSets extends XdsContainerBase<XdsSubSet> {

  private static final long serialVersionUID = 1L;

  public XdsSubSets(XdsParser parser) {
    super("XdsSubSets", parser);
  }

}
