/*
 * The kinds of CDA building error that a CDAException can carry.
 */
package com.lanbelor.exception;

/**
 * Fault codes of {@link CDAException}.
 */
public enum EnumFaultCode {
	InvalidTypeCode, InvalidConfidentialityCode, InvalidTimePeriod, InvalidCode, InvalidIdentifier;
}
