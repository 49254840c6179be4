/*
 * Hashes a string to MD5 and gives it back as hex text.
 */
package com.draratia.android.common.util;

import java.security.MessageDigest;

public class DigestUtils {

	/**
	 * Lowercase hex MD5 of the string's UTF-8 bytes.
	 */
	public static String md5Hex(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask keeps each byte unsigned, so every byte gives exactly two digits, 32 in
				// all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
