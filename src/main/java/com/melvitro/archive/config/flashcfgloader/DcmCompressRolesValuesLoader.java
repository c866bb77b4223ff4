/*
 * Returns a fixed list of compression role choices: four built-in lossless names, then three names
 * looked up from ValuesLoaderFac by key, then "No_Compress". If any lookup throws, a single error
 * string replaces the whole list. The lookup with a parameter returns an empty array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DcmCompressRolesValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      try {
         // The order is fixed, so the three looked-up roles always sit at indexes 4 to 6.
         return new String[] { "All_2000Lossless",
               "All_Lossless",
               "ALL_LSLossless",
               "All_14Lossless",
               ValuesLoaderFac.getCompressRolesConfigs("CompressRole1"),
               ValuesLoaderFac.getCompressRolesConfigs("CompressRole2"),
               ValuesLoaderFac.getCompressRolesConfigs("CompressRole3"),
               "No_Compress" };
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading DcmCompressRolesValuesLoader !!" };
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
