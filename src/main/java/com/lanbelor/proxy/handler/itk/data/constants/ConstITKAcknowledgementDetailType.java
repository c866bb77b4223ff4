package com.lanbelor.proxy.handler.itk.data.constants;

/**
 * This class provides the acknowledgement detail types
 */
public class ConstITKAcknowledgementDetailType {
    
    /**
     * Two-letter upper-case codes; the warning code here is "WG", not ConstITKErrorCode's
     * "Warning".
     */
    public static final String     Error = "ER";
    public static final String     Warning = "WG";
    public static final String     ForInformation = "IF";

}
