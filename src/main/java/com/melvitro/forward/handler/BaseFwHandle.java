/*
 * Defines the shared path that turns a forward request into a queue entry: addEntry asks the
 * subclass to build a ForwardDto through createqueueEntry, then either stores it for later
 * asynchronous processing or passes it straight to processEntry and returns that result.
 * Asynchronous entries either go to the database flush holder as a one-item ForwardHandle, or are
 * inserted directly through a DtoConnect, after which the forward manager is notified of the
 * group. prepareAsynch and prepareSynch are empty hooks that subclasses may override to adjust the
 * entry before each path. Both stored paths stamp the forward type as HANDLER:name with an
 * optional :ext suffix.
 */
package com.melvitro.forward.handler;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.translog.log.msg.STL;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.ForwardHandle;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base functionality to handle KOS_TO_SUB_SET events
 * 
 */
public abstract class BaseFwHandle<A,B>
{
	/**
	 * @return name of forward handle
	 */
	public abstract String getName();
	
	protected void prepareAsynch(BaseFwEntry<A> data)	{}

	protected void prepareSynch(BaseFwEntry<A> data) {}


	/**
	 * Delegates with addToFlusher false, so asynchronous entries are inserted directly rather than
	 * going through the flush holder.
	 */
	public B addEntry(BaseFwEntry<A> data, boolean asynch) throws Exception
	{
		return addEntry(data, asynch, false);
	}

	/**
	 * Creates the queue entry and either queues it (asynch) or processes it directly (synch)
	 * @param data
	 * @param asynch
	 * @param addToFlusher
	 * @throws Exception
	 */
	public B addEntry(BaseFwEntry<A> data, boolean asynch, boolean addToFlusher) throws Exception
	{
		// The timing part is opened only when the log is an ArchiveLogMessage; otherwise stl stays
		// null and the stop at the end is skipped.
		STL stl=null;
		// Stays null on the asynchronous path; only the synchronous path returns processEntry's
		// result.
		B rc = null;
		if (data.getLog() instanceof ArchiveLogMessage)
		{
			stl = ((ArchiveLogMessage) data.getLog()).stl();
			stl.startPart(this.getClass(), "addEntry");
		}
		
		if (data.getLog().shouldLogFine()) data.getLog().fine("BaseFwHandle addEntry - call createqueueEntry for :"+this.getName()+", asynch :"+asynch);
	
		ForwardDto dto = createqueueEntry(data);

		if (asynch)
		{
			data.getLog().info("BaseFwHandle addEntry - is ASYNCH - call save DTOProps and call insert of queue entry :"+this.getName());
			// An asynchronous entry needs a forward group, because the forward manager is notified
			// by group; this check runs before the prepare hook and saveProps.
			if (dto.getForwardGroup()==null) throw new Exception("ForwardGroup is null in DTO :"+dto);
			
			prepareAsynch(data);
			dto.saveProps();
			
			if (addToFlusher)
			{
				data.getLog().info("BaseFwHandle addEntry - is ASYNCH - add to flusher is true");
				
				// Set here because this path does not go through insertDto, which otherwise sets
				// it; e.g. name X with ext UC gives HANDLER:X:UC, and a null ext gives HANDLER:X.
				dto.setForwardType("HANDLER:"+this.getName()+(data.getFwTypeExt() != null ? ":"+data.getFwTypeExt() : ""));
				// The cast requires the log to be an ArchiveLogMessage on this path; any other
				// listener fails here with a ClassCastException.
				DbFlushHolder.increaseFLCount(1, (ArchiveLogMessage)data.getLog(), null);
				ArrayList<ForwardDto> list = new ArrayList<ForwardDto>();
				list.add(dto);
				DbFlushHolder.addForwardDto(new ForwardHandle(list, "KOS_TO_SUB_SET"), null);
			}
			else	
			{
				insertDto(dto, data.getLog(), data.getFwTypeExt());
				
				// The notify comes after the insert, so the group is signalled only once the entry
				// is stored.
				ForwardManag.getInstance().notify(dto.getForwardGroup());
			}	
		}
		else
		{
			data.getLog().info("BaseFwHandle addEntry - is SYNCH - call processEntry for entry :"+this.getName());
			prepareSynch(data);
			// No time line is available on the synchronous path, so tl is passed as null.
			rc = processEntry(data.getLog(), dto, null);
		}

		if (stl!=null) stl.stopActPart();

		return rc;
	}

	protected abstract ForwardDto createqueueEntry(BaseFwEntry<A> data) throws Exception;

	/**
	 * process a single Entry
	 * @param log
	 * @param dto
	 * @param tl
	 * @throws Exception
	 */
	public abstract B processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine tl) throws Exception; 
	
	
	/**
	 * Sets the forward type, then inserts the DTO through its own DtoConnect together with a
	 * ForwardDtoHandle that logs to the given listener, and logs the elapsed milliseconds.
	 */
	private void insertDto(ForwardDto dto, DtoOutputListner log, String fwTypeExt) throws Exception
	{
		// Despite its name this holds the start time; the log line subtracts it from the current
		// time to get the duration.
		long stop = System.currentTimeMillis();
		DtoConnect connect = null;
		try
		{
			dto.setForwardType("HANDLER:"+this.getName()+(fwTypeExt != null ? ":"+fwTypeExt : ""));

			connect = new DtoConnect();

			Vector vec = new Vector();

			ForwardDtoHandle handle = new ForwardDtoHandle();
			handle.setOutPutListener(log);

			vec.add(handle);
	
			connect.create();
			connect.insert(dto, vec);

			log.info("BaseFwHandle insertForwardDto for '"+this.getName()+"/"+dto.getForwardGroup()+"' done in :"+(System.currentTimeMillis()-stop));
		}
		finally
		{
			// The connection is removed whether or not the insert succeeds; the null check covers
			// a failure in the DtoConnect constructor.
			if (connect!=null) connect.remove();
		}
	}
	

}
