/*
 * Lists the data source names known to DataSourceCfgs, with a fixed "local_default_ds" entry
 * first, and writes each call to the system log. Any exception gives a single error string. The
 * lookup with a parameter only logs its argument and returns the same list.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.cfg.DataSourceCfgs;

import java.util.Iterator;

public class DBDtoDsValuesLoader extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      DcmSrvCfgCreator.getSysLog().info("DBDtoDsValuesLoader.getMultiValues()");
      try {
         Iterator it = DataSourceCfgs.instance().getMapDsNameToDs().keySet().iterator();
         // One slot beyond the map size holds the fixed entry at index 0.
         String[] names = new String[DataSourceCfgs.instance().getMapDsNameToDs().size() + 1];
         int index = 0;
         names[index] = "local_default_ds";
         while (it.hasNext()) {
            // The index moves forward before each write, so the first key lands at 1. With keys
            // "a" and "b", names becomes local_default_ds, a, b, in key iteration order.
            index++;
            names[index] = it.next() + "";
         }
         return names;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading DBDtoDsValuesLoader !!" };
      }
   }
   @Override
   public String[] getMultiValues( String parameter ) {
      DcmSrvCfgCreator.getSysLog().info("DBDtoDsValuesLoader.getMultiValues(s) return empty String[] >" + parameter);
      return getMultiValues();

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
