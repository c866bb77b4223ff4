/*
 * Compresses an outpatient-card unique-ID extension with three token rules. The result may hold
 * only base64 characters without padding and must be shorter than the input. It must decompress
 * back to the input. Input that already contains a token must be refused with an error naming that
 * token.
 */
package com.lanbelor.proxy.handler.odd.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The extension of the ODD unique id of the outpatient card ("Ambulanzkarte"), as
 * ODD_NOE_AmbulanzkarteQueryHandler builds it with defaultCompressFields and deflate
 * ("patID|-|refId", shortened, deflated, base64 without padding) and its repository handler
 * restores it.
 */
public class StringCompressorTest {

	private static final String ID_TYPE = "urn:elga:iti:xds:2014:ownDocument_setId";

	@Test
	public void deflatedUidRoundTrip() throws Exception {
		// The rules map text to tokens `0, `1 and `2; the third has its carets escaped as in a
		// regular expression.
		StringCompressor compressor = new StringCompressor(ID_TYPE + "=`0,&ISO=`1,\\^\\^\\^&=`2", true, true);
		String uidExt = "4711^^^&1.2.40.0.34.99.4.2&ISO|-|DOC-0815^^^&1.2.40.0.34.99.4.3&ISO^" + ID_TYPE;

		String compressed = compressor.compress(uidExt);

		// No "=" may appear, so padding is dropped.
		assertTrue(compressed, compressed.matches("[A-Za-z0-9+/]+"));
		assertTrue(compressed.length() + " < " + uidExt.length(), compressed.length() < uidExt.length());
		assertEquals(uidExt, compressor.decompress(compressed));
		try {
			// "`1" is a token, so a decompress could not tell it from a replaced "&ISO"; compress
			// must throw instead.
			compressor.compress("4711`1|-|x");
			fail("a token in the input must be refused");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("`1"));
		}
	}
}
