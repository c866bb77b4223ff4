/*
 * Builds labeled domain choices from the "IDDomainCodes" code map; each row pairs a display text
 * with a domain id. The static block runs ConfigProps.init once, when the class loads. Each call
 * reloads the global code mapper before reading, and any exception gives null instead of an array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.cfg.ConfigProps;

import java.util.Iterator;

public class CMDomainValuesLoader extends MultiValueClass {
   static {
      ConfigProps.init();
   }
   @Override
   public String[][] getLabeledMultiValues() {
   	CodeMap cm;
   	String domId,domDspl;
      try {
      	long lToday=System.currentTimeMillis();
      	GlobalCodeMapper.reloadCodeMapper();
      	cm = GlobalCodeMapper.getCodeMapper().getCodeMap("IDDomainCodes");
         // One row per code item, with the display text first and the domain id second.
         String[][] selectableCfgs = new String[cm.size()][2];
         int i=0;

         Iterator<CodeItem> it = cm.values().iterator();
         CodeItem ci;

         while( it.hasNext() ){

         	ci = it.next();
         	domId = ci.getCode();
         	domDspl = ci.getDisplay();

         	// a code variable, when set, replaces the code as the domain id
         	if(ci.getCodeVariable()!=null){
         		domId = ci.getCodeVariable();
         		// The display text gets the variable added in brackets. For example, display
         		// "Main" with variable "X" becomes "Main (X)".
         		domDspl = domDspl+" ("+ci.getCodeVariable()+")";
         	}

            selectableCfgs[i++] = new String[] { domDspl, domId };
         }

         return selectableCfgs;
      }
      catch( Exception ex ) {
         ex.printStackTrace();
         return null;
      }
   }
   @Override
   public String[][] getLabeledMultiValues( String parameter ) {
      return getLabeledMultiValues();
   }
}
