/*
 * Holds a notification that ProcessMDN classed as successful; its Error field is always null.
 */
package com.lanbelor.direct.server.mdn;

/**
 * A notification that a message was processed or displayed.
 */
public class SuccessMDN extends MDNMessage
{
	public SuccessMDN(String disposition, String original_message_id, String finalRecipient)
	{
		super(disposition, original_message_id, finalRecipient, null);
	}
}
