package com.melvitro.hl7.server;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;

/**
 * A service behind one or more HL7Server listeners: it names its device and hands out the
 * application for each received message type.
 */
public interface HL7Service
{
	/** @return the name of the HL7 device the service runs as */
	public String getDeviceName();

	/**
	 * @param hl7Message the accepted message type of the device the message matched, e.g.
	 *            "ADT_A01" or "ORM_*"
	 * @param nwCon the connection the message came in on
	 * @return the application that processes the message
	 * @throws ApplicationException if the service has none for the type
	 */
	public Application mappedApplication(String hl7Message, HL7NetworkConnection nwCon) throws ApplicationException;

	/** stops the listeners, reads the device configuration again and starts them again */
	public void reloadConfiguration() throws Exception;
}
