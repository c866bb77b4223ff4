/*
 * Stamps the current date and time as the touched time on each given study and file location DTO.
 * Both lists are then written back to the database by primary key through one connection, which is
 * released in a finally block. The constructor picks the mode: with IS_THREAD it starts this
 * object as a thread and returns at once, and with IS_NOT_THREAD it runs the update on the
 * caller's thread.
 */
package com.melvitro.archive.util;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Setzt TouchedDateTime der uebergebenen Studies und FileLocations und aktualisiert sie in der DB,
 * wahlweise in einem eigenen Thread
 */
public class StyFLocTouchedUpdater extends Thread
{
	/**
	 * A raw list whose elements are cast to StudyDto in update, so any other element type fails
	 * with a ClassCastException.
	 */
	private ArrayList listSty = null;
	private ArrayList<FileLocationDto> listFLoc = null;

	public static final boolean IS_THREAD = true;
	public static final boolean IS_NOT_THREAD = false;	

	
	/**
	 * In synchronous mode, exceptions from update reach the caller; in threaded mode, run only
	 * prints them. Neither list may be null.
	 */
	public StyFLocTouchedUpdater(ArrayList listSty, ArrayList<FileLocationDto> listFLoc, boolean threaded) throws Exception
	{
		this.listSty = listSty;
		this.listFLoc = listFLoc;
		if (threaded)
		{
			start();
		}
		else
		{
			update();
		}

	}
	
	public void run()
	{
		try
		{
			update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Timestamps are set before the empty check, and each element gets its own CreateActDateTime
	 * call.
	 */
	private void update() throws Exception
	{
		for(int i = 0; i<listSty.size(); i++)
		{
			((StudyDto)listSty.get(i)).setTouchedDateTime(Utilities.CreateActDateTime());
		}
		for(int i = 0; i<listFLoc.size(); i++)
		{
			listFLoc.get(i).setTouchedDateTime(Utilities.CreateActDateTime());
		}
		// No connection is opened when both lists are empty.
		if (listSty.size()==0 && listFLoc.size()==0)
			return;
		
		DtoConnect dtoConnect = new DtoConnect();
		dtoConnect.create();
		try
		{
			// Each update passes a one-element vector holding the handle that matches the DTO type
			// of its list.
			if (listSty.size()>0)
			{
				Vector vSty = new Vector();
				DTOBaseHandle handle = new StudyDtoHandle();
				vSty.addElement(handle);
				dtoConnect.updateWithPks(listSty,vSty);
			}

			if (listFLoc.size()>0)
			{
				Vector vFLoc = new Vector();
				DTOBaseHandle handle = new FileLocationDtoHandle();
				vFLoc.addElement(handle);
				dtoConnect.updateWithPks(listFLoc,vFLoc);
			}
		}
		finally
		{
			// Runs in finally, so the connection is freed even when an update throws.
			dtoConnect.remove();
		}
	
	}
}
