/*
 * Wraps the JDK's MIME Base64 encoder and decoder and adds UTF-8 string variants. The encoder and
 * decoder are shared constants, which is safe because JDK Base64 encoders and decoders are
 * thread-safe.
 */
package com.lanbelor.generalpurpose.utils.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 in the MIME form: lines of at most 76 characters separated by "\n" (callers that need a
 * single line remove the "\n"). Decoding ignores line breaks and accepts missing '=' padding.
 * Strings are converted with UTF-8.
 */
public class Base64Util {

	/**
	 * The JDK MIME encoder adds no separator after the last line, so output of 76 characters or
	 * fewer is one line, and an empty input encodes to "".
	 */
	private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(76, new byte[] { '\n' });
	/**
	 * The MIME decoder skips characters outside the Base64 alphabet, which is what lets line
	 * breaks pass.
	 */
	private static final Base64.Decoder DECODER = Base64.getMimeDecoder();

	public static String encodeB64(byte[] data) {
		return ENCODER.encodeToString(data);
	}

	public static String encodeB64(String text) {
		return encodeB64(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] decodeB64ToByteA(String b64) {
		return DECODER.decode(b64);
	}

	public static String decodeB64(String b64) {
		return new String(decodeB64ToByteA(b64), StandardCharsets.UTF_8);
	}
}
