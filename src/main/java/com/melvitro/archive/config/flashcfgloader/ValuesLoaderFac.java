/*
 * Serves lists of configuration names, each read from a group/section node of the device
 * configuration and held in a static cache for cacheTime milliseconds. The public synchronized
 * getters pass a cache key, the node path and the entry key to getMultiValues or getStringValue.
 * These return the cached value while it is fresh; otherwise they re-read the device configuration
 * through ConfigurationManager, store the result with a timestamp in mapCfgSave and return it. AE
 * titles use their own cache in aets. The XDS and HL7 connection maps are passed straight through
 * to AdapterValuesLoaderFac. clear() drops the AE titles and every cached list.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dicom.dataobjects.DicomAETitle;
import com.lanbelor.configuration.dicom.manager.DicomAETitleManager;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;

import java.util.HashMap;
import java.util.Map;

public class ValuesLoaderFac {
    
    /**
     * Cache lifetime in milliseconds, shared by the AE-title cache and every entry in mapCfgSave:
     * a value loaded at time 1000 is reused through 10999 and re-read from 11000 on.
     */
    private static int cacheTime = 10000;
    /**
     * Last AE-title list read; it is null until the first successful load or after clear(), and
     * lastAetSearch holds its load time.
     */
    private static DicomAETitle[] aets = null;
    private static long lastAetSearch = 0;
    private static long lastHl7ConnSearch = 0;
    private static long lastXdsConnSearch = 0;
    
    private static final String SSL_CONFIG = "SSL_CONFIG";
    private static final String STGCMT_CONFIG = "STGCMT_CONFIG";
    private static final String STORE_CONFIG = "STORE_CONFIG";
    private static final String STORE_CONTAINER_CONFIG = "STORE_CONTAINER_CONFIG";
    private static final String MOVE_CONFIG = "MOVE_CONFIG";
    private static final String CONNECTION_CONFIG = "CONNECTION_CONFIG";
    private static final String MANDANT_CONFIG = "MANDANT_CONFIG";
    private static final String STORE_FORWARD_CONFIG = "STORE_FORWARD_CONFIG";
    private static final String RETRIEVE_FORWARD_CONFIG = "RETRIEVE_FORWARD_CONFIG";
    private static final String STORE_CONTAINER_PATH = "STORE_CONTAINER_PATH";
    private static final String PIX_CONNECTION_NAMES = "PIX_CONNECTION_NAMES";
    private static final String CompressRoles = "CompressRoles";
    
    /**
     * Cache of loaded values keyed by the name passed to getMultiValues or getStringValue, with a
     * companion entry under name + "_time" holding the load time as a Long.
     */
    private static HashMap mapCfgSave = new HashMap();
    private static HashMap mapHl7ConnCfg = new HashMap();
    
    /**
     * Puts NO_PIX_CONNECT first, ahead of the configured names, so {"a","b"} becomes
     * {"NO_PIX_CONNECT","a","b"} and an empty configuration still yields one entry; the result is
     * a new array, so the cached one is left unchanged.
     */
    public static synchronized String[] getPixConnectionNames() throws Exception{
        String[] pix = getMultiValues(PIX_CONNECTION_NAMES, "PacsPixConnections", "PixConnections", "PixConnectionName");
        String[] pixNew = new String[pix.length+1];
        pixNew[0] = "NO_PIX_CONNECT";
        for(int i=0;i<pix.length;i++)
            pixNew[i+1] = pix[i];
        return pixNew;
    }
    
    public static synchronized String[] getStoreContainerPathes() throws Exception{
        return getMultiValues(STORE_CONTAINER_PATH, "General", "StoreContainers", "SeriesContainer");
    }
    
    public static synchronized String[] getCntSysReports() throws Exception{
        return getMultiValues("CntReports", "SystemReport", "CntReport", "cntReportName");
    }
    
    public static synchronized String[] getStoreForwardGroups() throws Exception{
        return getMultiValues(STORE_FORWARD_CONFIG, "Forward", "StoreForwardGroups", "forwardGroupName");
    }
    
    public static synchronized String[] getRetriveForwardGroups() throws Exception{
        return getMultiValues(RETRIEVE_FORWARD_CONFIG, "Forward", "RetrieveForwardGroups", "forwardGroupName");
    }
    
    public static synchronized String[] getConnectionConfigs() throws Exception{
        return getMultiValues(CONNECTION_CONFIG, "NetworkSettings", "ConnectionConfig", "ConnectionConfigName");
    }
    
    public static synchronized String[] getMoveConfigs() throws Exception{
        return getMultiValues(MOVE_CONFIG, "AeSettings", "MoveConfig", "MoveConfigName");
    }
    
    /**
     * Same prepend pattern as getPixConnectionNames, with no_ssl as the first choice in a new
     * array.
     */
    public static synchronized String[] getSSLConfigs() throws Exception{
        String[] sslSettings = getMultiValues("SSL_CONFIG", "NetworkSettings", "SSLConfig", "SSLConfigName");
        String[] sslSettingsNew = new String[sslSettings.length+1];
        sslSettingsNew[0] = "no_ssl";
        for(int i=0;i<sslSettings.length;i++)
            sslSettingsNew[i+1] = sslSettings[i];
        return sslSettingsNew;
    }
    
    public static synchronized String[] getStgCmtConfigs() throws Exception{
        return getMultiValues(STGCMT_CONFIG, "AeSettings", "StgCmtConfig", "StgCmtConfigName");
    }
    
    public static synchronized String[] getStoreConfigs() throws Exception{
        return getMultiValues(STORE_CONFIG, "AeSettings", "StoreConfig", "StoreConfigName");
    }
    
    public static synchronized String[] getStoreContainerConfigs() throws Exception{
        return getMultiValues(STORE_CONTAINER_CONFIG, "General", "StoreContainers", "SeriesContainerName");
    }
    
    public static synchronized String[] getStoreContainerGroupConfigs() throws Exception{
        // Uses the addDefault overload, so NO_CONTAINER_GROUP is placed at index 0 of the cached
        // array itself rather than in a copy.
        return getMultiValues("STORE_CONTAINER_CONFIG_GROUP", "General", "StoreContainerGroups", "StoreContainerGroupName", "NO_CONTAINER_GROUP");
    }
    
    public static synchronized String[] getDcmDsGroupMapperConfigs() throws Exception{
        return getMultiValues("DS_GROUP_MAPPINGS", "DsMapping", "DsMappingGrroup", "DsMappingGroupName");
    }
    
    public static synchronized String[] getDcmDsTagMapperConfigs() throws Exception{
        return getMultiValues("DS_TAG_MAPPINGS", "DsMapping", "DsTagMapping", "DsTagMappingName");
    }
    
    public static synchronized String[] getKosToSubSetCfgs() throws Exception{
        return getMultiValues("KosToSubSetCfgs", "Forward", "kos_to-XdsSubmissenSet", "Kos-toXdsSubName");
    }
    
    public static synchronized String[] getDcmImgToKosCfgs() throws Exception{
        return getMultiValues("DcmImgToKosCfgs", "Forward", "DcmImg-to-KOS", "DcmImg-to-KosName");
    }
    
    public static synchronized String[] getDcmImgToIanCfgs() throws Exception{
        return getMultiValues("DcmImgToIanCfgs", "Forward", "DcmImg-to-IAN", "DcmImg-to-IanName");
    }
    
    public static synchronized String[] getMwlForwardCfgs() throws Exception{
        return getMultiValues("WS-WorklistForwardCfgs", "Forward", "WS-WorklistForward", "WS-WorklistForwardName");
    }
    
    /**
     * The cache key is CompressRoles plus the section, so each section is cached and timed
     * separately; the single CompressRoleName value of that section is returned.
     */
    public static synchronized String getCompressRolesConfigs(String section) throws Exception{
        return getStringValue(CompressRoles+section, CompressRoles, section, "CompressRoleName");
    }
    
    public static synchronized String[] getAllMandant() throws Exception{
        return getMultiValues(MANDANT_CONFIG, "Mandant", "Mandant", "Mandant");
    }
    
    /**
     * Returns the cached AE titles while they are younger than cacheTime; otherwise it asks
     * DicomAETitleManager for the unique list and restamps lastAetSearch. On failure the exception
     * is only printed, and the previous array (or null if none was loaded yet) is returned.
     * lastAetSearch stays old in that case, so the next call tries the load again.
     */
    public static synchronized DicomAETitle[] getAllAets(){
    	try
    	{
            if (aets != null && (System.currentTimeMillis() - lastAetSearch) < cacheTime)
            {
                DcmSrvCfgCreator.getSysLog().info("\n\n\n\nValuesLoaderFac getAllAets from cache !!!\n\n\n\n");
                return aets;
            }
            
            DcmSrvCfgCreator.getSysLog().info("\n\n\n\nValuesLoaderFac getAllAets from ldap !!!\n\n\n\n");
            DicomAETitleManager aETitleManager = new DicomAETitleManager();
            aets = aETitleManager.getUniqueAETitleList();
            lastAetSearch = System.currentTimeMillis();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        return aets;
    }

    /**
     * Overload that adds no default entry in front of the loaded values.
     */
    private static String[] getMultiValues(String name, String group, String section, String key) throws Exception{
        return getMultiValues(name, group, section, key, null);
    }
    
    /**
     * A cached array is returned only when it exists and is younger than cacheTime; a missing
     * _time entry counts as load time 0, which forces a reload.
     */
    private static String[] getMultiValues(String name, String group, String section, String key, String addDefault) throws Exception{
        String[] values = (String[])mapCfgSave.get(name);
        Long time 		= (Long)mapCfgSave.get(name + "_time");
        
        long lastLoad = 0;
        
        if (time != null)
            lastLoad = time.longValue();        
        
        if ((values != null) && ((System.currentTimeMillis() - lastLoad) < cacheTime))
        {
            DcmSrvCfgCreator.getSysLog().info("\n\n\n\nValuesLoaderFac load " + name + " from cache !!!\n\n\n\n");
            return values;
        }
        
        DcmSrvCfgCreator.getSysLog().info("\n\n\n\nValuesLoaderFac load " + name + " from ldap !!!\n\n\n\n");
        
        //for reload the new configuration values
        ConfigurationManager manager = new ConfigurationManager();
        
        // On a miss, the device configuration is fetched the first time and reloaded on later
        // misses. The result is handed to DcmSrvCfgLoader and read back from there, so every cache
        // miss refreshes the configuration it holds before the node is read.
        if(DcmSrvCfgLoader.getAdditionalDeviceConfig() == null)
        	DcmSrvCfgLoader.setAdditionalDeviceConfig(manager.getConfigurationFor(DcmSrvCfgLoader.getDeviceName()));
        else
        	DcmSrvCfgLoader.setAdditionalDeviceConfig(manager.reloadConfigurationFor(DcmSrvCfgLoader.getDeviceName()));

        // Reads the entries under the node path {group, section}, for example
        // AeSettings/MoveConfig for getMoveConfigs, and takes the value of key from each entry.
        ConfigEntry[] configEntries = DcmSrvCfgLoader.getAdditionalDeviceConfig().getConfigNode(new String[]{group, section}).getConfigEntries();
        
        // With a default, slot 0 holds it and the entries shift by one: two entries plus
        // NO_CONTAINER_GROUP give a three-element array.
        int defAdd = (addDefault != null) ? 1 : 0;
        
        values = new String[configEntries.length+defAdd];
        
        if(addDefault != null)
            values[0] = addDefault;

        // An entry whose key cannot be read is printed and skipped, which leaves a null at its
        // index in the returned and cached array.
        for (int i = 0; i < configEntries.length; i++)
    		try
            {
                if (i < configEntries.length)
                    values[i + defAdd] = configEntries[i].getStringValue(key);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}

        // The timestamp is taken after loading, so the cacheTime window starts when the read
        // finished.
        lastLoad = System.currentTimeMillis();

        // The same array instance is stored and returned, so later cache hits give every caller
        // this one array.
        mapCfgSave.put(name, values);
        mapCfgSave.put(name + "_time", new Long(lastLoad));

        return values;
    }

    /**
     * Single-value counterpart of getMultiValues, with the same cache and reload steps; a null
     * result is stored but never counts as a hit, so a missing value is re-read on every call.
     */
    private static String getStringValue(String name, String group, String section, String key) throws Exception{
        String value = (String) mapCfgSave.get(name);
        Long time = (Long) mapCfgSave.get(name + "_time");

        long lastLoad = 0;

        if (time != null)
        {
            lastLoad = time.longValue();
        }
        
        if ((value != null) && ((System.currentTimeMillis() - lastLoad) < cacheTime))
        {
            DcmSrvCfgCreator.getSysLog().info("\n\n\n\nValuesLoaderFac load " + name + " from cache !!!\n\n\n\n");
            return value;
        }
        
        DcmSrvCfgCreator.getSysLog().info("\n\n\n\nValuesLoaderFac load " + name + " from ldap !!!\n\n\n\n");

        //for reload the new configuration values
        ConfigurationManager manager = new ConfigurationManager();

        if (DcmSrvCfgLoader.getAdditionalDeviceConfig() == null)
        {
        	DcmSrvCfgLoader.setAdditionalDeviceConfig(manager.getConfigurationFor(DcmSrvCfgLoader.getDeviceName(), null));
        }
        else
        {
        	DcmSrvCfgLoader.setAdditionalDeviceConfig(manager.reloadConfigurationFor(DcmSrvCfgLoader.getDeviceName()));
        }

        // Reads key directly from group and section instead of iterating over a node's entries.
        value = DcmSrvCfgLoader.getAdditionalDeviceConfig().getStringValue(group, section, key);
        lastLoad = System.currentTimeMillis();

        mapCfgSave.put(name, value);
        mapCfgSave.put(name + "_time", new Long(lastLoad));

        return value;
    }


    /**
     * get configuration of the XDS source connections
     * @return map with the configured connections
     * @throws Exception
     */

    public static HashMap getMapXdsSourceConnections(boolean useChache) throws Exception{
        // No caching happens in this class; useChache is passed on unchanged.
        return AdapterValuesLoaderFac.getMapXdsSourceConnections(useChache);
    }
    
    /**
     * get configuration of the XDS consumer connections
     * @return map with the configured connections
     * @throws Exception
     */
    public static Map getMapXdsConsumerConnections(boolean useChache) throws Exception{
        return AdapterValuesLoaderFac.getMapXdsConsumerConnections(useChache);
    }
    
    /**
     * returns map with the configured HL7 connections
     */
    public static HashMap getMapHl7Connections(boolean useCache) throws Exception{
            return AdapterValuesLoaderFac.getMapHl7Connections(useCache);
    }
    
    /**
     * Removes the AE-title array and all cached values together with their _time entries, so every
     * getter reloads on its next call.
     */
    public static void clear()
    {
        aets = null;
        mapCfgSave.clear();
    }    
}
