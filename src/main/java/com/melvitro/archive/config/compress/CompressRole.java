/*
 * Decides which transfer syntax UID a stored object should be compressed to, based on its SOP
 * class UID. Per-class overrides go in through setCompressTsxFor and are checked first by
 * getCompressTsxFor. Otherwise the role's default is used, or the object's current syntax if the
 * role was built with No_Compress. Names are turned into UIDs with UIDs.forName when the role is
 * configured, so lookups must use UID strings. The static factories build roles that have an empty
 * map and a single lossless default.
 */
package com.melvitro.archive.config.compress;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;

import org.dcm4che.dict.UIDs;

public class CompressRole
{
	// Key=SopClassUid (1.2.840...6)	Value=TransferSyntaxUID (1.2.840...1)
	private HashMap map = new HashMap();
	// wenn Key aus HashMap nicht vorhanden ist, wird TS default verwendet
	private String defCompressTsx;
	private String compressRoleName;
	
	/**
	 * These constants are used as role names by the factory methods below.
	 */
	public static final String 	All_2000Lossless =  "All_2000Lossless", 
								All_Lossless = "All_Lossless", 
								ALL_LSLossless = "ALL_LSLossless", 
								All_14Lossless = "All_14Lossless";
	
	/**
	 * Sentinel accepted both as the constructor default and as a per-class value; it is never
	 * passed to UIDs.forName.
	 */
	public static final String No_Compress = "No_Compress";		

	/**
	 * A null defCompressTsx throws a NullPointerException at the equals call, before any UID
	 * lookup.
	 */
	public CompressRole(String compressRoleName, String defCompressTsx) throws Exception 
	{
		this.compressRoleName = compressRoleName;
		// With No_Compress the default stays null, so getCompressTsxFor falls back to the caller's
		// oldTsx.
		if ( !defCompressTsx.equals(No_Compress) )
			this.defCompressTsx = UIDs.forName(defCompressTsx);
	}

	// -----------------------------------------------------------------------------------------------------------------------	
	// Ohne Eintrag für die SopClass: Default, sonst die alte TS
	// -----------------------------------------------------------------------------------------------------------------------	
	public String getCompressTsxFor(String sopClass, String oldTsx) 
	{
		// Keys are stored as resolved UIDs, so sopClass must be a UID string and not a dictionary
		// name, or the lookup misses.
		String compTsx = (String) map.get(sopClass);
		// Example: for a role from createAll_Lossless with an empty map, any sopClass returns the
		// UID resolved from "JPEGLossless", and oldTsx is ignored.
		if ( compTsx == null ) 	return defCompressTsx != null ? defCompressTsx : oldTsx;
		else return compTsx;
	}

	public void setCompressTsxFor(String sopClass, String tsx) throws Exception 
	{
		// No entry is made, so this SOP class still gets the role default rather than keeping its
		// old syntax.
		if ( tsx.equals(No_Compress) ) return;
		
		String sC  = UIDs.forName(sopClass);
		// Each SOP class can be configured only once per role; a second call for the same resolved
		// UID throws, even if it gives the same syntax.
		if ( map.containsKey(sC) ) throw new Exception("CompressRole >" + compressRoleName + " setCompressTsxFor sopClass >" + sC + " already exists !!");
		
		// Both the key and the value are resolved through UIDs.forName before storing, so
		// configuration may use dictionary names.
		map.put(sC, UIDs.forName(tsx));
	}

	// -----------------------------------------------------------------------------------------------------------------------	
	// toString
	// -----------------------------------------------------------------------------------------------------------------------	
	public String toString()
	{
		// The text is CRLF-separated for multi-line display; the map prints through
		// HashMap.toString.
		StringBuffer sb = new StringBuffer("\r\n------------------------ CompressRole ------------------------\r\n");
		sb.append("CompressRoleName = " + compressRoleName + "\r\n");
		sb.append("DefCompressTsx = " + defCompressTsx + "\r\n");
		sb.append("Map = " + map + "\r\n");
		return sb.toString();
	}

	// -----------------------------------------------------------------------------------------------------------------------	
	// logSettings
	// -----------------------------------------------------------------------------------------------------------------------	
	public void logSettings(ArchiveLogMessage log)
	{
		// The role name is logged at fine level and the details at finest.
		log.addFine(" ------------------------------- CompressRole CompressRoleName = " + compressRoleName);
		log.addFinest(" FlushToDBOnStorageCommitment = " + defCompressTsx);
		log.addFinest(" DefCompressTsx = " + defCompressTsx);
		log.addFinest(" Map = " + map);
	}
	// -----------------------------------------------------------------------------------------------------------------------	
	// DefaultSetting für All in Lossless
	// -----------------------------------------------------------------------------------------------------------------------	
	public static CompressRole createAll_2000Lossless() throws Exception
	{
		// Gives every SOP class the syntax resolved from "JPEG2000Lossless", because no per-class
		// entries are added.
		return new CompressRole(All_2000Lossless, "JPEG2000Lossless");
	}

	// -----------------------------------------------------------------------------------------------------------------------	
	// DefaultSetting für All in Lossless
	// -----------------------------------------------------------------------------------------------------------------------	
	public static CompressRole createAll_Lossless() throws Exception
	{
		return new CompressRole(All_Lossless, "JPEGLossless");
	}

	// -----------------------------------------------------------------------------------------------------------------------	
	// DefaultSetting für All in Lossless
	// -----------------------------------------------------------------------------------------------------------------------	
	public static CompressRole createALL_LSLossless() throws Exception
	{
		return new CompressRole(ALL_LSLossless, "JPEGLSLossless");
	}

	// -----------------------------------------------------------------------------------------------------------------------	
	// DefaultSetting für All in Lossless
	// -----------------------------------------------------------------------------------------------------------------------	
	public static CompressRole createAll_14Lossless() throws Exception
	{
		return new CompressRole(All_14Lossless, "JPEGLossless14");
	}
	
	public String getCompressRoleName() {
		return compressRoleName;
	}
}
