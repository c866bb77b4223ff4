/*
 * Supplies the fixed list of log level names offered as choices for the level setting, with an
 * empty first entry. Both labeled variants build their labels from the parameterless list.
 */
package com.melvitro.dbguard.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DbGuardLevelValuesLoader extends MultiValueClass {  
	public String[] getMultiValues() {
		String[] newMultiValues={"","SEVERE","WARNING","INFO","FINEST","FINER","FINE"};
		return newMultiValues;
	}
	
	/**
	 * Returns null, while the labeled variant that takes a parameter ignores it and still labels
	 * the full list.
	 */
	public String[] getMultiValues(String parameter) {
		return null;
	}
	
	@Override
	public String[][] getLabeledMultiValues() {
		return toLabeledMultiValues(getMultiValues());
	}
	@Override
	public String[][] getLabeledMultiValues(String parameter) {
		return toLabeledMultiValues(getMultiValues());
	}
}
