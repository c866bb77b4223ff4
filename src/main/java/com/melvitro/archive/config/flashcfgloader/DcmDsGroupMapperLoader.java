/*
 * Supplies the DS group mapper configuration entries from ValuesLoaderFac as a multi-value list,
 * either plain or labeled.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DcmDsGroupMapperLoader extends MultiValueClass{

  public String[] getMultiValues()
  {
     try{
          // Any exception is printed and replaced by a one-element array holding an error message,
          // so callers receive it as a single value.
          return  ValuesLoaderFac.getDcmDsGroupMapperConfigs();
     }
     catch(Exception e)
     {
            e.printStackTrace();
     }
     return new String[]{"error loading DcmDsGroupMapperLoader !!"};
  }

  /**
   * The argument is ignored and the full list is returned.
   */
  public String[] getMultiValues(String s)
  {
          return getMultiValues();
  }

  public String[][] getLabeledMultiValues()
  {
        return toLabeledMultiValues(getMultiValues());
  }

  /**
   * The argument is ignored; the labels come from the inherited toLabeledMultiValues applied to
   * the full list.
   */
  public String[][] getLabeledMultiValues(String s)
  {
        return toLabeledMultiValues(getMultiValues());
  }


}
