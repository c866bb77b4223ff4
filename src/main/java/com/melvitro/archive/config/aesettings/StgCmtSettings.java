/*
 * Holds the storage commitment settings read from one config entry. These are the configuration
 * name, two database flush flags, a thread group name, and the StgCmtFLFind mode.
 * setStgCmtSettings maps the mode text to one of the three FLFind_ constants, and
 * getUsedFLFindImpl returns that constant. For DD and LTS it also records the type in flFindType.
 * toString and logSettings print the values that were read.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.log.ArchiveLogMessage;

public class StgCmtSettings
{
	private String StgCmtConfigName;
	private String flFindType;
	private String flFindImplS;

	private String threadGr;

	/**
	 * Stays -1 until setStgCmtSettings has mapped a known mode.
	 */
	private int flFindImpl = -1;
	/**
	 * Values returned by getUsedFLFindImpl: CALLED gives 0, DD and LTS give 1, and ANY gives 2.
	 */
	public static final int FLFind_CALLED = 0;
	public static final int FLFind_TYPE = 1;
	public static final int FLFind_ANY = 2;
	

	private boolean FlushToDBOnStorageCommitment;
	private boolean AddStgCmtOrderToDBFlusher;
	
	
	public boolean isAddStgCmtOrderToDBFlusher()
	{
		return AddStgCmtOrderToDBFlusher;
	}

	public void setAddStgCmtOrderToDBFlusher(boolean addStgCmtOrderToDBFlusher)
	{
		AddStgCmtOrderToDBFlusher = addStgCmtOrderToDBFlusher;
	}


	public boolean isFlushToDBOnStorageCommitment()
	{
		return FlushToDBOnStorageCommitment;
	}


	public void setFlushToDBOnStorageCommitment(boolean flushToDBOnStorageCommitment)
	{
		FlushToDBOnStorageCommitment = flushToDBOnStorageCommitment;
	}


	public String getStgCmtConfigName()
	{
		return StgCmtConfigName;
	}


	public void setStgCmtConfigName(String stgCmtConfigName)
	{
		StgCmtConfigName = stgCmtConfigName;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("\r\n------------------------ StgCmtSettings ------------------------\r\n");
		sb.append("StgCmtConfigName = "+StgCmtConfigName+"\r\n");
		sb.append("FlushToDBOnStorageCommitment = "+FlushToDBOnStorageCommitment+"\r\n");
		sb.append("AddStgCmtOrderToDBFlusher = "+AddStgCmtOrderToDBFlusher+"\r\n");
		sb.append("AddStgCmtOrderToDBFlusher = "+AddStgCmtOrderToDBFlusher+"\r\n");
		sb.append("flFindImplS = "+flFindImplS+"\r\n");
		sb.append("flFindType = "+flFindType+"\r\n");
		return sb.toString();
	}
	
	
	public void logSettings(ArchiveLogMessage log)
	{
		log.addFine(" ------------------------------- StgCmtSettings StgCmtConfigName = "+StgCmtConfigName);
		log.addFinest(" FlushToDBOnStorageCommitment = "+FlushToDBOnStorageCommitment);
		log.addFinest(" AddStgCmtOrderToDBFlusher = "+AddStgCmtOrderToDBFlusher);
		log.addFinest(" flFindImplS = "+flFindImplS);
		log.addFinest(" flFindType = "+flFindType);
	}
	
	
	public void setStgCmtSettings(ConfigEntry cfgE) throws Exception
	{
		setStgCmtConfigName(cfgE.getStringValue("StgCmtConfigName"));
		setAddStgCmtOrderToDBFlusher(cfgE.getBooleanValue("AddStgCmtOrderToDBFlusher"));
		setFlushToDBOnStorageCommitment( cfgE.getBooleanValue("FlushToDBOnStorageCommitment"));
		setThreadGr(cfgE.getStringValue("StgCmtThreadGroup"));
		
		// The raw text is kept for printing. If the value is missing, the equals call below throws
		// a NullPointerException.
		this.flFindImplS = cfgE.getStringValue("StgCmtFLFind");
		
		if (flFindImplS.equals("CALLED"))
		{
			this.flFindImpl = StgCmtSettings.FLFind_CALLED;
		}
		else
		{
			// DD and LTS share FLFind_TYPE and are told apart only by flFindType. CALLED and ANY
			// leave flFindType null.
			if (flFindImplS.equals("DD"))
			{
				this.flFindType = "DD";
				this.flFindImpl = StgCmtSettings.FLFind_TYPE;
			}
			else
			{
				if (flFindImplS.equals("LTS"))
				{
					this.flFindType = "LTS";
					this.flFindImpl = StgCmtSettings.FLFind_TYPE;
				}
				else
				{
					if (flFindImplS.equals("ANY"))
					{
						this.flFindImpl = StgCmtSettings.FLFind_ANY;
					}
					else
					{
						// The message appends toString, so the values already read show up next to
						// the unknown mode text.
						throw new Exception("StgCmtSettings unknown flFindImpl >"+flFindImplS+" \n"+this);
					}
				}
			}
		}
	}

	public int getUsedFLFindImpl()
	{
		return flFindImpl;		
	}

	/**
	 * Gives "DD" or "LTS" only after one of those modes was configured, and null otherwise.
	 */
	public String getFlFindType()
	{
		return flFindType;
	}

	public String getThreadGr()
	{
		return threadGr;
	}

	public void setThreadGr(String threadGr)
	{
		this.threadGr = threadGr;
	}

}
