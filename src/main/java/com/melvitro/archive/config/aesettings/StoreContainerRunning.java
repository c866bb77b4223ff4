/*
 * Chooses the storage container that the next write goes to, from a fixed, non-empty array. In
 * round-robin mode a shared cursor moves through the array. In size mode the container with the
 * most free disk space is chosen. Either way, the chosen container must pass its reserved-space
 * check, and a failed check throws an exception. usedFLType is copied from the first container
 * when the object is built.
 */
package com.melvitro.archive.config.aesettings;

import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.os.diskinfo.DiskInfo;

import org.apache.log4j.Category;

public class StoreContainerRunning 
{
	private	StoreContainer[] containers = null;
	/**
	 * Index of the next container for round-robin. It always lies between 0 and containers.length
	 * - 1 because handleActContainerRoundRobin wraps it.
	 */
	private int actUsedContainer = 0;
	private boolean isRoundRobin = true;
	private String usedFLType = "";
	
	private static Category sysLog = Category.getInstance("spirit.archive.StoreContainer");
	
	public StoreContainerRunning(StoreContainer[] containers,boolean isRoundRobin) throws Exception
	{
		this.containers = containers;
		this.isRoundRobin = isRoundRobin;
		if (containers == null || containers.length == 0)
		{
			throw new Exception("StoreContainerRunning conainer is empty !!!");
		}
		// Only the first container's type is taken, and the other containers are not compared.
		usedFLType = containers[0].getUsedFlType();
	}
	
	public StoreContainer[] getContainers() 
	{
		return containers;
	}

	public StoreContainer getBestMnt (ArchiveLogMessage log) throws Exception
	{
		StoreContainer container = null;

		// Round-robin makes at most containers.length attempts, starting at the shared cursor.
		// Concurrent callers also move the cursor, so one call can skip containers or try the same
		// container twice.
		if (isRoundRobin)
		{
			for (int i = 0; i < containers.length; i++) 
			{
				container = this.handleActContainerRoundRobin();
				try
                {
					if (log.shouldLogFine()) log.fine("StoreContainerRunning->getBestMnt for >>> ROUND-ROBIN <<< :"+container.getSeriesContainerName());
					// The free space of the picked container is measured and compared against its reservation.
					checkReservedDiskSpace(container, DiskInfo.diskFree(container.getSeriesContainer()), log);
					return(container);
	                
                } catch (Exception e)
                {
                	// A container that fails the check is only logged, and the loop moves on to
                	// the next one.
                	log.warn("StoreContainerRunning->getBestMnt.checkReservedDiskSpace ERROR :" + e.getMessage() + ",  >>> ROUND-ROBIN <<<  try next container ..." );
                }
			}
			// Reached when every attempt has failed its reserved-space check.
			throw 	new Exception("StoreContainerRunning->getBestMnt - no container with enough space left for RoundRobin");
		}
		else
		{
			// Size mode has no fallback: if the emptiest container fails its reservation, the
			// exception goes straight to the caller.
			container = this.handleActContainerSize(log);
			if (log.shouldLogFine()) log.fine("StoreContainerRunning->getBestMnt for >>> SIZE <<< :"+container.getSeriesContainerName());
		}
		
		return(container);
	}

	/**
	 * To determine the actual Container we get the DISK-FREE() for all
	 * container and use the conainer with the highest free-space left.
	 * @return the used container.
	 * @throws Exception
	 */
	private StoreContainer handleActContainerSize(ArchiveLogMessage log) throws Exception
	{
		// last starts at 0, so only a container with positive free space can be chosen. A later
		// container must have strictly more space to win, so on a tie the earlier container is
		// kept.
		long free, last = 0;
		long stop = System.currentTimeMillis();
		
		// A single container is returned after checking its measured free space.
		if (this.containers.length == 1) 
		{
			checkReservedDiskSpace(containers[0], DiskInfo.diskFree(containers[0].getSeriesContainer()), log);
			return(containers[0]);
		}
		
		StoreContainer usedContainer = null;
		for (int i = 0; i < this.containers.length; i++) 
		{
			free = DiskInfo.diskFree(this.containers[i].getSeriesContainer());
            if (log.shouldLogFine()) log.fine("handleActContainerSize - FREE :"+free+", conainerName '"+containers[i].getSeriesContainerName()+"'");
			if (free > last)
			{
				usedContainer = this.containers[i];
				last = free;
			}
		}
		
		checkReservedDiskSpace(usedContainer, last, log);
		
		if (log.shouldLogFine()) log.fine("handleActContainerSize in "+(System.currentTimeMillis()-stop));
		return (usedContainer);
	}
	
	private void checkReservedDiskSpace(StoreContainer container, long free, ArchiveLogMessage log) throws Exception
	{
		// A reservation of 0 or less turns the check off completely.
		if (container.getReservedDiskSpace() > 0)
		{
			float diskFree = 0;
			float dFree = -1;

			// 0 means no free space is left.
			// Otherwise the byte count is divided by 1024. For example, 2097152 becomes 2048.
			if (free == 0)
			{
				diskFree = 0;
			}
			else
			{
				diskFree = free / 1024.0F;
			}
			
			if (log.shouldLogFine()) log.fine("StoreContainerRunning->checkReservedDiskSpace  -> free:"+diskFree+", reserved:"+container.getReservedDiskSpace()+", container: "+container.getSeriesContainerName()+", -> dLibFree :"+dFree+", free :"+free);
			// Equal values count as too little space. For example, 2097152 free bytes become 2048,
			// and a reservation of 2048 then fails.
			if (diskFree <= container.getReservedDiskSpace())
			{
				throw new Exception("StoreContainerRunning->checkReservedDiskSpaceError: free:"+diskFree+", reserved:"+container.getReservedDiskSpace()+", container: "+container.getSeriesContainerName()+", -> dLibFree :"+dFree+", free :"+free);
			}
		}
	}
	
	/**
	 * Synchronized so that reading, advancing and wrapping the cursor happen as one step. For
	 * example, with three containers and the cursor at 2, containers[2] is returned and the cursor
	 * wraps to 0.
	 */
	private synchronized StoreContainer handleActContainerRoundRobin() throws Exception
	{

		StoreContainer container = null;	

		container = this.containers[this.actUsedContainer];
		this.actUsedContainer++;
		if (this.actUsedContainer >= this.containers.length) 
		{
			this.actUsedContainer = 0;
		}
		
		return(container);
	}

	public String getUsedFLType() 
	{
		return usedFLType;
	}

	public void setUsedFLType(String usedFLType) 
	{
		this.usedFLType = usedFLType;
	}
}
