/*
 * Lists the keys of the MdmXdsMappingReader mapping table as selectable names, with a fixed
 * "no-mapping" entry at index 0. Both labeled variants label that list, and the lookup with a
 * parameter returns null.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.configuration.abstrac.MultiValueClass;

import java.util.Iterator;

public class AdapterMappingValuesLoader extends MultiValueClass {

   public AdapterMappingValuesLoader() {
      super();
   }

   @Override
   public String[] getMultiValues() {
      try {
         Iterator it = MdmXdsMappingReader.getMapMdmXdsMappiongs().keySet().iterator();
         // The size comes from a second call to the map getter, plus one slot for the leading
         // entry. For example, 3 keys fill names[0] and then names[1] to names[3].
         String[] names = new String[MdmXdsMappingReader.getMapMdmXdsMappiongs().size() + 1];
         names[0] = "no-mapping";
         int cnt = 1;
         while (it.hasNext()) {
            // Keys are converted with toString and follow the map's key iteration order.
            names[cnt] = it.next().toString();
            cnt++;
         }
         return names;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading AdapterMappingValuesLoader !!" };
      }
   }

   public String[] getMultiValues( String x ) {

      // Returns null rather than an empty array, so callers must check for null.
      return null;
   }

   public String[][] getLabeledMultiValues() {
      return toLabeledMultiValues(getMultiValues());
   }

   public String[][] getLabeledMultiValues( String parameter ) {
      return toLabeledMultiValues(getMultiValues());
   }
}
