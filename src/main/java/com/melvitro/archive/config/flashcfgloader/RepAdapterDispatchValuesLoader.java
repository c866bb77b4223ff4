/*
 * Lists the SpiritXdsRepAdapter adapters whose isInputAdapter flag is false, headed by
 * "no_rep_adapter", e.g. [no_rep_adapter, r1], via GeneralCfgLoader.getRepAdapters(2, true). A
 * failure is printed and replaced by a one-element error text. getMultiValues(String) and the
 * labeled forms ignore their argument and return the same list.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

public class RepAdapterDispatchValuesLoader extends MultiValueClass{
	
	public String[] getMultiValues() {
		DcmSrvCfgCreator.getSysLog().info("RepAdapterDispatchValuesLoader.getMultiValues()");
		try {
			// 2 = nicht eingangsadapter
			return GeneralCfgLoader.getRepAdapters(2, true);
		}
		catch(Exception e){
			e.printStackTrace();
			return new String[]{"error loading RepAdapterDispatchValuesLoader !!"};
		}
	}

	public String[] getMultiValues(String s) {
		DcmSrvCfgCreator.getSysLog().info("RepAdapterDispatchValuesLoader.getMultiValues(s) return empty String[] >"+s);
		return getMultiValues();
	}

	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}

	public String[][] getLabeledMultiValues(String parameter) {
		return toLabeledMultiValues(getMultiValues());
	}

}
