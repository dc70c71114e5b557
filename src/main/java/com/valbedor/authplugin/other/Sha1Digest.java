/*
 * SHA-1 digest of a string.
 */
package com.valbedor.authplugin.other;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1摘要
 */
public class Sha1Digest {

	public static byte[] digest(String value) {
		try {
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on it.
			return MessageDigest.getInstance("SHA-1").digest(value.getBytes());
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 is a standard JDK algorithm; a missing provider is turned into an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
