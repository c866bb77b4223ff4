/*
 * Declares an abstract base whose single package-private method receives an XdsAssoc.
 */
package com.lanbelor.proxy.parser.xds;

import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;

public abstract class OLD_AssocCreatorBase {	
	abstract void creatAssocSrcTarget(XdsAssoc xdsExt);
}
