/*
 * Names, vendor and version every plug-in exposes, whatever its own access interface adds.
 */
package com.lanbelor.ehr.base.plugin;

/**
 * Public side of an EHR plug-in: {@link com.lanbelor.ehr.base.session.EhrSessionBase#getPluginAccess(String)}
 * returns it, and the caller casts it to the access interface of the plug-in (e.g.
 * ReportingPluginAccess).
 */
public interface EhrBasePluginAccess
{
	String getPluginName();

	String getPluginVendor();

	String getPluginVersion();
}
