/*
 * Selects the folder from which HL7Validator loads a profile's XSD.
 */
package com.lanbelor.ihe.tf;

public enum MessageVersion {
	HL7V2, HL7V3
}
