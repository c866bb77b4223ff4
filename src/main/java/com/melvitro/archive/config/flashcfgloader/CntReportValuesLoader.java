/*
 * Offers the values of ValuesLoaderFac.getCntSysReports as a selectable list and writes each call
 * to the system log. Any exception gives a single error string as the only value.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class CntReportValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      DcmSrvCfgCreator.getSysLog().info("CntReportValuesLoader.getMultiValues()");
      try {
         return ValuesLoaderFac.getCntSysReports();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading CntReportValuesLoader !!" };
      }
   }
   @Override
   public String[] getMultiValues( String parameter ) {
      DcmSrvCfgCreator.getSysLog().info("CntReportValuesLoader.getMultiValues(s) return empty String[] >" + parameter);
      // The parameter is only logged, and the result is always the list without a parameter.
      return getMultiValues();

   }
   @Override
   public String[][] getLabeledMultiValues() {

      return toLabeledMultiValues(getMultiValues());
   }
   @Override
   public String[][] getLabeledMultiValues( String parameter ) {

      // Ignores the parameter and labels the same list.
      return toLabeledMultiValues(getMultiValues());
   }
}
