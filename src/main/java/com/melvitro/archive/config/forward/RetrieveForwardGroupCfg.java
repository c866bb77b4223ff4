/*
 * Holds the settings of one retrieve-forward group. Fields start with defaults.
 * setRetrieveForwardGroupSettings overwrites them from a ConfigEntry, requires connect settings,
 * and, when SSL settings are given, initialises TLS on the socket factory built in the
 * constructor. toString and logSettings render the current values, and logSettings needs the
 * connect settings to be set first.
 */
package com.melvitro.archive.config.forward;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 *  Specifies how the query retrieves studies
 *
 */

public class RetrieveForwardGroupCfg {

	/**
	 * AEs to use to do a C-MOVE from 
	 */
	private String[] listCFindCMoveDest = new String[0];

	/**
	 * The name of the group
	 */
	private String groupName = "";

	/**
	 * Set through setRetrieveForwardGroupSettings, which refuses null. logSettings dereferences it
	 * without a check.
	 */
	private DcmConnectSettings connectSettings = null;
	/**
	 * Only assigned through the private setSslSettings. A null value means no TLS is initialised
	 * on the socket factory.
	 */
	private DcmSSLSettings sslSettings = null;
	/**
	 * Created once in the constructor, so it exists even when no SSL settings are configured.
	 */
	private DcmSrvSocketFac dcmSrvSocketFac = null;
	

	private  boolean threadedSearch = true;
	 
	/**
	 * Default 100. It is replaced from the int config key "allOtherOpenWaitTime" and widened to
	 * long.
	 */
	private  long allOtherOpenWaitTime = 100;  

	/**
	 * msec that the thread waits before deleting found rows
	 * This time extends on each new match by this time
	 */
	private  long allOtherWaitTime = 50;  

	

	/**
	 * Buffer size in the search stack - if size reached delete all 
	 * Entryies that are older as the found ones
	 */
	private int findBufferSize = 30;

	/**
	 * Default 5. It is declared long, unlike findBufferSize, but is loaded from an int config
	 * value.
	 */
	private long firstFindBufferSize = 5;
	/**
	 * Normal behaviour is to order the return 
	 *
	 * Ordering the return means cFind Params like take SeriesInstance only have an impact on
	 * the first find entry
	 * 
	 * IgnoreOrdering means the cFind will return all other found in the find Return afterwards, 
	 * regardless of the params
	 */
	private boolean ignoreOrdering = true;
	/**
	 * Default true. It is replaced from the boolean key "setOwnRetrieveAet".
	 */
	private boolean setOwnRetrieveAet = true;

	/**
	 * Building the socket factory here lets setSslSettings call initTLSConf without a null check.
	 * The factory constructor may throw, which is why this constructor declares Exception.
	 */
	public RetrieveForwardGroupCfg() throws Exception {
		super();
		this.dcmSrvSocketFac = new DcmSrvSocketFac();
	}

	
	public String getGroupName()
	{
		return groupName;
	}

	public String[] getListCFindCMoveDest() {
		return listCFindCMoveDest;
	}
	public void setListCFindCMoveDest(String[] listCFindCMoveDest) {
		this.listCFindCMoveDest = listCFindCMoveDest;
	}
	
	public DcmConnectSettings getConnectSettings()
	{
		return connectSettings;
	}
	public void setConnectSettings(DcmConnectSettings connectSettings)
	{
		this.connectSettings = connectSettings;
	}

	public DcmSSLSettings getSslSettings()
	{
		return sslSettings;
	}

	/**
	 * The field is assigned before initTLSConf runs. If TLS initialisation throws, sslSettings
	 * already holds the new value.
	 */
	private void setSslSettings(DcmSSLSettings sslSettings) throws Exception
	{
		this.sslSettings = sslSettings;
		if (sslSettings != null)
		{
			this.dcmSrvSocketFac.initTLSConf(sslSettings);
		}
	}


	@Override
	public String toString() {
		// Builds a multi-line dump with CRLF line endings, one name = value pair per line.
		StringBuffer sb = new StringBuffer(
		"\r\n------------------------ RetrieveForwardGroupCfg ------------------------\r\n" );
		sb.append( "allOtherOpenWaitTime = " + 
				this.allOtherOpenWaitTime + "\r\n");

		sb.append( "firstFindBufferSize = " + 
				this.firstFindBufferSize + "\r\n");

		sb.append( "setOwnRetrieveAet = " + 
				this.setOwnRetrieveAet + "\r\n");

		sb.append( "allOtherWaitTime = " + 
				this.allOtherWaitTime + "\r\n");

		sb.append( "threadedSearch = " + 
				this.threadedSearch + "\r\n");
		sb.append( "findBufferSize = " + 
				this.findBufferSize + "\r\n");
		sb.append( "ignoreOrdering = " + 
				this.ignoreOrdering + "\r\n");

		
		sb.append( "groupName = " + 
				this.groupName + "\r\n");
		
		
		
		// The array is rendered through the DcmDeviceCfg singleton's stringAtoString.
		sb.append("listCFindCMoveDest = " + 
				DcmDeviceCfg.getInstance().stringAtoString(listCFindCMoveDest) + "\r\n");
	
		sb.append("usedConnectSettings = " + 
	    		this.connectSettings  + "\r\n");
		sb.append("sslSettings = " + 
	    		this.sslSettings  + "\r\n");
	
		return sb.toString();
	} 
	
	public void logSettings( ArchiveLogMessage log)
	{
		// The group name is logged at fine level and every other value at finest.
		log.addFine(" ------------------------------- RetrieveForwardGroupCfg groupName = " + groupName);
		log.addFinest(" allOtherOpenWaitTime = " + allOtherOpenWaitTime);
		log.addFinest(" firstFindBufferSize = " + firstFindBufferSize);
		log.addFinest(" setOwnRetrieveAet = " + setOwnRetrieveAet);
		log.addFinest(" allOtherWaitTime = " + allOtherWaitTime);
		log.addFinest(" threadedSearch = " + threadedSearch);
		log.addFinest(" findBufferSize = " + findBufferSize);
		log.addFinest(" ignoreOrdering = " + ignoreOrdering);
		log.addFinest(" listCFindCMoveDest = " +DcmDeviceCfg.getInstance().stringAtoString(listCFindCMoveDest));
		// Throws NullPointerException if connect settings were never set, so call this only after
		// setRetrieveForwardGroupSettings has succeeded.
		this.connectSettings.logSettings(log);
		if (sslSettings != null)
		{
			this.sslSettings.logSettings(log);
			// Key store and trust store listings are logged only when SSL settings exist.
			log.addFinest(dcmSrvSocketFac.getListKeyStore());
			log.addFinest(dcmSrvSocketFac.getListTrustStore());
		}
		else
		{
			log.addFinest(" sslSettings = null");
		}
		
		
	
	}

	public DcmSrvSocketFac getDcmSrvSocketFac()
	{
		return dcmSrvSocketFac;
	}
	

	/**
	 * Reads the scalar keys first, then the destination list, then checks connect settings, then
	 * applies SSL. Because of this order, a null connectSettings throws only after the group
	 * values above have already been overwritten.
	 */
	public void setRetrieveForwardGroupSettings(ConfigEntry cfgE,
			DcmConnectSettings connectSettings, DcmSSLSettings sllSettings)
	throws Exception
	{
		setGroupName(cfgE.getStringValue("forwardGroupName"));
		setAllOtherOpenWaitTime(cfgE.getIntValue("allOtherOpenWaitTime"));
		setFirstFindBufferSize(cfgE.getIntValue("firstFindBufferSize"));
		setSetOwnRetrieveAet(cfgE.getBooleanValue("setOwnRetrieveAet"));
		setAllOtherWaitTime(cfgE.getIntValue("allOtherWaitTime"));
		
		setThreadedSearch(cfgE.getBooleanValue("threadedSearch"));
		setIgnoreOrdering(cfgE.getBooleanValue("ignoreOrdering"));

		setFindBufferSize(cfgE.getIntValue("findBufferSize"));

		
		String s = cfgE.getStringValue("CFindCMoveDestinations");
		
		// A value such as "AE1,AE2" becomes ["AE1","AE2"] with no trimming. A blank value keeps
		// the previous list, which is the empty default on first use.
		if (s.trim().length() > 0)
		{
			setListCFindCMoveDest(s.split(","));
		}
	
		if (connectSettings == null)
		{
			throw new Exception("tRetrieveForwardGroupCfg UsedConnectConfig == null >");
		}
		setConnectSettings(connectSettings);
		
		// Runs last, so TLS is set up only after all other settings were accepted. A null
		// sllSettings skips TLS initialisation.
		setSslSettings(sllSettings);
	
	}
	
	
	public void setGroupName(String groupName) 	{
		this.groupName = groupName;
	}


	public boolean isThreadedSearch() 	{
		return threadedSearch;
	}


	public void setThreadedSearch(boolean threadedSearch) 	{
		this.threadedSearch = threadedSearch;
	}


	public long getAllOtherOpenWaitTime() 	{
		return allOtherOpenWaitTime;
		}


	public void setAllOtherOpenWaitTime(long allOtherOpenWaitTime) 	{
		this.allOtherOpenWaitTime = allOtherOpenWaitTime;
		}


	public long getAllOtherWaitTime() 	{
		return allOtherWaitTime;
		}


	public void setAllOtherWaitTime(long allOtherWaitTime) 	{
		this.allOtherWaitTime = allOtherWaitTime;
		}


	

	public int getFindBufferSize() 	{
		return findBufferSize;
		}


	public void setFindBufferSize(int findBufferSize) 	{
		this.findBufferSize = findBufferSize;
		}

	public long getFirstFindBufferSize()
	{
		return firstFindBufferSize;
	}


	public void setFirstFindBufferSize(long firstFindBufferSize)
	{
		this.firstFindBufferSize = firstFindBufferSize;
	}


	public boolean isIgnoreOrdering()
	{
		return ignoreOrdering;
	}


	public void setIgnoreOrdering(boolean ignoreOrdering)
	{
		this.ignoreOrdering = ignoreOrdering;
	}


	public boolean isSetOwnRetrieveAet()
	{
		return setOwnRetrieveAet;
	}


	public void setSetOwnRetrieveAet(boolean setOwnRetrieveAet)
	{
		this.setOwnRetrieveAet = setOwnRetrieveAet;
	}

	
	
}
