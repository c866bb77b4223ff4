/*
 * Holds one rule's settings for building a KO order from stored images: a rule name, two flags,
 * the destination AE titles, a thread group, a calling-AE filter and an optional alternative
 * retrieve AE title. The constructor splits the comma-separated destination string into an array.
 * Every other member only reads or replaces one field. An instance can be paired with a
 * KosToSubSet rule through DcmImgToKosToSubSetRunning.
 */
package com.melvitro.archive.config.forward;

public class DcmImgToKos {
	
	private String name = null;
	private boolean addDcmImgToKoOrderToFlusher = false;   
	private boolean notifyFwManagForKoOrder = false;
	private String[] dstAets = null;
	/**
	 * Stored as passed, with no check, so it may be null or empty.
	 */
	private String alternativeRetrieveAet =null;
	
	private String threadGroup = null;
	private OnlyIfNotForward onlyIf = null;
	
	

	public DcmImgToKos(String name,
			boolean addDcmImgToKoOrderToFlusher,
			boolean notifyFwManagForKoOrder, String dstAets,
			String threadGroup,
			OnlyIfNotForward onlyIf, String alternativeRetrieveAet) throws Exception
	{
		super();
		this.name = name;
		this.alternativeRetrieveAet = alternativeRetrieveAet;
		this.addDcmImgToKoOrderToFlusher = addDcmImgToKoOrderToFlusher;
		this.notifyFwManagForKoOrder = notifyFwManagForKoOrder;
		
		
		// Splits on commas without trimming: "A,B" gives two entries and "" gives one empty entry.
		// A null string throws NullPointerException.
		this.dstAets =  dstAets.split(",");
		this.onlyIf = onlyIf;
		this.threadGroup = threadGroup;
	}
	
	public boolean isAddDcmImgToKoOrderToFlusher()
	{
		return addDcmImgToKoOrderToFlusher;
	}
	public void setAddDcmImgToKoOrderToFlusher(
			boolean addDcmImgToKoOrderToFlusher)
	{
		this.addDcmImgToKoOrderToFlusher = addDcmImgToKoOrderToFlusher;
	}
	public OnlyIfNotForward getOnlyIf()
	{
		return onlyIf;
	}
	public void setOnlyIf(OnlyIfNotForward onlyIf)
	{
		this.onlyIf = onlyIf;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public boolean isNotifyFwManagForKoOrder()
	{
		return notifyFwManagForKoOrder;
	}
	public void setNotifyFwManagForKoOrder(boolean notifyFwManagForKoOrder)
	{
		this.notifyFwManagForKoOrder = notifyFwManagForKoOrder;
	}
	public String[] getDstAets()
	{
		return dstAets;
	}
	/**
	 * Takes a ready array, bypassing the split done in the constructor.
	 */
	public void setDstAets(String[] dstAets)
	{
		this.dstAets = dstAets;
	}

	public String getThreadGroup()
	{
		return threadGroup;
	}

	public void setThreadGroup(String threadGroup)
	{
		
		this.threadGroup = threadGroup;
	}

	public String getAlternativeRetrieveAet()
	{
		return alternativeRetrieveAet;
	}

	public void setAlternativeRetrieveAet(String alternativeRetrieveAet)
	{
		this.alternativeRetrieveAet = alternativeRetrieveAet;
	}
	
}
