package com.alrelio.wemission.common;

import java.security.MessageDigest;

/**
 * SHA-1 digest of a password, as sent to the server and kept in SnowUser.
 */
public class SHA1 {

	/**
	 * Lower-case hex (40 characters) of the SHA-1 of the UTF-8 bytes.
	 */
	public static String SHA1Digest(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(plain.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives an int from 0 to 255, so byte -1 prints as "ff" and each byte adds
				// exactly two characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Every Java platform must provide SHA-1 and UTF-8. A null plain also ends up here,
			// wrapped as a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
