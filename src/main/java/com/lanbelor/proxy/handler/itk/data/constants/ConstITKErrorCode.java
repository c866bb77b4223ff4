/*
 * Holds error and status code strings for ITK messages: four-digit numeric error codes, "1" for a
 * must-understand failure, status words such as "OK" and "Failure", and a dotted code-system
 * identifier.
 */
package com.lanbelor.proxy.handler.itk.data.constants;

/**
 * This class provides the error codes
 */
public class ConstITKErrorCode {
    
    public static final String     InvalidMessage           = "1000";
    public static final String     ProcessingErrorRetryable = "2100";
    public static final String     ProcessingErrorNotRetryable = "2200";
    public static final String     AccessDenied             = "3000";
    public static final String     MustUnderstandNotUnderstood = "1";
    public static final String     Success                  = "OK";
    public static final String     Failure                  = "Failure";
    public static final String     Warning                  = "Warning";                
    public static final String     CodeSystem               = "2.16.840.1.113883.2.1.3.2.4.17.268";

}
