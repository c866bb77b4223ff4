package com.lanbelor.proxy.handler.odd.rep;

import com.lanbelor.proxy.handler.odd.rep.base.ODDRepSnapShotEntry;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;

/**
 * Get-all entry that also keeps the parsed registry query result, so later steps can reuse it
 * without querying again.
 */
public class ODDGetAllSnapShotEntry extends ODDRepSnapShotEntry
{
	/**
	 * Null until a handler sets it. locateLastODDSnapShot queries again when it is still null.
	 */
	private XdsQRspSubRqParser getAllResultParser = null;

	/**
	 * Returns the getAllResultParser.
	 * @return XdsQRspSubRqParser
	 */
	public XdsQRspSubRqParser getGetAllResultParser()
	{
		return getAllResultParser;
	}

	/**
	 * Sets the getAllResultParser.
	 * @param getAllResultParser The getAllResultParser to set
	 */
	public void setGetAllResultParser(XdsQRspSubRqParser getAllResultParser)
	{
		this.getAllResultParser = getAllResultParser;
	}

}
