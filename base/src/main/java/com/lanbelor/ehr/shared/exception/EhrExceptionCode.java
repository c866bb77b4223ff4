package com.lanbelor.ehr.shared.exception;

/**
 * The kind of failure an {@link EhrException} reports.
 */
public enum EhrExceptionCode
{
	/** a plug-in name no creator is configured for, or its creation failed */
	PLUGIN_NOT_FOUND,
	/** a handler name the plug-in has no handler class for, or its creation failed */
	HANDLER_NOT_FOUND,
	/** a handler executer failed */
	HANDLER_EXEC,
	/** a servlet executer got a request it does not serve */
	PLUGIN_SERVEXEC,
	/** the configuration of a plug-in could not be read */
	CONFIGURATION,
	/** no or an expired session */
	SESSION,
	/** login failed */
	AUTHENTICATION,
	/** the data store plug-in failed */
	DATASTORE,
	/** the reporting plug-in failed */
	REPORTING,
	/** the CDA transform plug-in failed */
	CDA_TRANSFORM,
	/** the PAP plug-in failed */
	PAP,
	/** the XDS source plug-in failed (no connection, a submission the repository refused) */
	XDS_SOURCE
}
