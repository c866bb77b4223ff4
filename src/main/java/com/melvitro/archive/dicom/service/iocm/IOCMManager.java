/*
 * Empty class with no fields, methods or behavior.
 */
package com.melvitro.archive.dicom.service.iocm;

public class IOCMManager {

}
