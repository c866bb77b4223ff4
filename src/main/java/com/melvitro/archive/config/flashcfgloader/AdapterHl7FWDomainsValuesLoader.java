/*
 * Offers the values of GeneralCfgLoader.getHl7FwDomains as a selectable list and writes each call
 * to the system log. On any exception the list is a single error string.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class AdapterHl7FWDomainsValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      DcmSrvCfgCreator.getSysLog().info("AdapterHl7FWDomainsValuesLoader.getMultiValues()");
      try {
         return GeneralCfgLoader.getHl7FwDomains();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading AdapterHl7FWDomainsValuesLoader !!" };
      }
   }
   @Override
   public String[] getMultiValues( String parameter ) {
      DcmSrvCfgCreator.getSysLog().info("AdapterHl7FWDomainsValuesLoader.getMultiValues(s) return empty String[] >" + parameter);
      // The parameter is only written to the log. The result is always the full list without a
      // parameter.
      return getMultiValues();

   }
   @Override
   public String[][] getLabeledMultiValues() {

      return toLabeledMultiValues(getMultiValues());
   }
   @Override
   public String[][] getLabeledMultiValues( String parameter ) {

      // Ignores the parameter and labels the same list as the call without a parameter.
      return toLabeledMultiValues(getMultiValues());
   }
}
