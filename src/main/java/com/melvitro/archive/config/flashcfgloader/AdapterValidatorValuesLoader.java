/*
 * Lists the keys of the Hl7ValidationReader validation map as selectable validator names, with a
 * fixed "no-validator" entry first. A failure gives a single error string. The lookup with a
 * parameter gives an empty array, and both labeled variants label the list without a parameter.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.adapter.validation.hl7.Hl7ValidationReader;
import com.lanbelor.configuration.abstrac.MultiValueClass;

import java.util.Iterator;

public class AdapterValidatorValuesLoader extends MultiValueClass {

   public AdapterValidatorValuesLoader() {
      super();
   }

   @Override
   public String[] getMultiValues() {
      try {
         Iterator it = Hl7ValidationReader.getMapValidations().keySet().iterator();
         // One slot more than the map size holds the leading entry, so 2 validators give an array
         // of 3.
         String[] names = new String[Hl7ValidationReader.getMapValidations().size() + 1];
         names[0] = "no-validator";
         int cnt = 1;
         while (it.hasNext()) {
            // Names follow the map's key iteration order and are converted with toString.
            names[cnt] = it.next().toString();
            cnt++;
         }

         return names;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading AdapterValidatorValuesLoader !!" };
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
