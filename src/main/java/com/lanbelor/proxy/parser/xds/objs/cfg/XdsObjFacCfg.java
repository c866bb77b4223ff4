/*
 * Mutable settings holder with defaults: no time zone, adding missing references on, and the other
 * two flags off.
 */
package com.lanbelor.proxy.parser.xds.objs.cfg;

public class XdsObjFacCfg {
	
	private String timeZone = null;
	/**
	 * Read and written through isAddMissingRef and setAddMissingRef, despite the different name.
	 */
	private boolean useMissingRefs = true;
	private boolean errorIfAssocsLinksToAssoc = false;
	private boolean cutSQMarkers = false;
	
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(final String timeZone) {
		this.timeZone = timeZone;
	}
	
	public boolean isAddMissingRef() {
		return useMissingRefs;
	}
	public void setAddMissingRef(final boolean addMissingRef) {
		this.useMissingRefs = addMissingRef;
	}
	
	
	public boolean isCutSQMarkers() {
		return cutSQMarkers;
	}
	public void setCutSQMarkers(final boolean cutSQMarkers) {
		this.cutSQMarkers = cutSQMarkers;
	}
	
	
	public boolean isErrorIfAssocLinksToAssoc() {
		return errorIfAssocsLinksToAssoc;
	}
	
}
