/*
 * Searches byte arrays for a byte pattern in linear time with the Knuth-Morris-Pratt failure
 * table.
 */
package com.lanbelor.generalpurpose.utils.bytes;

/**
 * Byte array search.
 */
public class Bytes {

	/**
	 * Finds the first occurrence of pattern in data at or after start (Knuth-Morris-Pratt).
	 *
	 * @return the index of the first match, or -1
	 */
	public static int indexOfKPM(byte[] data, byte[] pattern, int start) {
		// An empty pattern matches at the start index clamped to 0, or nowhere when start lies
		// past the end of data.
		if (pattern.length == 0)
			return start <= data.length ? Math.max(start, 0) : -1;
		// failure[i] is the length of the longest proper prefix of the pattern that is also a
		// suffix of pattern[0..i]; for "ABAB" it is 0,0,1,2.
		int[] failure = new int[pattern.length];
		for (int i = 1, j = 0; i < pattern.length; i++) {
			while (j > 0 && pattern[i] != pattern[j])
				j = failure[j - 1];
			if (pattern[i] == pattern[j])
				j++;
			failure[i] = j;
		}
		// A negative start is treated as 0. Example: data "AABAB", pattern "ABAB". The mismatch at
		// index 1 falls back to j=0 and rematches 'A', and j reaches 4 at i=4, so the result is
		// 4-4+1=1.
		for (int i = Math.max(start, 0), j = 0; i < data.length; i++) {
			while (j > 0 && data[i] != pattern[j])
				j = failure[j - 1];
			if (data[i] == pattern[j])
				j++;
			if (j == pattern.length)
				return i - pattern.length + 1;
		}
		return -1;
	}
}
