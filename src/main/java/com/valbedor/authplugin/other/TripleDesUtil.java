/*
 * Triple-DES encryption and decryption of whole byte arrays in ECB mode with PKCS5 padding. The
 * key is rebuilt from raw bytes on every call.
 */
package com.valbedor.authplugin.other;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesUtil {
	private static Key buildKey(byte[] keyBytes)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		// DESedeKeySpec reads the first 24 bytes of keyBytes and throws InvalidKeyException if
		// fewer are given.
		DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		return keyFactory.generateSecret(spec);
	}

	public static byte[] decrypt(byte[] src, byte[] keyBytes)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key key = buildKey(keyBytes);
		// PKCS5 padding always adds 1 to 8 bytes, so 16 input bytes encrypt to 24. Decryption
		// throws BadPaddingException when the key or data do not match.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(src);
	}

	public static byte[] encrypt(byte[] src, byte[] keyBytes)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key key = buildKey(keyBytes);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(src);
	}
}
