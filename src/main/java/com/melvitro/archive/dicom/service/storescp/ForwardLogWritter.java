/*
 * Writes one log4j info line per forwarded object: current epoch millis, then the fields joined by
 * "|-|".
 */
package com.melvitro.archive.dicom.service.storescp;

import org.apache.log4j.Logger;

public class ForwardLogWritter  {

	private static Logger logger = Logger.getLogger(ForwardLogWritter.class);

    public static void writeLog(String mod, String called, String calling, String patient, String patName, String study,
        String series, String instance, String size, String time){
        		// The output order is called, calling, patient, patName, mod, study, series,
        		// instance, size, time, so mod moves from first parameter to fifth field.
        		logger.info(System.currentTimeMillis() + "|-|"+called+"|-|"+calling+"|-|"+patient+"|-|"+patName+"|-|"+mod+"|-|"+study+"|-|"+series+"|-|"+instance+"|-|"+size+"|-|"+time+"");
    }
                            
                            
                            
}
