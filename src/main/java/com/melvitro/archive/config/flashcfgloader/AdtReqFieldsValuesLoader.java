/*
 * Offers the field names of the DTO description with id 15 from DtoInfoFacEHR as labeled values.
 * Each name is used as both the label and the value. The variant with a parameter ignores its
 * argument.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

public class AdtReqFieldsValuesLoader extends MultiValueClass {

   public AdtReqFieldsValuesLoader() {
      super();
   }

   @Override
   public String[][] getLabeledMultiValues() {

      DtoInfo info = DtoInfoFacEHR.getInstance().getDtoInfo(15);
      DTOFieldDef[] fields = info.getFields();
      // One row per field, each filled in the loop below. Nothing here catches exceptions, so a
      // failing lookup reaches the caller.
      String[][] vals = new String[fields.length][2];

      for (int i = 0; i < fields.length; i++) {
         vals[i] = new String[] { fields[i].getName(), fields[i].getName() };
      }

      return vals;
   }

   @Override
   public String[][] getLabeledMultiValues( String parameter ) {
      return getLabeledMultiValues();
   }

}
