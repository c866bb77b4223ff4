/*
 * Gives typed access to the FILE_LOCATION fields of one file location by mapping each getter and
 * setter to the field index of its spec through the DtoBase accessors str, date and set. toDir and
 * toFile build the series directory and instance file paths from Mnt and Path. The Tsx string is
 * edited only through a freshly parsed FileLocationTsxInfo. Three further fields live only in this
 * Java object, outside the indexed fields.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import java.io.File;

/**
 * A file location of a series (table FLOC): the series directory Path below the container mount Mnt, with container name FlName, type Dtype (e.g. DD, LTS), the AE title it is retrieved with and the SOP classes / transfer syntaxes stored there (Tsx). Calling/called AE of the storing association and the FL cache holder ID are kept in memory only.
 */
public class FileLocationDto extends DtoBase
{
	public FileLocationDto()
	{
		super(DtoCreatorFacArchive.FILE_LOCATION);
	}

	/**
	 * Each index here must equal the index in the FILE_LOCATION spec; note that FlName and
	 * RetrieveAETitle are 17 and 21, not 9 and 10.
	 */
	public String getSeriesPk()
	{
		return str(1);
	}

	public void setSeriesPk(String value)
	{
		set(1, value);
	}

	public String getMnt()
	{
		return str(2);
	}

	public void setMnt(String value)
	{
		set(2, value);
	}

	public String getPath()
	{
		return str(3);
	}

	public void setPath(String value)
	{
		set(3, value);
	}

	public String getUrl()
	{
		return str(4);
	}

	public void setUrl(String value)
	{
		set(4, value);
	}

	public String getDtype()
	{
		return str(5);
	}

	public void setDtype(String value)
	{
		set(5, value);
	}

	public java.util.Date getCreationDateTime()
	{
		return date(6);
	}

	public void setCreationDateTime(java.util.Date value)
	{
		set(6, value);
	}

	public java.util.Date getTouchedDateTime()
	{
		return date(7);
	}

	public void setTouchedDateTime(java.util.Date value)
	{
		set(7, value);
	}

	public String getTsx()
	{
		return str(8);
	}

	public void setTsx(String value)
	{
		set(8, value);
	}

	public String getFlName()
	{
		return str(17);
	}

	public void setFlName(String value)
	{
		set(17, value);
	}

	public String getRetrieveAETitle()
	{
		return str(21);
	}

	public void setRetrieveAETitle(String value)
	{
		set(21, value);
	}

	/**
	 * Plain Java fields outside the indexed values that str, date and set work on.
	 */
	private String assocStoreCalling = null;
	private String assocStoreCalled = null;
	private String fileLocationTmpHolderID = null;

	/** the series directory */
	public File toDir()
	{
		// Mnt is the parent and Path the child, e.g. Mnt "/mnt/a" and Path "s1" give /mnt/a/s1;
		// with a null Mnt, java.io.File uses Path alone.
		return new File(getMnt(), getPath());
	}

	/** the file of an instance (named by its SOP instance UID) in the series directory */
	public File toFile(String sopInstanceUID)
	{
		return new File(toDir(), sopInstanceUID);
	}

	/** records that the SOP class is stored with the transfer syntax here */
	public void addTsx(String sopClassUID, String tsx)
	{
		// Parses Tsx, adds the pair and writes the string back only when the pair is new; e.g. Tsx
		// "c=t1" plus (c, t2) becomes "c=t1,t2", while adding (c, t1) again leaves Tsx untouched.
		FileLocationTsxInfo info = getFileLocationTsxInfo();
		if (info.add(sopClassUID, tsx))
			setTsx(info.toString());
	}

	public FileLocationTsxInfo getFileLocationTsxInfo()
	{
		// Parses anew on every call, so changes made to the returned object reach Tsx only through
		// setTsx or addTsx.
		return new FileLocationTsxInfo(getTsx());
	}

	public String getAssocStoreCalling()
	{
		return assocStoreCalling;
	}

	public void setAssocStoreCalling(String assocStoreCalling)
	{
		this.assocStoreCalling = assocStoreCalling;
	}

	public String getAssocStoreCalled()
	{
		return assocStoreCalled;
	}

	public void setAssocStoreCalled(String assocStoreCalled)
	{
		this.assocStoreCalled = assocStoreCalled;
	}

	public String getFileLocationTmpHolderID()
	{
		return fileLocationTmpHolderID;
	}

	public void setFileLocationTmpHolderID(String fileLocationTmpHolderID)
	{
		this.fileLocationTmpHolderID = fileLocationTmpHolderID;
	}
}
