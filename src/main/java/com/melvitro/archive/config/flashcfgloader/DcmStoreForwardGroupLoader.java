/*
 * Supplies the store-forward groups from ValuesLoaderFac as a multi-value list, plain or labeled.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DcmStoreForwardGroupLoader extends MultiValueClass {
    
  public String[] getMultiValues()
  {
     try{
          // Any exception is printed and turned into a one-element array holding an error text, so
          // a failure still yields one entry.
          return  ValuesLoaderFac.getStoreForwardGroups();
     }
     catch(Exception e)
     {
            e.printStackTrace();
     }
     return new String[]{"error loading DcmStoreForwardGroupLoader !!"};
  }
  
  /**
   * Returns an empty array whatever the argument; the groups are loaded only by the other forms.
   */
  public String[] getMultiValues(String s) 
  {
          return new String[]{};
  }
  
  public String[][] getLabeledMultiValues() 
  { 
        return toLabeledMultiValues(getMultiValues());
  }
  
  /**
   * The argument is ignored; the labeled form always covers the full group list.
   */
  public String[][] getLabeledMultiValues(String s) 
  {
        return toLabeledMultiValues(getMultiValues());
  }
  
}
