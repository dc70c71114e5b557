/*
 * Encrypts a byte array with an RSA public key given in X.509 encoded form, through one stateless
 * static helper.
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

public class RsaEncrypter 
{
	public static byte[] encryptWithPublicKey(byte[] plainData, byte[] publicKeyBytes)
    throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
           BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
    {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        // The key bytes must be an X.509 SubjectPublicKeyInfo structure, or generatePublic throws
        // InvalidKeySpecException.
        PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(keySpec);
        
        // PKCS#1 v1.5 padding limits input to the key size in bytes minus 11, for example 245
        // bytes for a 2048-bit key, and doFinal throws on longer input.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, pk);
        return c.doFinal(plainData);
    }
}
