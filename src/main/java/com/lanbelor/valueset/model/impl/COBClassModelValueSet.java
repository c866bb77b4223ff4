/*
 * Registers the element names of the value set configuration with the shared COBClassModel, so
 * that loading such a document builds SchemeSetSystemImpl, SchemeSetImpl, ValueSetImpl,
 * CodeSystemImpl and CodeImpl objects. init registers them once per class loader, and
 * SchemeSetSystemLoader calls it before every load, so later calls only test the flag.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * The configuration elements of the value set model:
 *
 * <pre>
 * &lt;schemeSetSystem key="XdsCodes" lang="en"&gt;                          SchemeSetSystemImpl
 *   &lt;schemeSet key="TypeCodes" scheme="OID" schemeName="LOINC"&gt;         SchemeSetImpl
 *     &lt;code key="57016-8" value="Privacy Policy Acknowledgement"/&gt;   CodeImpl
 *   &lt;/schemeSet&gt;
 *   &lt;valueSet key=".."&gt; &lt;code .../&gt; &lt;/valueSet&gt;                          ValueSetImpl
 *   &lt;codeSystem key="LOINC" scheme="OID"&gt; &lt;code .../&gt; &lt;/codeSystem&gt;    CodeSystemImpl
 * &lt;/schemeSetSystem&gt;
 * </pre>
 */
public final class COBClassModelValueSet {

	/**
	 * Becomes true only after all five registrations are done, and is read and written only under
	 * the class lock of init.
	 */
	private static boolean done = false;

	public static synchronized void init() {
		if (done)
			return;
		COBClassModel m = COBClassModel.instance();
		m.addClassDef("schemeSetSystem", SchemeSetSystemImpl.class, true);
		m.addClassDef("schemeSet", SchemeSetImpl.class);
		m.addClassDef("valueSet", ValueSetImpl.class);
		m.addClassDef("codeSystem", CodeSystemImpl.class);
		m.addClassDef("code", CodeImpl.class);
		done = true;
	}
}
