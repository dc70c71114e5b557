/*
 * Static Base64 helpers that size an output buffer, hand the bytes to a Base64Decoder or
 * Base64Encoder with the caller's flags, and return that buffer's contents. Decoding allocates an
 * upper-bound buffer and trims it to the decoder's reported length. Encoding computes the exact
 * output size up front from the padding, wrapping and line-ending settings the encoder exposes.
 */
package com.valbedor.authplugin.other;

import java.io.UnsupportedEncodingException;

public class Base64Codec {

    public static byte[] decode(String str, int flags) {
        // getBytes() uses the platform default charset; Base64 text is ASCII, so common charsets
        // give the same bytes.
        return decode(str.getBytes(), flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }

    public static byte[] decode(byte[] input, int offset, int len, int flags) {

        // Every 4 input chars yield at most 3 bytes, so len*3/4 is an upper bound; for "QQ==" (len
        // 4) the buffer holds 3 bytes but only 1 is written.
        Base64Decoder decoder = new Base64Decoder(flags, new byte[len*3/4]);
        if (!decoder.process(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }
        // The buffer is returned directly only when it was filled exactly; otherwise the written
        // prefix is copied so callers never see trailing zero bytes.
        if (decoder.outputLength == decoder.output.length) {
            return decoder.output;
        } else {
            byte[] tmp = new byte[decoder.outputLength];
            System.arraycopy(decoder.output, 0, tmp, 0, decoder.outputLength);
            return tmp;
        }
    }

    public static String encodeToString(byte[] input, int flags) {
        try {
            // US-ASCII is a charset every Java platform must support, so the catch is not expected
            // to run.
            return new String(encode(input, flags), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        Base64Encoder encoder = new Base64Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;

        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.usePadding) {
            // Padded output rounds any partial group up to a full 4 chars: len 10 gives 12 + 4 =
            // 16.
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
                case 0: break;
                // Without padding, a 1-byte tail needs 2 chars and a 2-byte tail needs 3, so len
                // 10 gives 12 + 2 = 14.
                case 1: output_len += 2; break;
                case 2: output_len += 3; break;
            }
        }

        // Account for the newlines, if any.
        if (encoder.wrapLines && len > 0) {
            // One line break for each started group of 57 input bytes: len 57 adds 1, len 58 adds
            // 2, and each counts 2 bytes when CRLF is used.
            output_len += (((len-1) / 57) + 1) *
                (encoder.useCrLf ? 2 : 1);
        }

        encoder.output = new byte[output_len];
        encoder.process(input, offset, len, true);

        // The check runs only when Java assertions are enabled.
        assert encoder.outputLength == output_len;
        return encoder.output;
    }

    private Base64Codec() { }  // don't instantiate
}
