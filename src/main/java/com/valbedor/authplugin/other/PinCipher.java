/*
 * Turns a PIN into an RSA-encrypted Base64 string. The digits are packed into an eight-byte block,
 * the block is encrypted with a public key passed as Base64 X.509 text, and the ciphertext is
 * Base64-encoded with its line breaks removed. The helpers keep no shared state.
 */
package com.valbedor.authplugin.other;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinCipher {
	public static String encryptPin(String pin, String cardNo, String pinPublicKey) {
		// A blank PIN or card number yields null instead of an exception.
		if (pin == null || "".equals(pin.trim())) {
			return null;
		}
		if (cardNo == null || "".equals(cardNo.trim())) {
			return null;
		}
		
		String encryptedPin = "";
		
		try {
			byte[] pinBlock = toPinBlock(pin);
			// The key text must decode to an X.509 public key encoding, or generatePublic throws
			// and the error is rethrown below.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64Codec.decode(pinPublicKey, 0));  
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");  
            PublicKey publicKey = keyFactory.generatePublic(keySpec);  
            byte[] result = encodeBytes(rsaEncrypt(publicKey, pinBlock));
            encryptedPin = new String(result);
		} catch (Exception e) {
			// Any failure above is wrapped with a message and rethrown unchecked, so this method
			// declares no checked exception.
			throw PinCipher.<RuntimeException>sneakyThrow(new Exception ("加密转PIN失败", e));
		}

		String str = "";
		// Removes any carriage returns and line feeds from the encoder's output, leaving one
		// unbroken Base64 line.
		for (int i = 0; i < encryptedPin.toCharArray().length; i++) { 
			if(encryptedPin.charAt(i) != '\r' && encryptedPin.charAt(i) != '\n') {
				str += encryptedPin.charAt(i);
			}
		}
		encryptedPin = str;
		return encryptedPin;
	}

	private static byte[] rsaEncrypt(PublicKey publicKey, byte[] plainBytes) {  
        byte[] resultBytes = null;  
        try {  
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);  
            int blockSize = cipher.getBlockSize();  
            int outputSize = cipher.getOutputSize(plainBytes.length); 
            // The block count is the plaintext length divided by the block size, rounded up. For
            // example, an 8-byte PIN block with a block size of 117 gives leavedSize 8 and
            // blocksSize 1, so a single doFinal call fills one output slot.
            int leavedSize = plainBytes.length % blockSize;  
            int blocksSize = leavedSize != 0 ? plainBytes.length / blockSize + 1 : plainBytes.length / blockSize;  
            byte[] raw = new byte[outputSize * blocksSize]; 
            resultBytes = raw;
            for (int i = 0; plainBytes.length - i * blockSize > 0; i++) {
            	if (plainBytes.length - i * blockSize > blockSize) {
            		cipher.doFinal(plainBytes, i * blockSize, blockSize, raw, i * outputSize);
            	} else {
            		cipher.doFinal(plainBytes, i * blockSize, plainBytes.length - i * blockSize, raw, i * outputSize);
            	}
            }
        } catch (Exception e) {  
        	e.printStackTrace();
        }  
        return resultBytes;  
    }  
	
	private static byte[] encodeBytes(byte[] source) {  
        return Base64Codec.encode(source, 0);  
    }  
	
	/**
	 * Byte 0 holds the digit count, and each following byte packs two digits as hex nibbles. An
	 * odd last digit is paired with F, and the remaining bytes are filled with 0xFF. For example,
	 * "123456" gives 06 12 34 56 FF FF FF FF, and "12345" gives 05 12 34 5F FF FF FF FF.
	 */
	public static byte[] toPinBlock(String pin) {
		int len = pin.length();
		byte[] bArray = new byte[8];
		try {
			int index = 0;
			bArray[index] = (byte) len;
			index++;
			if (len % 2 == 0) {
				for (int i = 0; i < len; i += 2) {
					bArray[index] = (byte) Integer.parseInt(
							pin.substring(i, i + 2), 16);
					if (i == len - 2 && index < 7) {
						for (int j = index + 1; j < 8; j++) {
							bArray[j] = (byte) 0xff;
						}
					}
					index++;
				}
			} else {
				for (int i = 0; i < len - 1; i += 2) {
					bArray[index] = (byte) Integer.parseInt(pin.substring(i,
							i + 2), 16);
					if (i == len - 3) {
						bArray[index + 1]
								= (byte) Integer.parseInt(pin.substring(len - 1) + "F", 16);
						if (index + 1 < 7) {
							for (int j = index + 2; j < 8; j++) {
								bArray[j] = (byte) 0xff;
							}
						}
					}
					index++;
				}
			}
		} catch (Exception e) {
		}
		return bArray;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
