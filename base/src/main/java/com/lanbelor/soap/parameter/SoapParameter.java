/*
 * Bundles the endpoint, the action and the WS-Addressing values for one message as read-only
 * fields set in the constructor. The short constructor passes null for every addressing value,
 * which gives a request with a generated message id and an anonymous reply address.
 */
package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

/**
 * What SoapMessageCreator puts into the SOAP header of a new message: the endpoint (address for
 * wsa:To, SOAP version and security tokens) and the WS-Addressing values.
 * <p>
 * A null messageID gets a new "urn:uuid:" id; relatesTo is the message ID of the request that is
 * answered (null for requests); replyTo null means the anonymous address for requests and no
 * ReplyTo for answers; from is the optional wsa:From address.
 */
public class SoapParameter
{
	private SoapEndpoint endpoint;
	private String action;
	private String messageID;
	private String relatesTo;
	private String replyTo;
	private String from;

	/**
	 * Suited to requests only: relatesTo is null, so the message answers nothing.
	 */
	public SoapParameter(SoapEndpoint endpoint, String action)
	{
		this(endpoint, action, null, null, null, null);
	}

	public SoapParameter(SoapEndpoint endpoint, String action, String messageID, String relatesTo, String replyTo, String from)
	{
		this.endpoint = endpoint;
		this.action = action;
		this.messageID = messageID;
		this.relatesTo = relatesTo;
		this.replyTo = replyTo;
		this.from = from;
	}

	public SoapEndpoint getEndpoint()
	{
		return endpoint;
	}

	public String getAction()
	{
		return action;
	}

	public String getMessageID()
	{
		return messageID;
	}

	public String getRelatesTo()
	{
		return relatesTo;
	}

	public String getReplyTo()
	{
		return replyTo;
	}

	public String getFrom()
	{
		return from;
	}

	@Override
	public String toString()
	{
		// Prints every field, including nulls, and embeds the endpoint's own toString.
		return "SoapParameter[" + endpoint + ", action " + action + ", messageID " + messageID + ", relatesTo " + relatesTo + ", replyTo " + replyTo + ", from " + from + "]";
	}
}
