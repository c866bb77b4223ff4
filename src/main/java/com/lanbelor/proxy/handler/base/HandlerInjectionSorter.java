/*
 * Orders HandlerInjection objects by their load index, ascending by default or descending when
 * built with true.
 */
package com.lanbelor.proxy.handler.base;

import java.util.Comparator;

public class HandlerInjectionSorter implements Comparator{

	private boolean descending = false;
	
	public HandlerInjectionSorter() {
	}
	
	public HandlerInjectionSorter(boolean descending) {
		this.descending = descending;
	}
	
	public int compare(Object v1, Object v2) {
	    int obj1 = ((HandlerInjection) v1).getIndex();
	    int obj2 = ((HandlerInjection) v2).getIndex();
	    // Example: indexes 2 and 5 give -1, or 1 when descending.
	    int i=obj1 < obj2 ? -1 : obj1 == obj2 ? 0 : 1;
	    if (descending) return i*-1;
	    return i;
	}
	
}
