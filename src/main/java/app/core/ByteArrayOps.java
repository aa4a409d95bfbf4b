/*
 * Byte helpers: concatenation of any number of arrays with an int overflow check, and XOR of two
 * inputs into a buffer or a new array. xorArrays requires equal lengths and delegates to xorBytes
 * with offset 0.
 */
package app.core;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public abstract class ByteArrayOps {
    public static byte[] concatenate(byte[]... inputs) throws GeneralSecurityException {
        int totalLength = 0;
        for (byte[] input : inputs) {
            // Checked before adding, so the running total cannot wrap past Integer.MAX_VALUE;
            // oversize input ends in GeneralSecurityException before anything is allocated.
            if (totalLength > Integer.MAX_VALUE - input.length) {
                throw new GeneralSecurityException("exceeded size limit");
            }
            totalLength += input.length;
        }
        byte[] result = new byte[totalLength];
        int currentIndex = 0;
        for (byte[] input : inputs) {
            System.arraycopy(input, 0, result, currentIndex, input.length);
            currentIndex += input.length;
        }
        return result;
    }


    public static final void xorBuffers(ByteBuffer output, ByteBuffer src1, ByteBuffer src2, int len) {
        // Every buffer needs at least len bytes remaining; the loop then advances the positions of
        // src1, src2 and output by exactly len.
        if (len < 0 || src1.remaining() < len || src2.remaining() < len || output.remaining() < len) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        for (int i = 0; i < len; i++) {
            output.put((byte)(src1.get() ^ src2.get()));
        }
    }

    public static final byte[] xorBytes(byte[] src1, int offset, byte[] src2, int len) {
        // Rejects a range that would read past the end of src1 from offset or past the end of
        // src2: src1 length 10, offset 4 and len 6 pass because 10 - 6 = 4 is not below 4.
        if (len < 0 || src1.length - len < offset || src2.length - len < 0) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte)(src1[i + offset] ^ src2[i]);
        }
        return result;
    }

    public static final byte[] xorArrays(byte[] result, byte[] src) {
        if (!(result.length == src.length)) {
            throw new IllegalArgumentException("The lengths of x and y should match.");
        }
        int len = result.length;
        return xorBytes(result, 0, src, len);
    }
}
