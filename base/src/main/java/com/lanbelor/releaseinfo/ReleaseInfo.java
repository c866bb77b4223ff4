/*
 * Abstract, serializable holder of build and release data read through eleven getters; subclasses
 * supply the values and JReleaseInfoViewer shows them.
 */
package com.lanbelor.releaseinfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Release data of one part of the platform; each part's AppReleaseInfo fills it in.
 */
public abstract class ReleaseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract Date getBuildDate();
	public abstract String getProject();
	public abstract String getBuildTimeStamp();
	public abstract String getCopyright();
	public abstract String getMail();
	public abstract String getVersion();
	public abstract String getBuildRevision();
	public abstract String getCompany();
	public abstract String getBuildHost();
	public abstract String getBuildNumber();
	public abstract String getHome();
}
