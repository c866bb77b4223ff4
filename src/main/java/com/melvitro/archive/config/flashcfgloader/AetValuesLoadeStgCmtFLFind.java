/*
 * Lists every DICOM AE title from ValuesLoaderFac as a selectable value, with a fixed "useOwnAet"
 * entry first. Each title is written to the system log as it is copied. Any exception gives a
 * single error string, and the lookup with a parameter returns an empty array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.configuration.dicom.dataobjects.DicomAETitle;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class AetValuesLoadeStgCmtFLFind extends MultiValueClass {

   @Override
   public String[] getMultiValues() {
      try {
         DicomAETitle[] aets = ValuesLoaderFac.getAllAets();
         String[] ss = new String[aets.length + 1];
         ss[0] = "useOwnAet";
         // Two counters keep the output one slot ahead of the source. aets[0] goes to ss[1] and
         // aets[1] to ss[2], which leaves ss[0] for the fixed entry.
         for (int a = 0, i = 1; a < aets.length; a++, i++) {
            ss[i] = aets[a].getDicomAETitle();
            DcmSrvCfgCreator.getSysLog().info("i > " + i + " a > " + a + " aets[a].getDicomAETitle() >" + aets[a].getDicomAETitle());
         }
         return ss;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new String[] { "error loading CallingMandantValues !!" };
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
