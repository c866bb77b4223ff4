/*
 * Holds one rule's settings for sending SCN messages for stored images: a name, a flusher flag, a
 * notify flag, a thread group, the destination AE titles and a calling-AE filter. Unlike the IAN
 * and KO rules, it takes the destinations already as an array.
 */
package com.melvitro.archive.config.forward;

public class DcmImgToScn {
	
	private String name = null;
	private boolean addOrderToFlusher = false;   
	private boolean notifyFwManag = false;
	
	private String threadGroup = null;
	private String[] scnDstAets = null;
	private OnlyIfNotForward onlyIf = null;

	/**
	 * Declares no checked exception and performs no validation. Any argument, including the
	 * destination array and the filter, may be null.
	 */
	public DcmImgToScn(String name, boolean addOrderToFlusher,
			boolean notifyFwManag, String threadGroup,
			String[] scnDstAets, OnlyIfNotForward onlyIf)
	{
		this.name = name;
		this.addOrderToFlusher = addOrderToFlusher;
		this.notifyFwManag = notifyFwManag;
		this.threadGroup = threadGroup;
		// Stored as given, with no split or copy.
		this.scnDstAets = scnDstAets;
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
	public boolean isAddOrderToFlusher()
	{
		return addOrderToFlusher;
	}
	public void setAddOrderToFlusher(boolean addOrderToFlusher)
	{
		this.addOrderToFlusher = addOrderToFlusher;
	}
	public boolean isNotifyFwManag()
	{
		return notifyFwManag;
	}
	public void setNotifyFwManag(boolean notifyFwManag)
	{
		this.notifyFwManag = notifyFwManag;
	}
	public String getThreadGroup()
	{
		return threadGroup;
	}
	public void setThreadGroup(String threadGroup)
	{
		this.threadGroup = threadGroup;
	}
	public String[] getScnDstAets()
	{
		return scnDstAets;
	}
	public void setScnDstAets(String[] scnDstAets)
	{
		this.scnDstAets = scnDstAets;
	}
	public OnlyIfNotForward getOnlyIf()
	{
		return onlyIf;
	}
	public void setOnlyIf(OnlyIfNotForward onlyIf)
	{
		this.onlyIf = onlyIf;
	}
	
	

}
