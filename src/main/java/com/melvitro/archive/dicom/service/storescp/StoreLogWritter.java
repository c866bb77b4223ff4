/*
 * Writes one log4j info line per stored object: current epoch millis, then the fields joined by
 * "|-|".
 */
package com.melvitro.archive.dicom.service.storescp;

import org.apache.log4j.Logger;

public class StoreLogWritter  {

	private static Logger logger = Logger.getLogger(StoreLogWritter.class);

    public static void writeLog(String mod, String called, String calling, String patient, String patName, String study,
        String series, String instance, String size, String time){
        		// The field order differs from the parameters: mod is written after patName, not
        		// first.
        		logger.info(System.currentTimeMillis() + "|-|"+called+"|-|"+calling+"|-|"+patient+"|-|"+patName+"|-|"+mod+"|-|"+study+"|-|"+series+"|-|"+instance+"|-|"+size+"|-|"+time+"");
    }
                            
}
