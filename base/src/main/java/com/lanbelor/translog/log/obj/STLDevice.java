package com.lanbelor.translog.log.obj;

/**
 * Devices that write an STL.
 */
public enum STLDevice {
	/** the security proxy */
	EldaZo,
	/** the DICOM archive services and forward queue */
	SpiritDcmServices
}
