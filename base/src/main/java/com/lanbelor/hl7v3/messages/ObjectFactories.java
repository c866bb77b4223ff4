/*
 * Holds one shared instance of each JAXB object factory, so creators can call their create methods
 * without making new factories.
 */
package com.lanbelor.hl7v3.messages;

/**
 * The JAXB object factories of the PIX manager and PDQ supplier messages, shared (they hold no
 * state).
 */
public class ObjectFactories {

    public static final com.lanbelor.hl7v3.ws.pixmanager.ObjectFactory pixmanagerObjectFactory = new com.lanbelor.hl7v3.ws.pixmanager.ObjectFactory();

    public static final com.lanbelor.hl7v3.ws.pdqsupplier.ObjectFactory pdqsupplierObjectFactory = new com.lanbelor.hl7v3.ws.pdqsupplier.ObjectFactory();
}
