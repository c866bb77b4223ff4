/*
 * Provides a synchronized static copy entry point on the class that receives an archive log
 * message.
 */
package com.melvitro.archive.config;

import com.melvitro.archive.log.ArchiveLogMessage;

public class RemotingConfig
{
	public synchronized static void copy(ArchiveLogMessage log) 
	{
    }



}
