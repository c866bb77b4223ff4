/*
 * Wraps one WrappedSAMLAssertion as SusiTransactionData, so that filters and resolvers taking
 * transaction data can reach the assertion through assertion().
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;

/**
 * Data of a transaction about one SAML assertion (validating, re-issuing or filtering it).
 */
public class SAMLAssertionTransactionData extends SusiTransactionData
{
	/**
	 * Set once; the constructor takes it unchecked.
	 */
	private final WrappedSAMLAssertion assertion;

	public SAMLAssertionTransactionData(WrappedSAMLAssertion assertion)
	{
		this.assertion = assertion;
	}

	public WrappedSAMLAssertion assertion()
	{
		return assertion;
	}
}
