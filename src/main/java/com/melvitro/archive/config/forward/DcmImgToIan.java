/*
 * Holds one rule's settings for building an IAN order from stored images: a rule name, two flags,
 * the destination AE titles, a thread group and a calling-AE filter. The constructor turns the
 * comma-separated destination string into an array. All other members just get or set these
 * values.
 */
package com.melvitro.archive.config.forward;

public class DcmImgToIan {
	
	private String name = null;
	private boolean addDcmImgToIanOrderToFlusher = false;   
	private boolean notifyFwManagForIanOrder = false;
	private String[] dstAets = null;
	
	private String threadGroup = null;
	private OnlyIfNotForward onlyIf = null;
	
	

	public DcmImgToIan(String name,
			boolean addDcmImgToIanOrderToFlusher,
			boolean notifyFwManagForIanOrder, String dstAets,
			String threadGroup,
			OnlyIfNotForward onlyIf) throws Exception
	{
		super();
		this.name = name;
		this.addDcmImgToIanOrderToFlusher = addDcmImgToIanOrderToFlusher;
		this.notifyFwManagForIanOrder = notifyFwManagForIanOrder;
		// The split does not trim, so "AE1, AE2" yields "AE1" and " AE2". An empty string yields
		// one empty entry, and a null argument throws NullPointerException here.
		this.dstAets =  dstAets.split(",");
		this.onlyIf = onlyIf;
		this.threadGroup = threadGroup;
	}
	
	public boolean isAddDcmImgToIanOrderToFlusher()
	{
		return addDcmImgToIanOrderToFlusher;
	}
	public void setAddDcmImgToIanOrderToFlusher(
			boolean addDcmImgToIanOrderToFlusher)
	{
		this.addDcmImgToIanOrderToFlusher = addDcmImgToIanOrderToFlusher;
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
	public boolean isNotifyFwManagForIanOrder()
	{
		return notifyFwManagForIanOrder;
	}
	public void setNotifyFwManagForIanOrder(boolean notifyFwManagForIanOrder)
	{
		this.notifyFwManagForIanOrder = notifyFwManagForIanOrder;
	}
	public String[] getDstAets()
	{
		return dstAets;
	}
	/**
	 * Unlike the constructor, this stores an already split array exactly as given.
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
	
}
