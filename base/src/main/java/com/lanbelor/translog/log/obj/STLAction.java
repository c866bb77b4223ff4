/*
 * A string value tagged with TAG_ACTION, naming the action of an STL.
 */
package com.lanbelor.translog.log.obj;

/**
 * The action an STL is written for.
 */
public class STLAction extends StringValue {

	public STLAction(String action) {
		super(STLTag.TAG_ACTION, action);
	}
}
