/*
 * Builds the list of HL7 connection names offered for the adapter. The list starts with the
 * entries from GeneralCfgLoader.getHl7FsImporters, then the getCN value of each network connection
 * on the HL7 device named "SpiritAdapterSource", then two fixed names. The lookup with a parameter
 * returns an empty array, and both labeled variants label the list without a parameter.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;

public class AdapterHl7ConnectionValuesLoader extends MultiValueClass {

   public AdapterHl7ConnectionValuesLoader() {
      super();
   }

   @Override
   public String[] getMultiValues() {
      try {
         HL7DeviceManager manager = new HL7DeviceManager();
         HL7Device dev = manager.getDeviceForName("SpiritAdapterSource");
         HL7NetworkConnection[] connections = dev.getNetworkConnectionList();
         String[] fsImporters = GeneralCfgLoader.getHl7FsImporters();

         // Two extra slots hold the fixed trailing names. For example, 2 importers and 3
         // connections give an array of 7, with the fixed names at indexes 5 and 6.
         String[] sa = new String[connections.length + fsImporters.length + 2];
         int a = 0, i = 0;

         while (a < fsImporters.length) {
            sa[i] = fsImporters[a];
            a++;
            i++;
         }
         a = 0;
         while (a < connections.length) {
            sa[i] = connections[a].getCN();
            a++;
            i++;
         }

         sa[i] = "Hl7V2ReceiverServlet";
         sa[i + 1] = "noConnection";

         return sa;
      }
      catch (Exception ex) {
         // Any exception while reading the device or the loader list gives a single error string
         // as the only value, instead of reaching the caller.
         ex.printStackTrace();
         return new String[] { "error loading AdapterHl7ConnectionValuesLoader !!" };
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
