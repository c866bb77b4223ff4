/*
 * Deprecated empty class with no members or test methods.
 */
package com.lanbelor.ihe.validators.hl7v3;

@Deprecated
public class CancelQueryResponseValidatorTester {
}
