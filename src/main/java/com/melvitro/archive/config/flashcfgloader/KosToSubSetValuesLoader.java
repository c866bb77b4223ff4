/*
 * Provides the names returned by ValuesLoaderFac.getKosToSubSetCfgs as choices. Any exception is
 * printed and replaced by a one-element array holding an error text, so the list shows the
 * message. The parameterized getMultiValues returns an empty array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class KosToSubSetValuesLoader extends MultiValueClass{
	public KosToSubSetValuesLoader(){}
	
	public String[] getMultiValues() {
		try{
			return ValuesLoaderFac.getKosToSubSetCfgs();
		}catch(Exception e){
			e.printStackTrace();
			return new String[]{"error loading KosToSubSetValuesLoader !!"};
		}
	}

	public String[] getMultiValues(String s) {
		return new String[0];
	}

	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}

	public String[][] getLabeledMultiValues(String parameter) {
		return toLabeledMultiValues(getMultiValues());
	}

}
