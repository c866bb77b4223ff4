/*
 * Holds a notification that ProcessMDN classed as failed; unlike SuccessMDN it keeps the Error
 * header value.
 */
package com.lanbelor.direct.server.mdn;

/**
 * A notification that a message failed (disposition failed, or a modifier error / failure).
 */
public class ErrorMDN extends MDNMessage
{
	public ErrorMDN(String disposition, String original_message_id, String finalRecipient, String error)
	{
		super(disposition, original_message_id, finalRecipient, error);
	}
}
