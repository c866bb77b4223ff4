package com.lanbelor.proxy.handler.itk;

import com.lanbelor.proxy.util.ProxyException;

/**
 * Factory for ProxyException. Each method returns the exception rather than throwing it, so
 * callers must write "throw". The message is the method name, then ": ", then t.getMessage(). The
 * cause is kept, and t must not be null. A cause with no message gives "name: null".
 */
public class ITKException {
	/**
	 * SOAP fault kinds. VersionMismatch is used only by invalidSoapVersion. Server is used only by
	 * temporarilyFailed and permanentlyFailed, and every other method reports Client.
	 */
	public static final String FAULT_VersionMismatch="VersionMismatch";
	public static final String FAULT_Client="Client";
	public static final String FAULT_Server="Server";

	/**
	 * Unable to extract Record Target from CDA Document
	 */
	public static ProxyException unableToExtractRecordTargetFromCda(final Throwable t) {
		// Most methods share code 1000, so the message prefix is what tells them apart. The
		// exceptions are 2100, 2200 and 3000, each noted where used.
		return new ProxyException("1000", FAULT_Client, "unableToExtractRecordTargetFromCda: " + t.getMessage(), t);
	}

	/**
	 * Service is not recognised in ITK Standard
	 */
	public static ProxyException badService(final Throwable t) {
		// Uses 2200, the same code as both permanent failures. Code alone cannot tell a bad
		// service from a processing failure.
		return new ProxyException("2200", FAULT_Client, "badService: " + t.getMessage(), t);
	}

	/**
	 * ITK service specified does not contain one or more mandatory child elements.
	 */
	public static ProxyException missingElement(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "missingElement: " + t.getMessage(), t);
	}

	/**
	 * More than one Distribution Envelope was received in the request
	 */
	public static ProxyException badDistributionEnvelopeCount(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "badDistrubutionEnvelopeCount: " + t.getMessage(), t);
	}

	/**
	 * ITK Header does not contain mandatory payload id element.
	 */
	public static ProxyException noPayloadID(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "noPayloadID: " + t.getMessage(), t);
	}

	/**
	 * Reject profile id as the message is being sent in error
	 */
	public static ProxyException rejectProfileID(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "rejectProfileID: " + t.getMessage(), t);
	}

	/**
	 * Missing profile id.  Either specify missing profile ID or a wildcard wsa:Action
	 */
	public static ProxyException missingProfileID(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "missingProfileID: " + t.getMessage(), t);
	}

	/**
	 * Empty profile id supplied
	 */
	public static ProxyException emptyStringProfileID(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "emptyStringProfileID: " + t.getMessage(), t);
	}

	/**
	 * Specified non-valid audit identity. 
	 */
	public static ProxyException nonAuthorizedAuditIdentity(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "nonAuthorizedAuditIdentity: " + t.getMessage(), t);
	}

	/**
	 * Request Payload not well formed XML
	 */
	public static ProxyException badlyFormatedXML(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "badlyFormatedXML: " + t.getMessage(), t);
	}

	/**
	 * Business operation failed as it would result in a duplicate
	 */
	public static ProxyException businessDuplicate(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "businessDuplicate: " + t.getMessage(), t);
	}

	/**
	 * Payload fails XSD validation
	 */
	public static ProxyException schemaValidationFailure(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "schemaValidationFailure: " + t.getMessage(), t);
	}

	/**
	 * Message too large
	 */
	public static ProxyException messageTooLarge(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "messageTooLarge: " + t.getMessage(), t);
	}

	/**
	 * To element is missing
	 */
	public static ProxyException missingToElement(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "missingToElement: " + t.getMessage(), t);
	}

	/**
	 * To element is not routeable
	 */
	public static ProxyException invalidToElement(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "invalidToElement: " + t.getMessage(), t);
	}

	/**
	 * Received expired message
	 */
	public static ProxyException expiredMessage(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "expiredMessage: " + t.getMessage(), t);
	}

	/**
	 * No username token in soap message header
	 */
	public static ProxyException noUserNameElement(final Throwable t) {
		// Code 3000 is used only here and in invalidUser, which marks the identity-related faults.
		return new ProxyException("3000", FAULT_Client, "noUserNameElement: " + t.getMessage(), t);
	}

	/**
	 * No timestamp in soap message header
	 */
	public static ProxyException noTimeStamp(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "noTimeStamp: " + t.getMessage(), t);
	}

	/**
	 * Invalid timestamp
	 */
	public static ProxyException invalidTimeStamp(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "invalidTimeStamp: " + t.getMessage(), t);
	}

	/**
	 * ReplyTo element is not anonymous in a synchronous operation
	 */
	public static ProxyException nonAnonymousReplyToInSynchronousMessage(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "nonAnonymousReplyToInSynchronousMessage: " + t.getMessage(), t);
	}

	/**
	 * SOAP-ENV:mustUnderstand not understood */
	public static ProxyException mustUnderstandNotUnderstood(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "mustUnderstandNotUnderstood: " + t.getMessage(), t);
	}

	/**
	 * User is rejected (not on white list) */
	public static ProxyException invalidUser(final Throwable t) {
		return new ProxyException("3000", FAULT_Client, "invalidUser: " + t.getMessage(), t);
	}

	/**
	 * Non_ultimatum role specified
	 */
	public static ProxyException unsupportedRole(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "unsupportedRole: " + t.getMessage(), t);
	}

	/**
	 * SOAP Version Mismatch (1.1/1.2)
	 */
	public static ProxyException invalidSoapVersion(final Throwable t) {
		return new ProxyException("1000", FAULT_VersionMismatch, "invalidSoapVersion: " + t.getMessage(), t);
	}

	/**
	 * Target system temporarily failed to process message; retry later
	 */
	public static ProxyException temporarilyFailed(final Throwable t) {
		// The only 2100 code, and the only fault meant to signal that a retry may succeed.
		return new ProxyException("2100", FAULT_Server, "temporarilyFailed: " + t.getMessage(), t);
	}

	/**
	 * Permanent processing failure (terminal fault if not retrying)
	 */
	public static ProxyException permanentlyFailed(final Throwable t) {
		return new ProxyException("2200", FAULT_Server, "permanentlyFailed: " + t.getMessage(), t);
	}

	/**
	 * Permanent processing failure (terminal fault if not retrying)
	 */
	public static ProxyException permanentlyFailedClient(final Throwable t) {
		// Same code 2200 as permanentlyFailed. The two differ only in the fault kind, Client
		// versus Server.
		return new ProxyException("2200", FAULT_Client, "permanentlyFailedClient: " + t.getMessage(), t);
	}

	/**
	 * Non-authorized system
	 */
	public static ProxyException nonAuthorizedSystem(final Throwable t) {
		return new ProxyException("1000", FAULT_Client, "nonAuthorizedSystem: " + t.getMessage(), t);
	}

	/**
	 * Invalid message
	 */
	public static ProxyException invalidMessage(final Throwable t) {
		// Used by the dispatch handler to wrap any failure during document submission, so the
		// original cause stays reachable through getCause().
		return new ProxyException("1000", FAULT_Client, "invalidMessage: " + t.getMessage(), t);
	}

}
