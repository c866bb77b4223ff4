/*
 * Typed view of an archive instance row, plus helpers that keep three comma-separated columns in
 * step. split and join convert between those columns and lists. Every change rebuilds all three
 * lists so that a position still points to the same file location. The series comes from the
 * parent DTOs attached through the base class.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;

/**
 * An instance of the archive (table INS). The file locations it is stored in are listed by name in FlList, with the MD5 and transfer syntax of each file at the same position in Md5List and TsxList (comma separated).
 */
public class InstanceDto extends DtoBase
{
	public InstanceDto()
	{
		super(DtoCreatorFacArchive.INSTANCE);
	}

	public String getInstanceNumber()
	{
		return str(2);
	}

	public void setInstanceNumber(String value)
	{
		set(2, value);
	}

	public String getSopInstanceUID()
	{
		return str(6);
	}

	public void setSopInstanceUID(String value)
	{
		set(6, value);
	}

	public String getSopClassUID()
	{
		return str(7);
	}

	public void setSopClassUID(String value)
	{
		set(7, value);
	}

	public java.util.Date getContentDateTime()
	{
		return date(8);
	}

	public void setContentDateTime(java.util.Date value)
	{
		set(8, value);
	}

	public String getMd5List()
	{
		return str(12);
	}

	public void setMd5List(String value)
	{
		set(12, value);
	}

	public String getFlList()
	{
		return str(26);
	}

	public void setFlList(String value)
	{
		set(26, value);
	}

	public String getTsxList()
	{
		return str(27);
	}

	public void setTsxList(String value)
	{
		set(27, value);
	}

	/** the series of the instance, if fetched or set */
	public SeriesDto getSeries()
	{
		return (SeriesDto) getParentDto(DtoCreatorFacArchive.SERIES.getDictIndex());
	}

	/**
	 * Null gives an empty list. The limit of -1 keeps inner empty entries so positions stay
	 * aligned, and only trailing empties are dropped. Example: the text a, ,b,, gives a, empty, b.
	 */
	static ArrayList<String> split(String list)
	{
		ArrayList<String> l = new ArrayList<String>();
		if (list == null)
			return l;
		String[] s = list.split(",", -1);
		for (int i = 0; i < s.length; i++)
			l.add(s[i].trim());
		while (l.size() > 0 && l.get(l.size() - 1).length() == 0)
			l.remove(l.size() - 1);
		return l;
	}

	/**
	 * Joins with bare commas, so split of the result gives back the same list unless that list
	 * ends in empty entries.
	 */
	static String join(ArrayList<String> l)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++)
		{
			if (i > 0)
				sb.append(",");
			sb.append(l.get(i));
		}
		return sb.toString();
	}

	/** the file location names of the instance */
	public ArrayList<String> getFlNames()
	{
		return split(getFlList());
	}

	private String entryForFl(String list, String flName)
	{
		int i = getFlNames().indexOf(flName);
		ArrayList<String> l = split(list);
		// A missing name, a position past the end of the shorter list or an empty entry all give
		// null. Example: FlList fl1,fl2 with Md5List m1 gives null for fl2, because index 1 is
		// past the only MD5 entry.
		return i < 0 || i >= l.size() || l.get(i).length() == 0 ? null : l.get(i);
	}

	/** the MD5 of the file in the named file location, null if unknown */
	public String getMd5ForFl(String flName)
	{
		return entryForFl(getMd5List(), flName);
	}

	/** the transfer syntax of the file in the named file location, null if unknown */
	public String getTsxForFl(String flName)
	{
		return entryForFl(getTsxList(), flName);
	}

	/** adds a file location with the MD5 and transfer syntax of the file there (replaces an entry of the same name) */
	public void addToFlList(String flName, String md5, String tsx)
	{
		// Removing first keeps each name at most once; re-adding an existing name moves it to the
		// end.
		removeFL(flName);
		int n = getFlNames().size();
		ArrayList<String> names = getFlNames();
		ArrayList<String> md5s = split(getMd5List());
		ArrayList<String> tsxs = split(getTsxList());
		// Padding the shorter lists to the name count puts the new entries at the same position as
		// the new name. Example: names a,b with Md5List x becomes x, empty, then the new MD5 at
		// index 2.
		while (md5s.size() < n)
			md5s.add("");
		while (tsxs.size() < n)
			tsxs.add("");
		names.add(flName);
		md5s.add(md5 == null ? "" : md5);
		tsxs.add(tsx == null ? "" : tsx);
		setFlList(join(names));
		setMd5List(join(md5s));
		setTsxList(join(tsxs));
	}

	public boolean containsFl(FileLocationDto fl)
	{
		return getFlNames().contains(fl.getFlName());
	}

	/** removes a file location (with its MD5 and transfer syntax entry) from the lists */
	public void removeFL(String flName)
	{
		ArrayList<String> names = getFlNames();
		// An unknown name changes nothing.
		int i = names.indexOf(flName);
		if (i < 0)
			return;
		names.remove(i);
		ArrayList<String> md5 = split(getMd5List());
		// A list shorter than the names has no entry at i, so nothing is removed from it.
		if (i < md5.size())
			md5.remove(i);
		ArrayList<String> tsx = split(getTsxList());
		if (i < tsx.size())
			tsx.remove(i);
		setFlList(join(names));
		// A null list column stays null instead of being set from an empty list.
		if (getMd5List() != null)
			setMd5List(join(md5));
		if (getTsxList() != null)
			setTsxList(join(tsx));
	}
}
