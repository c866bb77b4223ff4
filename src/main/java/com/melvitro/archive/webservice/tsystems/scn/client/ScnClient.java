/*
 * Declares an empty class with no fields or methods.
 */
package com.melvitro.archive.webservice.tsystems.scn.client;

public class ScnClient {
}
