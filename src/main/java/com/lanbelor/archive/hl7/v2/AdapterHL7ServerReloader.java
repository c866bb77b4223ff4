/*
 * Lets the configuration reload framework restart the adapter's HL7 servers under the name
 * AdapterSource. Both reload entry points delegate to the running AdapterHL7ServerService and
 * report failure instead of throwing.
 */
package com.lanbelor.archive.hl7.v2;

import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;

public class AdapterHL7ServerReloader implements CfgReloader {

    @Override
	public boolean reloadConfiguration()
    {
        try
        {
            System.out.println("ArchiveHL7ServerReloader.reloadConfiguration !!!!!!");
            // getInstance throws while the service has not started, so a reload at that point
            // reports false rather than failing.
            AdapterHL7ServerService.getInstance().reloadConfiguration();
            return(true);
        } catch (Exception e)
        {
            e.printStackTrace();
            return(false);
        }
    }

    @Override
	public ReloadStatus cfgReload()
    {
        try
        {
            System.out.println("ArchiveHL7ServerReloader.cfgReload !!!!!!");
            AdapterHL7ServerService.getInstance().reloadConfiguration();
            return(ReloadStatus.SUCCESS);
        } catch (Exception e)
        {
            e.printStackTrace();
            return(ReloadStatus.FAILED);
        }
    }
    
    @Override
	public String getName()
    {
    	return("AdapterSource"); //the name of the applications here
    }
}
