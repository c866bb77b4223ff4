/*
 * Keeps one process-wide copy of the "TMEDConfig" module configuration and turns named sections of
 * it into string arrays for selection lists. Each getter except getGeneralCfgValue first calls
 * checkRefresh. That call reloads the configuration when none is held or the last attempt is too
 * old. The getter then reads one or more group/section nodes through getGeneralCfgValue and
 * collects one attribute value per entry. Several getters add a placeholder such as "no-converter"
 * or "no_connection" so a list can offer "none".
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;

import java.util.ArrayList;

public class GeneralCfgLoader {
	/**
	 * Set after every reload attempt, whether it succeeded or not.
	 */
	private static long lastLoadTime = 0;
	/**
	 * Cache lifetime in milliseconds; a call more than 5000 ms after the last attempt reloads.
	 */
	private static final int refreshTime = 5000;
    private static Configuration cfg = null;
    private static final String module = "TMEDConfig";

    /**
     * Uses getConfigurationFor on the first load and reloadConfigurationFor once a configuration
     * is held. Exceptions are printed and swallowed, so a failed load leaves cfg as it was,
     * possibly null, and the caller carries on.
     */
    private static void _loadProps(){
        try{            
            ConfigurationManager manager = new ConfigurationManager();            
            if (cfg == null)
                cfg = manager.getConfigurationFor(module,null);
            else
                cfg = manager.reloadConfigurationFor(module, null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
	//__SpiritConverters__
	public static String[] getConverters() throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entries = getGeneralCfgValue("SpiritConverters", "Hl7-Mdm-To-Xds-Converter");
		// One extra slot for the placeholder at index 0, and entry i goes to slot i+1, so
		// converters a and b give ["no-converter", a, b].
		String[] sa = new String[entries.length+1];
		sa[0] = "no-converter";
		for (int i=1; i<entries.length+1; i++){
			sa[i] = entries[i-1].getStringValue("Hl7ToMdmConverterName");
		}
		return sa;
	}
	
	//__SpiritHL7-FS-Import__
	public static String[] getHl7FsImporters() throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entries = getGeneralCfgValue("SpiritHL7-FS-Import", "SpiritHL7-FS-Import");
		// No placeholder here: one name per entry, so an empty section yields an empty array.
		String[] sa = new String[entries.length];
		for (int i=0; i<entries.length; i++){
			sa[i] = entries[i].getStringValue("Hl7FsImportName");
		}
		return sa;
	}
	
	//__SpiritXdsConnections__
	public static String[] getXdsConnections() throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entries = getGeneralCfgValue("SpiritAdapterClientConnections", "SpiritXdsConnections");
		// The placeholder goes last here. Entries fill slots 0..length-1 and "no_connection" takes
		// the final slot, so one connection x gives [x, "no_connection"].
		String[] sa = new String[entries.length+1];
		for (int i=0; i<entries.length; i++){
			sa[i] = entries[i].getStringValue("XdsConnectionName");
		}
		sa[sa.length-1] = "no_connection";
		return sa;
	}
	
	//__Spirit_X_Adapter
	public static String[] getAdapters() throws ConfigurationException{
		checkRefresh();
		// Reads seven sections of the Spirit-EHR-Adapter group; if any section node is absent,
		// getGeneralCfgValue throws and no list is returned.
		ConfigEntry[] entriesMdm = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-MDM-Adapter");
		ConfigEntry[] entriesAdt = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-ADT-Adapter");
		ConfigEntry[] entriesFw = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Forward-Adapter");
		ConfigEntry[] entriesQ = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Query-Adapter");
		ConfigEntry[] entriesDisp = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Dispatch-Adapter");
		ConfigEntry[] entriesLG_UPD = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-LG-UPD-Adapter");
		ConfigEntry[] cdaAdapter = getGeneralCfgValue("Spirit-EHR-Adapter", "CdaAdapter");
		String[] sa = new String[
		                         entriesMdm.length+
		                         entriesAdt.length+
		                         entriesFw.length+
		                         entriesQ.length+
		                         entriesDisp.length+
		                         entriesLG_UPD.length+
		                         cdaAdapter.length
		                         ];
		// cnt is the next free slot, shared by all seven loops, so names are concatenated in the
		// fixed order MDM, ADT, forward, query, dispatch, LG-UPD, CDA. For example, 2 MDM and 1
		// ADT entries fill slots 0-1 and then 2. Each section uses its own attribute key.
		int cnt = 0;
		for (int i=0; i<entriesMdm.length; i++){
			sa[cnt] = entriesMdm[i].getStringValue("Spirit-EHR-AdapterNameMDM");
			cnt++;
		}
		for (int i=0; i<entriesAdt.length; i++){
			sa[cnt] = entriesAdt[i].getStringValue("Spirit-EHR-AdapterNameADT");
			cnt++;
		}
		for (int i=0; i<entriesFw.length; i++){
			sa[cnt] = entriesFw[i].getStringValue("Spirit-EHR-AdapterNameFW");
			cnt++;
		}
		for (int i=0; i<entriesQ.length; i++){
			sa[cnt] = entriesQ[i].getStringValue("Spirit-EHR-AdapterNameQ");
			cnt++;
		}
		for (int i=0; i<entriesDisp.length; i++){
			sa[cnt] = entriesDisp[i].getStringValue("Spirit-EHR-AdapterNameDispatch");
			cnt++;
		}
		for (int i=0; i<entriesLG_UPD.length; i++){
			sa[cnt] = entriesLG_UPD[i].getStringValue("Spirit-EHR-AdapterNameLG-UPD");
			cnt++;
		}
		for (int i=0; i<cdaAdapter.length; i++){
			sa[cnt] = cdaAdapter[i].getStringValue("Spirit-CdaAdapter");
			cnt++;
		}
		return sa;
	}

	public static String[] getDispatchAdapters() throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entriesDisp = getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Dispatch-Adapter");
		// Reads only the dispatch section and puts "no_adapter" at index 0, shifting the names up
		// by one.
		String[] sa = new String[entriesDisp.length+1];
		sa[0] = "no_adapter";
		int cnt = 1;
		for (int i=0; i<entriesDisp.length; i++){
			sa[cnt] = entriesDisp[i].getStringValue("Spirit-EHR-AdapterNameDispatch");
			cnt++;
		}
		return sa;
	}
	
	/**
	 * Filters the SpiritXdsRepAdapter section by each entry's isInputAdapter flag. Any value of
	 * what other than 0, 1 or 2 adds no names, leaving only the optional "no_rep_adapter" head or
	 * an empty array. Every entry is logged whether or not it is selected.
	 */
	public static String[] getRepAdapters(int what, boolean addNoRepAdaEntry) throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entries = getGeneralCfgValue("SpiritXdsRepAdapter", "SpiritXdsRepAdapter");
		ArrayList list = new ArrayList();
		if (addNoRepAdaEntry)
			list.add("no_rep_adapter");
		for (int i=0; i<entries.length; i++){
			boolean isInputAda = entries[i].getBooleanValue("isInputAdapter");
			DcmSrvCfgCreator.getSysLog().info("XdsRepAda :"+entries[i].getStringValue("SpiritXdsRepAdapter_Name")+", isInputAda :"+isInputAda);
			if(what==0){//0 = gesamtes dokument
				list.add(entries[i].getStringValue("SpiritXdsRepAdapter_Name"));
				DcmSrvCfgCreator.getSysLog().info("GeneralCfgLoader.getRepAdapters(all) add "+entries[i].getStringValue("SpiritXdsRepAdapter_Name")+" , "+entries[i]);
			}
			else if (what==1 && isInputAda==true) {//1 = eingangsadapter werden zurueck gegeben
				list.add(entries[i].getStringValue("SpiritXdsRepAdapter_Name"));
				DcmSrvCfgCreator.getSysLog().info("GeneralCfgLoader.getRepAdapters(INPUT) add "+entries[i].getStringValue("SpiritXdsRepAdapter_Name")+" , "+entries[i]);
			}
			else if (what==2 && isInputAda==false){//2 = nicht eingangsadapter werden zurueck gegeben
				list.add(entries[i].getStringValue("SpiritXdsRepAdapter_Name"));
				DcmSrvCfgCreator.getSysLog().info("GeneralCfgLoader.getRepAdapters(no INPUT) add "+entries[i].getStringValue("SpiritXdsRepAdapter_Name")+" , "+entries[i]);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}
	
	public static String[] getHl7Fws() throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entries = getGeneralCfgValue("SpiritHL7-Forward", "SpiritHL7-Forward");		
		String[] sa = new String[entries.length+1];
		sa[0] = "no_hl7_forward";
		int cnt = 1;
		for (int i=0; i<entries.length; i++){
			sa[cnt] = entries[i].getStringValue("Hl7_Fw_Name");
			cnt++;
		}
		return sa;
	}
	
	public static String[] getHl7FwDomains() throws ConfigurationException{
		checkRefresh();
		ConfigEntry[] entries = getGeneralCfgValue("SpiritHL7-Forward", "SpiritHL7-Forward-Domain");		
		String[] sa = new String[entries.length];
		for (int i=0; i<entries.length; i++){
			sa[i] = entries[i].getStringValue("Hl7_FwDom_Name");			
		}
		return sa;
	}
    
	/**
	 * Synchronized so concurrent callers do not reload at the same time. With lastLoadTime at t, a
	 * call at t+6000 gives 6000 > 5000 and reloads. The timestamp is set even when loading failed.
	 * If cfg is still null, the next call retries at once; a failed reload of an existing cfg
	 * waits for the next interval.
	 */
	private synchronized static void checkRefresh() throws ConfigurationException{     
        if (cfg == null || (System.currentTimeMillis()-lastLoadTime) > refreshTime){
        	DcmSrvCfgCreator.getSysLog().info("............ checkRefresh ............... reload !!!!!!!!!");
        	_loadProps();
        	lastLoadTime = System.currentTimeMillis();        	
        }
        else
        	DcmSrvCfgCreator.getSysLog().info("............ checkRefresh ............... no reload !!!!!!!!!");
    }
    
    /**
     * Does not refresh, so it relies on an earlier checkRefresh having filled cfg. It throws
     * ConfigurationException when cfg is null or the {group, section} node is absent.
     */
    public static ConfigEntry[] getGeneralCfgValue(String group, String section) throws ConfigurationException{
        if (cfg==null)
            throw new ConfigurationException("ConfigPorps are null !!");
        ConfigNode cfgNode = cfg.getConfigNode(new String[] {group,section});
        if (cfgNode==null)
            throw new ConfigurationException("ConfigNode NOT found for group :"+group+", section :"+section);
        return cfgNode.getConfigEntries();
    }
}
