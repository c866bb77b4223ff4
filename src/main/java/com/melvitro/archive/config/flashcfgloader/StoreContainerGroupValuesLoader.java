/*
 * Provides the names returned by ValuesLoaderFac.getStoreContainerGroupConfigs as choices. On any
 * exception it prints the trace and returns one error text instead. getMultiValues(String) ignores
 * its argument and returns the full list rather than an empty array.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class StoreContainerGroupValuesLoader extends MultiValueClass{
	public StoreContainerGroupValuesLoader(){
		
	}
	public String[] getMultiValues() {		
		try{
			return ValuesLoaderFac.getStoreContainerGroupConfigs();
		}catch(Exception e){
			e.printStackTrace();
			return new String[]{"error loading StoreContainerGroupValuesLoader !!"};
		}
	}
	public String[] getMultiValues(String s){
		return getMultiValues();
	}
	public String[][] getLabeledMultiValues() {return toLabeledMultiValues(getMultiValues());}
	public String[][] getLabeledMultiValues(String s) {return toLabeledMultiValues(getMultiValues());}
}
