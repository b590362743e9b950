/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, two characters
 * per byte.
 */
package com.obvenia.news.util;

import java.security.MessageDigest;

public class Md5Util {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String md5(String string) {
		return new String(toHex(digest(string), HEX_DIGITS));
	}

	/**
	 * The high nibble is masked before an unsigned shift, so a negative byte still maps to a valid
	 * index of 0 to 15, never a negative one.
	 */
	private static char[] toHex(byte[] data, final char[] toDigits) {
		final int l = data.length;
		final char[] out = new char[l << 1];
		for (int i = 0, j = 0; i < l; i++) {
			out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
			out[j++] = toDigits[0x0F & data[i]];
		}
		return out;

	}

	private static byte[] digest(String string) {
		byte[] digesta = null;
		try {
			digesta = MessageDigest.getInstance("MD5").digest(
					string.getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return digesta;
	}
}
