package com.my.mcgc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

class MCGCUtils {

	/** Lowercase hex md5 of the string's UTF-8 bytes. */
	static String md5(String string) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// A negative byte formats as two digits, e.g. -1 as "ff", so the result is always
				// 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these do not happen in practice.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Joins the items with the delimiter, e.g. [5, 7] and "," give "5,7". */
	static String listToString(List<?> list, String delimiter) {
		final StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			// A null item appends "null".
			sb.append(item);
		}
		return sb.toString();
	}

	/** Current time in seconds. */
	static long unixTimestamp() {
		// Rounds down: 1999 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}
}
