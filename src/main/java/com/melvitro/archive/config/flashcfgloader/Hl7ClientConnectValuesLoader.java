/*
 * Supplies HL7 client connection names as choices by delegating to
 * AdapterHl7ClientConnectValuesLoader. The parameterized getMultiValues returns an empty array,
 * and both labeled variants ignore their parameter.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.adapter.config.valuesloader.AdapterHl7ClientConnectValuesLoader;
import com.lanbelor.configuration.abstrac.MultiValueClass;

public class Hl7ClientConnectValuesLoader extends MultiValueClass{

	public String[] getMultiValues() {
		return new AdapterHl7ClientConnectValuesLoader().getMultiValues();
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
