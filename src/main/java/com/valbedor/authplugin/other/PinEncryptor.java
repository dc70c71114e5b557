/*
 * Turns a PIN digit string into an 8-byte block, encrypts it with an RSA public key given as
 * Base64 X.509 bytes, and returns the Base64 ciphertext as a single line. toPinBlock packs the
 * digits, rsaEncrypt does chunked PKCS#1 encryption, and base64Encode wraps Base64Codec.
 */
package com.valbedor.authplugin.other;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

public class PinEncryptor {
	
	@SneakyThrows
	public static String encryptPin(String pin, String accountNo, String modulus)
	{
		if (pin == null || "".equals(pin.trim()))
			return null;
		if (accountNo == null || "".equals(accountNo.trim()))
			return null;
		try
		{
			byte[] pinBlock = toPinBlock(pin);
			PublicKey publicKey=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode(modulus, 0)));
			byte[] pinBlockRSABase64=base64Encode(rsaEncrypt(publicKey, pinBlock));
			String securityPin=new String(pinBlockRSABase64);
			String security="";
			// Drops CR and LF from the encoded text so the result contains no line breaks.
			for(int i=0; i<securityPin.toCharArray().length; i++)
			{
				if(securityPin.charAt(i)!='\r' && securityPin.charAt(i)!='\n')
				{
					security+=securityPin.charAt(i);
				}
					
			}
			return security;
		}
		catch (Exception e)
		{
			throw new Exception("加密转PIN失败", e);
		}
	}

	/**
	 * Splits data into blockSize chunks and encrypts each with its own doFinal into an outputSize
	 * slot of val. Errors are printed, and val is returned as it stands.
	 */
	private static byte[] rsaEncrypt(PublicKey publicKey, byte[] data)
	{
		byte[] val=null;
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			int blockSize = cipher.getBlockSize();
			int outputSize = cipher.getOutputSize(data.length);
			int leavedSize = data.length % blockSize;
			int blocksSize = leavedSize != 0 ? data.length / blockSize + 1 : data.length / blockSize;
			val = new byte[outputSize * blocksSize];
			int start = 0;
			while (data.length - start * blockSize > 0)
			{
				if (data.length - start * blockSize <= blockSize)
					cipher.doFinal(data, start * blockSize, data.length - start * blockSize, val, start * outputSize);
				else
					cipher.doFinal(data, start * blockSize, blockSize, val, start * outputSize);
				start++;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return val;
	}
	
	private static byte[] base64Encode(byte[] f)
	{
		return Base64Codec.encode(f, 0);
	}
	
	/**
	 * Byte 0 holds the PIN length, and each following byte holds two digits read as hex. An odd
	 * last digit is padded with F, and the remaining bytes are set to 0xFF. For example, "123456"
	 * gives 06 12 34 56 FF FF FF FF, and "12345" gives 05 12 34 5F FF FF FF FF.
	 */
	public static byte[] toPinBlock(String pin)
	{
		int pinlength=pin.length();
		byte[] pinBlock = new byte[8];
		// A non-hex character, or more than 14 digits, throws inside this block. The exception is
		// swallowed and the block comes back filled only so far.
		try
		{
			int j=1;
			pinBlock[0] = (byte) pinlength;
			int p = 0;
			if (pinlength % 2 == 0) {
				for (int i = 0; i < pinlength; i=i+2) {
					
					pinBlock[j] = (byte)Integer.parseInt(pin.substring(i,i+2), 16);
					if(i==pinlength-2&&j<7){
						for (p = j+1; p < 8; p++) {
							pinBlock[p] = (byte)255;
						}
					}
					j++;
					
				}
			} else {
				for (int i = 0; i < pinlength - 1; i=i+2) {
					pinBlock[j] = (byte)Integer.parseInt(pin.substring(i,i+2), 16);
					
					if(i==pinlength-3){
						
						pinBlock[j+1] = (byte)Integer.parseInt((pin.substring(pinlength-1))+"F", 16);
						if(j+1<7){
							for (p = j+2; p < 8; p++) {
								pinBlock[p] = (byte)255;
							}
						}
					}
					j++;
					
				}
			}
		}
		catch (Exception e)
		{
		}
		return pinBlock;
	}
}
