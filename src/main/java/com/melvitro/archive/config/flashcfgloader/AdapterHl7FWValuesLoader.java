/*
 * Offers the values of GeneralCfgLoader.getHl7Fws as a selectable list and writes each call to the
 * system log. Any exception gives a single error string as the only value.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class AdapterHl7FWValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      DcmSrvCfgCreator.getSysLog().info("AdapterValuesLoader.getMultiValues()");
      try {
         return GeneralCfgLoader.getHl7Fws();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading AdapterValuesLoader !!" };
      }
   }
   @Override
   public String[] getMultiValues( String parameter ) {
      DcmSrvCfgCreator.getSysLog().info("AdapterValuesLoader.getMultiValues(s) return empty String[] >" + parameter);
      // The parameter is only logged, and the result is the same list as the call without a
      // parameter.
      return getMultiValues();

   }
   @Override
   public String[][] getLabeledMultiValues() {

      return toLabeledMultiValues(getMultiValues());
   }
   @Override
   public String[][] getLabeledMultiValues( String parameter ) {

      // The parameter is ignored here as well.
      return toLabeledMultiValues(getMultiValues());
   }
}
