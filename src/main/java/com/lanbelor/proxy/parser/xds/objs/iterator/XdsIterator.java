/*
 * Walks a list of object references, either every entry or only those whose getXObj().getObjType()
 * equals the type given at construction (-1 means no filter). Each subclass fixes the list and the
 * type. index is the next position to scan and lastIndex is the position last returned, which
 * remove uses. It works directly on the caller's list, so remove changes that list.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsObjRef;

import java.util.ArrayList;
import java.util.Iterator;

public class XdsIterator<A extends XdsObjBase> implements Iterator<XdsObjRef<A>>{

	private ArrayList<XdsObjRef<A>> list = null;
	private int index = 0;
	private int lastIndex = -1;
	private int type = 0;
	
	/**
	 * The raw ArrayList lets subclasses pass lists of XdsChild or XdsParent; each element is read
	 * as an XdsObjRef.
	 */
	XdsIterator(final ArrayList list, final int type)  {
		this.list = list;
		this.type = type;
	}
	
	@Override
	public boolean hasNext() {
		if(index >= list.size()) {
			return false;
		}
		if(type == -1) {
			return true;
		}
		// Scans ahead without moving index, so each hasNext call repeats the scan.
		for(int i=index;i<list.size();i++) {
			if(list.get(i).getXObj().getObjType() == type) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public XdsObjRef<A> next() {
		if(index >= list.size()) {
			// When the list is exhausted this returns null rather than throwing
			// NoSuchElementException.
			return null;
		}
		if(type == -1) {
			XdsObjRef<A> o = list.get(index);
			lastIndex = index;
			index++;
			return o;
		}
		for(int i=index;i<list.size();i++) {
			if(list.get(i).getXObj().getObjType() == type) {
				// Skips the entries that don't match, so the next scan starts just after this
				// match.
				index = i;
				XdsObjRef<A> o = list.get(index);
				lastIndex = index;
				index++;
				return o;
			}
		}
		
		return null;
	}
	
	/**
	 * Counts the whole list from position 0, whatever the current position is.
	 */
	public int calculateCount() {
		if(type == -1) {
			return list.size();
		}
		int cnt=0;
		for(int i=0;i<list.size();i++) {
			if(list.get(i).getXObj().getObjType() == type) {
				cnt++;
			}
		}
		return cnt;
	}
	
	
	public A nextXObj() {
		XdsObjRef<A> ref = next();
		if(ref != null) {
			return ref.getXObj();
		}
		return null;
	}
	
	public XdsAssoc nextXAssoc() {
		XdsObjRef<A> ref = next();
		if(ref != null) {
			return ref.getAssoc();
		}
		return null;
	}
	
	@Override
	public void remove() {
		if(lastIndex == -1) {
			throw new IllegalStateException("next must be called bevore remove is called");
		}
		list.remove(lastIndex);
		lastIndex = -1;
		// Keeps index on the entry that moved into the removed slot: after next returns position
		// 2, index is 3; removal shifts that entry to 2 and index becomes 2.
		index--;
	}

	/**
	 * resets the iterator to its start position
	 */
	public void reset() {
		index = 0;
		lastIndex = -1;
	}
	
}
