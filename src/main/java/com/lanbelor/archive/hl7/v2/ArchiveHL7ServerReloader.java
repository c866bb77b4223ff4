/*
 * Reloads the archive HL7 server configuration through its running service instance; any exception
 * prints a stack trace and yields false.
 */
package com.lanbelor.archive.hl7.v2;

public class ArchiveHL7ServerReloader
{

	public boolean reloadConfiguration()
    {
        try
        {
            System.out.println("ArchiveHL7ServerReloader.reloadConfiguration !!!!!!");
            ArchiveHL7ServerService.getInstance().reloadConfiguration();
            return(true);
        } catch (Exception e)
        {
            e.printStackTrace();
            return(false);
        }
    }
}
