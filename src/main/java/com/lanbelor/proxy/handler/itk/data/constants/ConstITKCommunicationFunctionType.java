package com.lanbelor.proxy.handler.itk.data.constants;

/**
 * This class provides constants for the communication function type
 */
public class ConstITKCommunicationFunctionType {
    
    // Communication function types
    public static final String     AcknowledgementReceiver  =       "RCV";
    /**
     * Paired with AcknowledgementReceiver; the two codes must stay distinct, since each marks a
     * different side.
     */
    public static final String     AcknowledgementSender    =       "SND";
    
    // Determiner code
    public static final String     DeterminerCode_Instance  =       "INSTANCE";

}
