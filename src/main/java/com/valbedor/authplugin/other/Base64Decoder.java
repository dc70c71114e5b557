/*
 * Base64 decoder that writes into a caller-supplied array.
 */
package com.valbedor.authplugin.other;

/**
 * Base64解码：跳过空白字符，遇到'='结束
 */
class Base64Decoder {
	public byte[] output;
	/**
	 * The count of bytes written so far. It grows across calls, while the bit buffer is reset on
	 * each call.
	 */
	public int outputLength;

	Base64Decoder(int flags, byte[] output) {
		this.output = output;
	}

	/** @return 输入合法时为true */
	public boolean process(byte[] input, int offset, int len, boolean finish) {
		int bits = 0;
		int count = 0;
		for (int i = offset; i < offset + len; i++) {
			int c = input[i];
			// The first '=' ends decoding, so anything after the padding is ignored.
			if (c == '=') {
				break;
			}
			if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
				continue;
			}
			// A byte outside the alphabet gives -1 and the call fails; bytes written before that
			// point stay in output.
			int value = Base64Encoder.ALPHABET.indexOf(c);
			if (value < 0) {
				return false;
			}
			bits = (bits << 6) | value;
			// Four characters hold 24 bits, which make three bytes.
			if (++count == 4) {
				output[outputLength++] = (byte) (bits >> 16);
				output[outputLength++] = (byte) (bits >> 8);
				output[outputLength++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		// A single leftover character holds only 6 bits and cannot form a byte, so the input is
		// invalid.
		if (count == 1) {
			return false;
		}
		// Two leftover characters hold 12 bits, so bits >> 4 keeps the top 8. Three hold 18 bits,
		// which give two bytes from shifts of 10 and 2; the byte cast drops the higher bits.
		if (count == 2) {
			output[outputLength++] = (byte) (bits >> 4);
		} else if (count == 3) {
			output[outputLength++] = (byte) (bits >> 10);
			output[outputLength++] = (byte) (bits >> 2);
		}
		return true;
	}
}
