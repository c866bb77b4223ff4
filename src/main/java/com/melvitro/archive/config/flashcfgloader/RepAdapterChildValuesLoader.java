/*
 * Lists the adapters of the SpiritXdsRepAdapter section whose isInputAdapter flag is false, via
 * GeneralCfgLoader.getRepAdapters with no "no_rep_adapter" entry. A failure is printed and
 * replaced by a one-element error text. getMultiValues(String) and the labeled forms ignore their
 * argument and return the same list.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class RepAdapterChildValuesLoader extends MultiValueClass{
	
	public String[] getMultiValues() {
		DcmSrvCfgCreator.getSysLog().info("RepAdapterChildValuesLoader.getMultiValues()");
		try {
			// 2 = nicht eingangsadapter
			return GeneralCfgLoader.getRepAdapters(2, false);
		}
		catch(Exception e){
			e.printStackTrace();
			return new String[]{"error loading RepAdapterChildValuesLoader !!"};
		}
	}

	public String[] getMultiValues(String s) {
		DcmSrvCfgCreator.getSysLog().info("RepAdapterChildValuesLoader.getMultiValues(s) return empty String[] >"+s);
		return getMultiValues();
	}

	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}

	public String[][] getLabeledMultiValues(String parameter) {
		return toLabeledMultiValues(getMultiValues());
	}

}
