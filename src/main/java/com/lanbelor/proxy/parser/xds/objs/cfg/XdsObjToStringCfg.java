/*
 * Holds the options for turning objects into text: an optional two-level map of tags, a flag to
 * reverse it, whether to print tags, only parsed tags, the object type, and a maximum value
 * length. Each constructor sets only a subset of the fields, and every field it does not take
 * keeps its declared default. So doOnlyPrint stays null, reverseDoOnlyPrint stays false and
 * maxValuePrintLen stays 1000 unless a constructor or setter sets them.
 */
package com.lanbelor.proxy.parser.xds.objs.cfg;

import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;

import java.util.HashMap;

public class XdsObjToStringCfg {
	
	/**
	 * Null by default and in the constructors that don't take it; the inner maps hold tags keyed
	 * by string.
	 */
	private HashMap<String, HashMap<String, XdsTagBase>> doOnlyPrint = null;
	private boolean printTags = false;
	private boolean printOnlyParsedTags = true;
	private boolean printObjType = true;
	private boolean reverseDoOnlyPrint = false;
	/**
	 * No constructor takes this flag, so it changes only through setPrintToStrObj.
	 */
	private boolean printToStrObj = true;
	/**
	 * The default of 1000 is kept by the two constructors that have no length argument.
	 */
	private int maxValuePrintLen = 1000;
	
	public XdsObjToStringCfg(final HashMap<String, HashMap<String, XdsTagBase>> doOnlyPrint, final boolean reverseDoOnlyPrint, final boolean printTags, final boolean printOnlyParsedTags, final boolean printObjType, final int maxValuePrintLen) {
		this.doOnlyPrint = doOnlyPrint;
		this.reverseDoOnlyPrint = reverseDoOnlyPrint;
		this.printTags = printTags;
		this.printOnlyParsedTags = printOnlyParsedTags;
		this.printObjType = printObjType;
		this.maxValuePrintLen = maxValuePrintLen;
	}
	/**
	 * Same as the six-argument form, except that reverseDoOnlyPrint stays false.
	 */
	public XdsObjToStringCfg(final HashMap<String, HashMap<String, XdsTagBase>> doOnlyPrint, final boolean printTags, final boolean printOnlyParsedTags, final boolean printObjType, final int maxValuePrintLen) {
		this.doOnlyPrint = doOnlyPrint;
		this.printTags = printTags;
		this.printOnlyParsedTags = printOnlyParsedTags;
		this.printObjType = printObjType;
		this.maxValuePrintLen = maxValuePrintLen;
	}
	/**
	 * Leaves doOnlyPrint null, so no tag map is set.
	 */
	public XdsObjToStringCfg(final boolean printTags, final boolean printOnlyParsedTags, final boolean printObjType, final int maxValuePrintLen) {
		this.printTags = printTags;
		this.printOnlyParsedTags = printOnlyParsedTags;
		this.printObjType = printObjType;
		this.maxValuePrintLen = maxValuePrintLen;
	}
	
	public XdsObjToStringCfg(final HashMap<String, HashMap<String, XdsTagBase>> doOnlyPrint, final boolean printTags, final boolean printOnlyParsedTags, final boolean printObjType) {
		this.doOnlyPrint = doOnlyPrint;
		this.printTags = printTags;
		this.printOnlyParsedTags = printOnlyParsedTags;
		this.printObjType = printObjType;
	}
	public XdsObjToStringCfg(final boolean printTags, final boolean printOnlyParsedTags, final boolean printObjType) {
		this.printTags = printTags;
		this.printOnlyParsedTags = printOnlyParsedTags;
		this.printObjType = printObjType;
	}
	
	public HashMap<String, HashMap<String, XdsTagBase>> getDoOnlyPrint() {
		return doOnlyPrint;
	}
	public void setDoOnlyPrint(final HashMap<String, HashMap<String, XdsTagBase>> doOnlyPrint) {
		this.doOnlyPrint = doOnlyPrint;
	}
	
	public boolean isPrintTags() {
		return printTags;
	}
	public void setPrintTags(final boolean printTags) {
		this.printTags = printTags;
	}
	public boolean isPrintOnlyParsedTags() {
		return printOnlyParsedTags;
	}
	public void setPrintOnlyParsedTags(final boolean printOnlyParsedTags) {
		this.printOnlyParsedTags = printOnlyParsedTags;
	}
	/**
	 * Returns the same field as isPrintObjType.
	 */
	public boolean isPrintValueType() {
		return printObjType;
	}
	public void setPrintObjType(final boolean printObjType) {
		this.printObjType = printObjType;
	}
	public int getMaxValuePrintLen() {
		return maxValuePrintLen;
	}
	public void setMaxValuePrintLen(final int maxValuePrintLen) {
		this.maxValuePrintLen = maxValuePrintLen;
	}
	public boolean isReverseDoOnlyPrint() {
		return reverseDoOnlyPrint;
	}
	public void setReverseDoOnlyPrint(final boolean reverseDoOnlyPrint) {
		this.reverseDoOnlyPrint = reverseDoOnlyPrint;
	}
	public boolean isPrintToStrObj() {
		return printToStrObj;
	}
	public void setPrintToStrObj(final boolean printToStrObj) {
		this.printToStrObj = printToStrObj;
	}
	public boolean isPrintObjType() {
		return printObjType;
	}
	
	
	
}
