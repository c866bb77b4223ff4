/*
 * Holds the IOCM settings read from one config entry: the IOCM configuration name and the name of
 * an MDM adapter. setIOCMSettings reads both names and looks up the adapter in the DcmDeviceCfg
 * singleton. Getters expose the names and the resolved adapter, and toString and logSettings print
 * the two names.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;

public class IOCMSettings
{
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("\r\n------------------------ IOCMSettings ------------------------\r\n");
		sb.append("IOCMCfgName = "+iocmConfigName+"\r\n");
		sb.append("mdmAdapterRefName = "+mdmAdapterRefName+"\r\n");
		return sb.toString();
	}
	
	
	public void logSettings(ArchiveLogMessage log)
	{
		log.addFine(" ------------------------------- IOCMSettings IOCMCfgName = "+iocmConfigName);
		log.addFinest(" mdmAdapterRefName = "+mdmAdapterRefName);
	}
	
	private String iocmConfigName;
	private String mdmAdapterRefName;
	/**
	 * Resolved from mdmAdapterRefName by setIOCMSettings; it stays null when no adapter name is
	 * configured.
	 */
	private SpiritAdapter mdmAdapterRef;
	
	public String getIocmConfigName()
	{
		return iocmConfigName;
	}
	public String getMdmAdapterRefName()
	{
		return mdmAdapterRefName;
	}
	public SpiritAdapter getMdmAdapterRef()
	{
		return mdmAdapterRef;
	}
	
	public void setIOCMSettings(ConfigEntry cfgE) throws Exception
	{
		iocmConfigName = cfgE.getStringValue("IOCMConfigName");
		mdmAdapterRefName = cfgE.getStringValue("MDMAdapterRef");
		// With no MDMAdapterRef value the lookup is skipped. A name that the device configuration
		// cannot resolve stops setup with an exception.
		if (mdmAdapterRefName != null)
		{
			mdmAdapterRef = DcmDeviceCfg.getInstance().getAdapter(mdmAdapterRefName);
			if (mdmAdapterRef == null)
			{
				throw new Exception("IOCMSettings MDMAdapterRef '"+mdmAdapterRefName+ "' NOT found");
			}
		}
	}
}
