/*
 * Base64 encoder that writes into a caller-supplied array. Each full 3-byte group becomes four
 * characters. A tail of 1 or 2 bytes becomes 2 or 3 characters, plus '=' padding unless flag bit 1
 * is set. Lines break after 19 groups, which is 76 characters.
 */
package com.valbedor.authplugin.other;

/**
 * Base64编码。flags为0时补'='，每76个字符换行（'\n'）；
 * 1不补'='，2不换行，4换行用"\r\n"。
 */
class Base64Encoder {
	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/**
	 * 19 groups of 4 characters give the 76-character line.
	 */
	private static final int GROUPS_PER_LINE = 19;

	public byte[] output;
	public int outputLength;
	public final boolean usePadding;
	public final boolean wrapLines;
	public final boolean useCrLf;
	private int groups;

	Base64Encoder(int flags, byte[] output) {
		this.output = output;
		usePadding = (flags & 1) == 0;
		wrapLines = (flags & 2) == 0;
		useCrLf = (flags & 4) != 0;
	}

	public boolean process(byte[] input, int offset, int len, boolean finish) {
		int end = offset + len;
		int i = offset;
		// Only full 3-byte groups are handled here; the 0-2 remaining bytes are handled below.
		for (; i + 3 <= end; i += 3) {
			int bits = (input[i] & 0xff) << 16 | (input[i + 1] & 0xff) << 8 | (input[i + 2] & 0xff);
			put(bits, 4);
			if (++groups == GROUPS_PER_LINE) {
				newLine();
			}
		}
		if (end - i == 1) {
			put((input[i] & 0xff) << 16, 2);
		} else if (end - i == 2) {
			put((input[i] & 0xff) << 16 | (input[i + 1] & 0xff) << 8, 3);
		}
		// The loop counts from tail length + 1 up to 3. For example, 1 tail byte adds "==" and 2
		// tail bytes add "=".
		if (end - i > 0 && usePadding) {
			for (int p = end - i + 1; p < 4; p++) {
				output[outputLength++] = '=';
			}
		}
		// This ends the last partial line. When the input length is a multiple of 57 bytes, the
		// loop's own break has already reset groups, so no extra newline is added. Empty input
		// gives no output at all.
		if (end - i > 0 || groups > 0) {
			newLine();
		}
		return true;
	}

	private void put(int bits, int chars) {
		for (int k = 0; k < chars; k++) {
			// Takes 6 bits at a time, from bit 18 down to bit 0, as an index into the alphabet.
			output[outputLength++] = (byte) ALPHABET.charAt((bits >> (18 - 6 * k)) & 0x3f);
		}
	}

	private void newLine() {
		// The group count is reset even when wrapping is off.
		groups = 0;
		if (wrapLines) {
			if (useCrLf) {
				output[outputLength++] = '\r';
			}
			output[outputLength++] = '\n';
		}
	}
}
