/*
 * Supplies the dispatch adapters from GeneralCfgLoader as a multi-value list, plain or labeled,
 * logging to the system log each time the list is read.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class DispatchAdapterValuesLoader extends MultiValueClass{

  public String[] getMultiValues()
  {
          DcmSrvCfgCreator.getSysLog().info("DispatchAdapterValuesLoader.getMultiValues()");
      try
      {
        // On any exception the trace is printed and a one-element array with an error text is
        // returned instead.
        return  GeneralCfgLoader.getDispatchAdapters();
      }
      catch(Exception e)
      {
              e.printStackTrace();
      }
      return new String[]{"error loading DispatchAdapterValuesLoader !!"};
    }

  public String[] getMultiValues(String s)
  {
          // The argument is only logged; the full adapter list is returned, and that call logs
          // once more.
          DcmSrvCfgCreator.getSysLog().info("DispatchAdapterValuesLoader.getMultiValues(s) return empty String[] >"+s);
          return getMultiValues();
  }

  public String[][] getLabeledMultiValues()
  {
         return toLabeledMultiValues(getMultiValues());
  }

  /**
   * The argument is ignored; each labeled call also logs through getMultiValues().
   */
  public String[][] getLabeledMultiValues(String s)
  {
          return toLabeledMultiValues(getMultiValues());
  }



}
