/*
 * Declares what a DICOM service must provide to be driven by service control: start and stop it,
 * switch its analyze mode on and off, report its current process XML and give the name it is
 * addressed by. Every control call takes the same five target arguments, with unused ones null.
 * Each returns the process XML element and signals failure with its own checked exception.
 */
package com.lanbelor.service.control.dicom;

import com.lanbelor.service.exception.StartAnalyzeException;
import com.lanbelor.service.exception.StartServiceException;
import com.lanbelor.service.exception.StopAnalyzeException;
import com.lanbelor.service.exception.StopServiceException;

import org.w3c.dom.Element;

/**
 * A DICOM service the platform's service control starts and stops, under its name. The arguments
 * name what is meant (device, connection, called AE, calling AE, service; unused ones are null);
 * each call answers with the service's process XML.
 */
public abstract class DicomService {

	public abstract Element start(String device, String connection, String network_ae, String calling_ae,
			String service) throws StartServiceException;

	public abstract Element stop(String device, String connection, String network_ae, String calling_ae,
			String service) throws StopServiceException;

	public abstract Element startAnalyzeMode(String device, String connection, String network_ae,
			String calling_ae, String service) throws StartAnalyzeException;

	public abstract Element stopAnalyzeMode(String device, String connection, String network_ae,
			String calling_ae, String service) throws StopAnalyzeException;

	/** The process XML: what runs now. */
	public abstract Element getProzessXML() throws Exception;

	/** The name the service is controlled by. */
	public abstract String getName();
}
