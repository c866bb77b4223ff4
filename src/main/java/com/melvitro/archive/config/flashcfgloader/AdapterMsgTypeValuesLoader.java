/*
 * Builds the HL7 message types offered for the adapter: five fixed combined entries first, then
 * every message type declared on the HL7 device named "SpiritAdapterSource". Any exception gives a
 * single error string. The lookup with a parameter returns an empty array, and both labeled
 * variants label the list without a parameter.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;

public class AdapterMsgTypeValuesLoader extends MultiValueClass {

   public AdapterMsgTypeValuesLoader() {
      super();
   }

   @Override
   public String[] getMultiValues() {
      try {
         HL7DeviceManager manager = new HL7DeviceManager();
         HL7Device dev = manager.getDeviceForName("SpiritAdapterSource");
         String[] msgTypes = dev.getHL7MessageTypes();

         // Five slots are reserved for the fixed combinations. Each combination puts several type
         // names into one entry, separated by commas.
         String[] types = new String[msgTypes.length + 5];
         types[0] = "ADT_A28,ADT_A31";
         types[1] = "ADT_A28,ADT_A40";
         types[2] = "ADT_A31,ADT_A40";
         types[3] = "ADT_A28,ADT_A31,ADT_A40";
         types[4] = "QBP_Q22,QBP_Q23";

         // Device types are shifted by five. With two device types, types[5] and types[6] take
         // msgTypes[0] and msgTypes[1].
         for (int i = 5; i < types.length; i++)
            types[i] = msgTypes[i - 5];

         return types;
      }
      catch (Exception ex) {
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
