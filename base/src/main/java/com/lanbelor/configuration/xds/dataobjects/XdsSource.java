/*
 * Extends XdsActor with a source id, which stays null until setXdsSourceId is called.
 */
package com.lanbelor.configuration.xds.dataobjects;

/**
 * A configured XDS document source: its source id (OID, written as XDSSubmissionSet.sourceId when
 * a submission set has none) and the key stores for https connections.
 */
public class XdsSource extends XdsActor
{
	private String xdsSourceId;

	public XdsSource(String name)
	{
		super(name);
	}

	public String getXdsSourceId()
	{
		return xdsSourceId;
	}

	public void setXdsSourceId(String xdsSourceId)
	{
		this.xdsSourceId = xdsSourceId;
	}
}
