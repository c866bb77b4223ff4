/*
 * Declares an empty public class, which has only the implicit default constructor.
 */
package com.lanbelor.proxy.handler.cda;

public class ECDATransformationHandler {
}
