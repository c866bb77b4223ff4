/*
 * Orders DbGuardCfg objects by their numeric order number for sorting. Each value is turned into
 * text and parsed as a double, so 2 sorts before 10, where plain text comparison would put 10
 * first.
 */
package com.melvitro.dbguard.config;

import java.util.Comparator;

public class CfgSorter implements Comparator{

	@Override
	public int compare (Object objA, Object objB) {

		Object ordnrA = ((DbGuardCfg)objA).getOrdNr(); 
		Object ordnrB = ((DbGuardCfg)objB).getOrdNr();
		
		// A missing order number counts as 0.
		if (ordnrA == null){
			ordnrA = "0";
		}
		if (ordnrB == null){
			ordnrB = "0";
		}
		double ordA = Double.valueOf(ordnrA + "");
		double ordB = Double.valueOf(ordnrB + "");

		int result = 0;
		// Comparing doubles gives -1, 0 or 1 directly.
		if (ordA < ordB) {
			result = -1;
		} else if (ordA == ordB) {
			result= 0;
		} else {
			result = 1;
		}

		return result;
	}
}
