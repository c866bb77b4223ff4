/*
 * Caches the "TMEDConfig" module configuration separately for each LDAP organization root and
 * turns named sections into string arrays. Each public getter passes checkRefresh(ldapConnection)
 * as an argument, so the refresh runs before the section is read. checkRefresh looks up the holder
 * for the connection's organization root in mapStoredConfigs. It replaces that holder with a
 * freshly loaded one when it is absent or older than refreshTime. getGeneralCfgValue then reads
 * the group/section node from that holder's configuration.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

import java.util.HashMap;

public class GeneralCfgLoader_new_ {
	private static final int refreshTime = 5000;
    private static final String module = "TMEDConfig";

    // stored configurations, keyed by organization root
    private static HashMap mapStoredConfigs = new HashMap();

    /**
     * Loads through a ConfigurationManager bound to the holder's own connection and stores the
     * result in the holder. Exceptions are printed and swallowed, leaving holder.cfg unchanged.
     */
    private static void _loadProps(MyLdapConectionObj ldapCon){
        try{            
            ConfigurationManager manager = new ConfigurationManager(ldapCon.ldapConnection);            
            if (ldapCon.cfg == null)
                ldapCon.cfg = manager.getConfigurationFor(module,null);
            else
                ldapCon.cfg = manager.reloadConfigurationFor(module, null);            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
    public static String[] getHl7Connections(LdapConnection ldapConnection) throws ConfigurationException{
        ConfigEntry[] entries = getGeneralCfgValue("SpiritAdapterClientConnections", "SpiritHL7Connections", checkRefresh(ldapConnection));
        // Names fill the front and "no_connection" takes the last slot, e.g. [h1, h2,
        // "no_connection"].
        String[] sa = new String[entries.length+1];
        for (int i=0; i<entries.length; i++){
            sa[i] = entries[i].getStringValue("HL7ConnectionName");
        }
        sa[sa.length-1] = "no_connection";
        return sa;
    }
	
    //__SpiritConverters__
    public static String[] getConverters(LdapConnection ldapConnection) throws ConfigurationException{    	
    	ConfigEntry[] entries = getGeneralCfgValue("SpiritConverters", "Hl7-Mdm-To-Xds-Converter", checkRefresh(ldapConnection));
    	// The placeholder sits at index 0, and entry i goes to slot i+1.
    	String[] sa = new String[entries.length+1];
    	sa[0] = "no-converter";
    	for (int i=1; i<entries.length+1; i++){
    		sa[i] = entries[i-1].getStringValue("Hl7ToMdmConverterName");
    	}
    	return sa;
    }
	
    //__SpiritHL7-FS-Import__
    public static String[] getHl7FsImporters(LdapConnection ldapConnection) throws ConfigurationException{
        ConfigEntry[] entries = getGeneralCfgValue("SpiritHL7-FS-Import", "SpiritHL7-FS-Import", checkRefresh(ldapConnection));
        String[] sa = new String[entries.length];
        for (int i=0; i<entries.length; i++){
            sa[i] = entries[i].getStringValue("Hl7FsImportName");
        }
        return sa;
    }
    
	//__SpiritXdsConnections__
    public static String[] getXdsConnections(LdapConnection ldapConnection) throws ConfigurationException{
        ConfigEntry[] entries = getGeneralCfgValue("SpiritAdapterClientConnections", "SpiritXdsConnections", checkRefresh(ldapConnection));
        String[] sa = new String[entries.length+1];
        for (int i=0; i<entries.length; i++){
            sa[i] = entries[i].getStringValue("XdsConnectionName");
        }
        sa[sa.length-1] = "no_connection";
        return sa;
    }
	
	//__Spirit_X_Adapter
    public static String[] getAdapters(LdapConnection ldapConnection) throws ConfigurationException{
        // Reads a single section, Spirit-EHR-Adapter inside the group of the same name, using the
        // one key Spirit-EHR-AdapterName.
        ConfigEntry[] entries = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-EHR-Adapter", checkRefresh(ldapConnection));
        String[] sa = new String[entries.length];
        for (int i=0; i<entries.length; i++){
            sa[i] = entries[i].getStringValue("Spirit-EHR-AdapterName");
        }
        return sa;
    }

    /**
     * Synchronized, which also serializes every access to mapStoredConfigs. A reload creates a new
     * holder stamped with the current time, loads into it and stores it even if loading failed.
     * Such a holder keeps a null cfg, so getGeneralCfgValue throws for that organization root
     * until the holder is over 5000 ms old and gets rebuilt.
     */
    private static synchronized MyLdapConectionObj checkRefresh(LdapConnection ldapConnection) throws ConfigurationException{ 
        MyLdapConectionObj cfg = (MyLdapConectionObj)mapStoredConfigs.get(ldapConnection.getOrganizationRoot());
        if (cfg == null || (System.currentTimeMillis()-cfg.lastLoadTime) > refreshTime){
            DcmSrvCfgCreator.getSysLog().info("............ checkRefresh ............... reload !!!!!!!!!"+ldapConnection.getOrganizationRoot());
            cfg = new MyLdapConectionObj(ldapConnection,System.currentTimeMillis(),null);          
            _loadProps(cfg);
            mapStoredConfigs.put(ldapConnection.getOrganizationRoot(), cfg);
        }
        else
            DcmSrvCfgCreator.getSysLog().info("............ checkRefresh ............... no reload !!!!!!!!!"+ldapConnection.getOrganizationRoot());
        return cfg;
    }

    /**
     * A null holder, or one whose configuration failed to load, is rejected here. An absent node is not turned into a
     * ConfigurationException as GeneralCfgLoader does.
     */
    private static ConfigEntry[] getGeneralCfgValue(String group, String section, MyLdapConectionObj cfg) throws ConfigurationException{
        if (cfg==null || cfg.cfg==null)
            throw new ConfigurationException("ConfigPorps are null !!");
        return cfg.cfg.getConfigNode(new String[] {group,section}).getConfigEntries();
    }
    
}
