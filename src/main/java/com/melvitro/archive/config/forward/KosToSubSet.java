/*
 * Holds one rule's settings for turning a KO into a subset. The constructor resolves three
 * configured names into objects: an adapter from the DcmDeviceCfg singleton, an HL7 validation
 * config and an MDM-to-XDS mapping config. It fails if a non-empty name resolves to nothing. The
 * remaining fields (name, thread group, calling-AE filter, two flags) are stored as passed and
 * exposed through getters and setters.
 */
package com.melvitro.archive.config.forward;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationCfg;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationReader;
import com.melvitro.archive.config.device.DcmDeviceCfg;

public class KosToSubSet {
	
	/**
	 * Resolved from the adapter name in the constructor. It stays null when no name was
	 * configured.
	 */
	private  SpiritAdapter adpater = null;
	/**
	 * Resolved by Hl7ValidationReader from the configured name. It stays null when the name is
	 * absent.
	 */
	private Hl7ValidationCfg hl7Validation = null;
	/**
	 * Resolved by MdmXdsMappingReader from the configured name.
	 */
	private MdmToXdsMapCfg mdmToXdsMapping = null;
	private String name = null;

	private OnlyIfNotForward onlyIf = null;
	private String threadGroup = null;
	private boolean addDcmImgToKoOrderToFlusher = false;  
	private boolean notifyFwManagForKoOrder = false;  
	
	
	public boolean isAddDcmImgToKoOrderToFlusher()
	{
		return addDcmImgToKoOrderToFlusher;
	}
	public void setAddDcmImgToKoOrderToFlusher(boolean addDcmImgToKoOrderToFlusher)
	{
		this.addDcmImgToKoOrderToFlusher = addDcmImgToKoOrderToFlusher;
	}

	public boolean isNotifyFwManagForKoOrder()
	{
		return notifyFwManagForKoOrder;
	}
	public void setNotifyFwManagForKoOrder(boolean notifyFwManagForKoOrder)
	{
		this.notifyFwManagForKoOrder = notifyFwManagForKoOrder;
	}
	
	/**
	 * The String parameters adpater, hl7Validation and mdmToXdsMapping share names with the
	 * fields. Inside this constructor the bare names are the configured names and the
	 * this.-qualified ones are the resolved objects.
	 */
	public KosToSubSet(String name, String adpater, String hl7Validation,
			String mdmToXdsMapping,
			String threadGroup,
			OnlyIfNotForward onlyIf, boolean addDcmImgToKoOrderToFlusher,
			boolean notifyFwManagForKoOrder) throws Exception
	{
	
		super();
		this.addDcmImgToKoOrderToFlusher = addDcmImgToKoOrderToFlusher;
		this.notifyFwManagForKoOrder = notifyFwManagForKoOrder;
		
		this.name = name;		
		this.threadGroup = threadGroup;
		this.onlyIf = onlyIf;
		// All three lookups run before any check, so a lookup that throws ends construction before
		// the checks below are reached.
		this.adpater =  DcmDeviceCfg.getInstance().getAdapter(adpater);
		
		
		this.hl7Validation = Hl7ValidationReader.getValidationCfg(hl7Validation);
		this.mdmToXdsMapping = MdmXdsMappingReader.getMappingCfg(mdmToXdsMapping);

		// Only a non-empty name that resolves to null is an error; a null or "" name silently
		// leaves the field null. The checks run in order adapter, validation, mapping, so only the
		// first missing item is reported. For example, adapter "X" missing in rule "r1" gives
		// "KosToSubSet adapter not found >X . r1".
		if (adpater != null && adpater.length() > 0 && this.adpater == null)
		{
			throw new Exception("KosToSubSet adapter not found >" + adpater + " . " + name);
		}
		if (hl7Validation != null && hl7Validation.length() > 0 && this.hl7Validation == null)
		{
			throw new Exception("KosToSubSet hl7Validation not found >" + hl7Validation + " . " + name);
		}
		if (mdmToXdsMapping != null && mdmToXdsMapping.length() > 0 && this.mdmToXdsMapping == null)
		{
			throw new Exception("KosToSubSet mdmToXdsMapping not found >" + mdmToXdsMapping + " . " + name);
		}
	}
		
	
	public SpiritAdapter getAdpater()
	{
		return adpater;
	}


	public void setAdpater(SpiritAdapter adpater)
	{
		this.adpater = adpater;
	}


	public Hl7ValidationCfg getHl7Validation()
	{
		return hl7Validation;
	}


	public void setHl7Validation(Hl7ValidationCfg hl7Validation)
	{
		this.hl7Validation = hl7Validation;
	}


	public MdmToXdsMapCfg getMdmToXdsMapping()
	{
		return mdmToXdsMapping;
	}


	public void setMdmToXdsMapping(MdmToXdsMapCfg mdmToXdsMapping)
	{
		this.mdmToXdsMapping = mdmToXdsMapping;
	}


	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	public OnlyIfNotForward getOnlyIf()
	{
		return onlyIf;
	}
	public void setOnlyIf(OnlyIfNotForward onlyIf)
	{
		this.onlyIf = onlyIf;
	}
	
	
	public String getThreadGroup()
	{
		return threadGroup;
	}
	public void setThreadGroup(String threadGroup)
	{
		this.threadGroup = threadGroup;
	}
}
