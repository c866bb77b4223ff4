/*
 * Holds one static shared Hashtable, returned without copying. Nothing in this class itself adds
 * to it or reads it.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import java.util.Hashtable;

public class FlusherInstances
{

  private static final Hashtable actUsedFlusherInstances = new Hashtable();

  public FlusherInstances()
  {
    super();
  }

  /**
   * @return Returns the actUsedFlusherInstances.
   */
  public static Hashtable getActUsedFlusherInstances()
  {
    return actUsedFlusherInstances;
  }
}
