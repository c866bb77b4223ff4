package com.melvitro.forward.send;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.LockObject;

import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che.net.DataSource;

/** 
 * This class is used for sending images directly from the AssocHandle instead of coming from the store directory.
 * 
 */


public class DirectForwardDataSource implements DataSource {

	/**
	 * Set by writeTo and exposed through getOut, so the association handle side can write the
	 * dataset into the outgoing stream.
	 */
	private OutputStream out = null;
	private String tsUID;
	//Lock For DirectForwardDataSource
	private LockObject mylock  = new LockObject("DirectForwardDataSource");
	private LockObject lockFromAssocHandle = null;
	private ArchiveLogMessage log=null;
	public DirectForwardDataSource(LockObject lock,ArchiveLogMessage log){
		this.log=log;
		this.lockFromAssocHandle = lock;
	}
	
	/**
	 * The order is fixed. mylock is taken first, then the handle's lock is released, then this
	 * waits on mylock. writeTo returns only after waitForRelease returns, so the stream from
	 * getOut stays in use until then.
	 */
	public void writeTo(OutputStream out, String tsUID) throws IOException {
		this.out = out;
		this.tsUID = tsUID;
		try {
			//Lock Me to wait for the data transfer to done
			log.addFine("DirectForwardDataSource.writeTo mylock.lockMe() ..");
			mylock.waitAndLock();
			//Dataset transfer has started,give back the control to the AssocHandle
			log.addFine("DirectForwardDataSource.writeTo lockFromAssocHandle.releaseLock()..");
			lockFromAssocHandle.releaseLock();
			//Wait for the dataset transfer to be done and notified
			log.addFine("DirectForwardDataSource.writeTo mylock.waitForRelease() ..");
			mylock.waitForRelease();
		} catch (Exception e) {
			// Any failure in the handshake reaches the caller as an IOException carrying only the
			// message text.
			throw new IOException(e.getMessage());

		} 
		log.addFine("DirectForwardDataSource.writeTo mylock waitMe end ..");
	}

	/**
	 * @return Returns the out.
	 */
	public OutputStream getOut() {
		return out;
	}

	/**
	 * @return Returns the tsUID.
	 */
	public String getTsUID() {
		return tsUID;
	}

	/**
	 * @return Returns the lockFromAssocHandle.
	 */
	public LockObject getLockFromAssocHandle() {
		return lockFromAssocHandle;
	}

	/**
	 * @return Returns the mylock.
	 */
	public LockObject getMylock() {
		return mylock;
	}

	/**
	 * @param out The out to set.
	 */
	public void setOut(OutputStream out) {
		this.out = out;
	}

}
