/*
 * Keeps the parsed fields of one disposition notification unchanged and derives the action and the
 * modifier from the disposition text on each call. ProcessMDN builds it as a SuccessMDN or an
 * ErrorMDN.
 */
package com.lanbelor.direct.server.mdn;

/**
 * A received message disposition notification: the disposition (e.g.
 * "automatic-action/MDN-sent-automatically;processed"), the message it is about and its recipient.
 */
public class MDNMessage
{
	private final String disposition;
	private final String original_message_id;
	private final String finalRecipient;
	private final String error;

	public MDNMessage(String disposition, String original_message_id, String finalRecipient, String error)
	{
		this.disposition = disposition;
		this.original_message_id = original_message_id;
		this.finalRecipient = finalRecipient;
		this.error = error;
	}

	/** @return the disposition type after the ';' without modifiers, e.g. processed, displayed, failed */
	public String getDispositionAction()
	{
		// Both parts come from the text after the first ';', or from the whole text if there is
		// none. For "automatic-action/MDN-sent-automatically;processed/error" this yields
		// "processed", and a null disposition yields an empty string.
		String d = disposition == null ? "" : disposition;
		int i = d.indexOf(';');
		String t = i >= 0 ? d.substring(i + 1) : d;
		int m = t.indexOf('/');
		return (m >= 0 ? t.substring(0, m) : t).trim();
	}

	/** @return the disposition modifier (e.g. error, failure), else the disposition type */
	public String getType()
	{
		String d = disposition == null ? "" : disposition;
		int i = d.indexOf(';');
		String t = i >= 0 ? d.substring(i + 1) : d;
		int m = t.indexOf('/');
		// This uses the same split as getDispositionAction but keeps what follows the first '/'.
		// The example above gives "error", and "…;displayed" with no modifier gives "displayed".
		return (m >= 0 ? t.substring(m + 1) : t).trim();
	}

	public String getDisposition()
	{
		return disposition;
	}

	public String getOriginal_message_id()
	{
		return original_message_id;
	}

	public String getFinalRecipient()
	{
		return finalRecipient;
	}

	/** @return the Error field, null if none */
	public String getError()
	{
		return error;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + disposition + ", original " + original_message_id + ", recipient " + finalRecipient + "]";
	}
}
