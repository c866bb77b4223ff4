/*
 * A single-method hook; SoapMessageCreator.finish logs any exception it throws, then still saves
 * and returns the message.
 */
package com.lanbelor.soap;

import javax.xml.soap.SOAPMessage;

/**
 * Called by SoapMessageCreator with each new message after it is complete and before its
 * saveChanges(), e.g. to log it.
 */
public interface SoapMsgCreatorCallBack
{
	void beforeSaveChanges(SOAPMessage msg) throws Exception;
}
