/*
 * Holds the C-MOVE settings read from one config entry. These are the configuration name, whether
 * pending move responses are sent, whether lossy decompression is allowed, a preferred transfer
 * syntax, an ordered transfer syntax list, and whether only one presentation context is used per
 * SOP class. Transfer syntax names from the configuration are turned into UIDs through dcm4che's
 * UIDs.forName before they are stored. setMoveSettings fills every field in one pass, and toString
 * and logSettings print them.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import org.dcm4che.dict.UIDs;

public class MoveSettings
{
	
	private String MoveConfigName;
	private boolean SendPendingMoveRSP;	
	private boolean allowLossyDecompress;
	private String preferedDecompressTsx;
	private boolean useOnlyOnePcForOneSopClass;
	
	/**
	 * Raw list of transfer syntax UID strings, kept in order of first appearance. The string
	 * setter adds to this list and does not replace it, so repeated calls build one combined list.
	 */
	private ArrayList TsxOrder = new ArrayList();
	

	public String getMoveConfigName()
	{
		return MoveConfigName;
	}

	public void setMoveConfigName(String moveConfigName)
	{
		MoveConfigName = moveConfigName;
	}

	public boolean isSendPendingMoveRSP()
	{
		return SendPendingMoveRSP;
	}

	public void setSendPendingMoveRSP(boolean sendPendingMoveRSP)
	{
		SendPendingMoveRSP = sendPendingMoveRSP;
	}

	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("\r\n------------------------ MoveSettings ------------------------\r\n");
		sb.append("MoveConfigName = "+MoveConfigName+"\r\n");
		sb.append("SendPendingMoveRSP = "+SendPendingMoveRSP+"\r\n");
		sb.append("allowLossyDecompress = "+allowLossyDecompress+"\r\n");
		sb.append("preferedDecompressTsx = "+preferedDecompressTsx+"\r\n");
		sb.append("TsxOrder = "+TsxOrder+"\r\n");
		
		return sb.toString();
	}

	public void logSettings(ArchiveLogMessage log)
	{
		log.addFine(" ------------------------------- MoveSettings MoveConfigName = "+MoveConfigName);
		log.addFinest(" SendPendingMoveRSP = "+SendPendingMoveRSP);
		log.addFinest(" allowLossyDecompress = "+allowLossyDecompress);
		log.addFinest(" preferedDecompressTsx = "+preferedDecompressTsx);
		log.addFinest(" TsxOrder = "+TsxOrder);
	}

	
	public void setMoveSettings(ConfigEntry cfgE) throws Exception
	{
		// The name is set first so that the duplicate warning raised later in setTsxOrder can name
		// this move config.
		setMoveConfigName(cfgE.getStringValue("MoveConfigName"));
		setSendPendingMoveRSP( cfgE.getBooleanValue("SendPendingMoveRSP"));
		setAllowLossyDecompress( cfgE.getBooleanValue("allowLossyDecompress"));
		setPreferedDecompressTsx( cfgE.getStringValue("preferedDecompressTsx"));
		setTsxOrder( cfgE.getStringValue("TsxOrder"));
		setUseOnlyOnePcForOneSopClass( cfgE.getBooleanValue("useOnlyOnePcForOneSopClass"));
	}


	public boolean isAllowLossyDecompress()
	{
		return allowLossyDecompress;
	}

	public void setAllowLossyDecompress(boolean allowLossyDecompress)
	{
		this.allowLossyDecompress = allowLossyDecompress;
	}

	public String getPreferedDecompressTsx()
	{
		return preferedDecompressTsx;
	}

	public void setPreferedDecompressTsx(String preferedDecompressTsx)
	{
		
		this.preferedDecompressTsx = UIDs.forName(preferedDecompressTsx);
	}

	/**
	 * Returns the live list, so changes made by a caller show up in these settings.
	 */
	public ArrayList getTsxOrder()
	{
		return TsxOrder;
	}

	/**
	 * Replaces the list outright, with no name-to-UID mapping and no duplicate check.
	 */
	public void setTsxOrder(ArrayList tsxOrder)
	{
		TsxOrder = tsxOrder;
	}

	public void setTsxOrder(String tsxOrder)
	{
		// The value is split on commas without trimming, and each part is mapped to a UID. For
		// example "A,B,A" yields three parts: A and B are added, and the second A is skipped with
		// a warning, so the first position wins.
		String[] ss = tsxOrder.split(",");
		for (int i = 0; i < ss.length; i++)
		{
			String tsx = UIDs.forName(ss[i]);
			if (!this.TsxOrder.contains(tsx))
			{
				this.TsxOrder.add(tsx);
			}
			else
			{
				DcmSrvCfgCreator.getSysLog().warn("Warning : moveConfig >"+this.getMoveConfigName()+" contains two times same TSX in Adapter List >"+tsx+"  use first !!");
			}
		}
        	
	}

	public boolean isUseOnlyOnePcForOneSopClass()
	{
		return useOnlyOnePcForOneSopClass;
	}

	public void setUseOnlyOnePcForOneSopClass(boolean useOnlyOnePcForOneSopClass)
	{
		this.useOnlyOnePcForOneSopClass = useOnlyOnePcForOneSopClass;
	}


}
