/*
 * Offers the HL7 client connection names from AdapterHl7ClientConnectValuesLoader plus one extra
 * choice, findConnectionByCountry, appended last. The parameterized getMultiValues returns an
 * empty array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.adapter.config.valuesloader.AdapterHl7ClientConnectValuesLoader;
import com.lanbelor.configuration.abstrac.MultiValueClass;

public class Hl7ClientPDQAdapterConnectValuesLoader extends MultiValueClass{
	public static final String findConnectionByCountry = "findConnectionByCountry";
	public String[] getMultiValues() {
		String[] stra = new AdapterHl7ClientConnectValuesLoader().getMultiValues();
		String[] sa = new String[stra.length+1];
		int i = 0;
		for (i=0; i<stra.length; i++)
			sa[i] = stra[i];
		// After the copy loop, i equals stra.length, the extra last slot; e.g. [c1, c2] becomes
		// [c1, c2, findConnectionByCountry].
		sa[i] = findConnectionByCountry;
		return sa;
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
