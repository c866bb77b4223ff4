/*
 * Lists every mandant from ValuesLoaderFac as a selectable value, with a fixed first entry
 * "calledAet". Any exception gives a single error string, and the lookup with a parameter returns
 * an empty array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DcmCalledMandantValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {

      try {
         String[] mandants = ValuesLoaderFac.getAllMandant();
         String[] ss = new String[mandants.length + 1];
         ss[0] = "calledAet";
         for (int i = 0; i < mandants.length; i++) {
            // Shifted by one to keep index 0 for the fixed entry, so mandants[0] goes to ss[1].
            ss[i + 1] = mandants[i];
         }
         return ss;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading CalledMandantValues !!" };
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
