/*
 * Encrypts bytes in one RSA PKCS#1 v1.5 operation using a public key given as X.509 DER bytes.
 * Because doFinal runs only once, the data must fit in a single block of at most the modulus
 * length minus 11 bytes; otherwise IllegalBlockSizeException is thrown.
 */
package com.valbedor.authplugin.other;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {
	public static byte[] encryptWithPublicKey(byte[] data, byte[] publicKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKey);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				publicKeySpec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

		return cipher.doFinal(data);
	}
}
