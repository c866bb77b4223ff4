/*
 * Supplies the order numbers "1" to "100" as selectable text choices. Both labeled variants build
 * their labels from that parameterless list.
 */
package com.melvitro.dbguard.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DbGuardOrderValuesLoader extends MultiValueClass {  
	public String[] getMultiValues() {
		// The array is filled with i+1, so index 0 holds "1" and index 99 holds "100".
		try {
			String[] newMultiValues=new String[100];
			for (int i = 0; i < newMultiValues.length; i++) {
				newMultiValues[i]=(i+1)+"";
			}
			return newMultiValues;
		} catch (Exception e) {
			e.printStackTrace();
			return new String[]{"error loading DbGuardValuesLoader !!"};
		}
	}
	
	/**
	 * Returns null; the labeled variant with a parameter ignores it and labels the full 1-to-100
	 * list.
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
