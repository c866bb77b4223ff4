/*
 * Serializable holder of one raw list, created empty; the getter returns the live list itself.
 */
package com.lanbelor.util.base;

import java.io.Serializable;
import java.util.ArrayList;

public class DeleteInfo
implements Serializable
{
  private ArrayList undeletableFiles = new ArrayList();

  public ArrayList getUndeletableFiles() {
    return this.undeletableFiles;
  }
}
