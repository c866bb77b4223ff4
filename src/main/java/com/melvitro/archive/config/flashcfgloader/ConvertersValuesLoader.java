/*
 * Offers GeneralCfgLoader.getConverters as a selectable list, or a single error string on any
 * exception. The lookup with a parameter returns an empty array, and both labeled variants label
 * the plain list.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class ConvertersValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      try {
         return GeneralCfgLoader.getConverters();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading ConvertersValuesLoader !!" };
      }
   }

   @Override
   public String[] getMultiValues( String parameter ) {

      return new String[0];

   }

   @Override
   public String[][] getLabeledMultiValues() {

      return toLabeledMultiValues(getMultiValues());
   }
   @Override
   public String[][] getLabeledMultiValues( String parameter ) {

      return toLabeledMultiValues(getMultiValues());
   }
}
