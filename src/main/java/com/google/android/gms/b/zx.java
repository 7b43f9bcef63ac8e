/*
 * Computes a 64-bit hash of a byte array, reading 8-byte words little-endian. Inputs of up to 32
 * bytes, of 33 to 64 bytes, and longer ones each take their own mixing path; the long path folds
 * 64-byte blocks through mix32Bytes into two running pairs. Every path then goes through mixPair
 * with the first and last words of the input. The same bytes always give the same value, and a
 * null array throws NullPointerException at the first length check.
 */
package com.google.android.gms.b;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class zx {
    public static long a(final byte[] array) {
        long hash;
        // For 13 bytes, alignedLength is 8 and tailLength is 5, so one word at offset 0 goes
        // through the loop and bytes 8 to 12 are packed into tail with byte 8 lowest. An empty
        // array skips both steps, so only its length term reaches the final mix.
        if (array.length <= 32) {
            final int alignedLength = array.length & ~7;
            final int tailLength = array.length & 7;
            long state = array.length * -4132994306676758123L ^ 0xEC9B9EE68CF8F8DDL;
            int offset = 0;
            while (offset < alignedLength) {
                final long word = readLong(array, offset) * -4132994306676758123L;
                offset += 8;
                state = -4132994306676758123L * (state ^ (word ^ word >>> 47) * -4132994306676758123L);
            }
            if (tailLength != 0) {
                long tail = 0L;
                // tailLength is always below 8, so min always equals tailLength.
                final int min = Math.min(tailLength, 8);
                for (int j = 0; j < min; ++j) {
                    tail |= (array[alignedLength + j] & 0xFFL) << j * 8;
                }
                state = (state ^ tail) * -4132994306676758123L;
            }
            final long mixed = (state ^ state >>> 47) * -4132994306676758123L;
            hash = (mixed ^ mixed >>> 47);
        }
        else if (array.length <= 64) {
            final int length = array.length;
            final long word24 = readLong(array, 24);
            final long front0 = readLong(array, 0) + (length + readLong(array, length - 16)) * -6505348102511208375L;
            final long frontRotA = Long.rotateRight(front0 + word24, 52);
            final long frontRotB = Long.rotateRight(front0, 37);
            final long front1 = front0 + readLong(array, 8);
            final long frontRotC = frontRotB + Long.rotateRight(front1, 7);
            final long front2 = front1 + readLong(array, 16);
            final long frontSum = Long.rotateRight(front2, 31) + frontRotA + frontRotC;
            final long back0 = readLong(array, 16) + readLong(array, length - 32);
            final long backLast = readLong(array, length - 8);
            final long backRotA = Long.rotateRight(back0 + backLast, 52);
            final long backRotB = Long.rotateRight(back0, 37);
            final long back1 = back0 + readLong(array, length - 24);
            final long backRotC = backRotB + Long.rotateRight(back1, 7);
            final long back2 = readLong(array, length - 16) + back1;
            final long mixed = (Long.rotateRight(back2, 31) + backRotA + backRotC + (word24 + front2)) * -4288712594273399085L
                    + (back2 + backLast + frontSum) * -6505348102511208375L;
            final long mixed2 = (mixed ^ mixed >>> 47) * -6505348102511208375L + frontSum;
            hash = (mixed2 ^ mixed2 >>> 47) * -4288712594273399085L;
        }
        else {
            final int length = array.length;
            final long first = readLong(array, 0);
            final long seed1 = readLong(array, length - 16) ^ 0x8D58AC26AFE12E47L;
            final long seed2 = readLong(array, length - 56) ^ 0xA5B85C5E198ED849L;
            final long[] v = new long[2];
            final long[] w = new long[2];
            mix32Bytes(array, length - 64, length, seed1, v);
            mix32Bytes(array, length - 32, length * -8261664234251669945L, -6505348102511208375L, w);
            final long vHigh = v[1];
            long x = seed2 + (vHigh ^ vHigh >>> 47) * -8261664234251669945L;
            long y = -8261664234251669945L * Long.rotateRight(x + first, 39);
            long z = Long.rotateRight(seed1, 33) * -8261664234251669945L;
            int offset = 0;
            // remaining is length - 1 rounded down to a multiple of 64, so 65 to 128 bytes take
            // one block and 129 to 192 take two. Blocks start at offset 0, and the last bytes were
            // already mixed before the loop through the reads at length - 64 and length - 32.
            int remaining = length - 1 & ~0x3F;
            // The loop always runs at least once, since any length over 64 gives remaining of at
            // least 64.
            while (true) {
                final long rotX = Long.rotateRight(y + z + v[0] + readLong(array, offset + 16), 37) * -8261664234251669945L;
                final long rotZ = Long.rotateRight(v[1] + z + readLong(array, offset + 48), 42) * -8261664234251669945L;
                final long nextX = rotX ^ w[1];
                z = rotZ ^ v[0];
                y = Long.rotateRight(x ^ w[0], 33);
                mix32Bytes(array, offset, v[1] * -8261664234251669945L, w[0] + nextX, v);
                mix32Bytes(array, offset + 32, y + w[1], z, w);
                offset += 64;
                remaining -= 64;
                if (remaining == 0) {
                    hash = mixPair(mixPair(v[0], w[0]) + (z >>> 47 ^ z) * -8261664234251669945L + nextX, mixPair(v[1], w[1]) + y);
                    break;
                }
                x = nextX;
            }
        }
        // Arrays too short to hold a word use the constant instead. At exactly 8 bytes only head
        // is read, because offset length - 8 would be the same word at 0.
        long head;
        if (array.length >= 8) {
            head = readLong(array, 0);
        }
        else {
            head = -6505348102511208375L;
        }
        long tailWord;
        if (array.length >= 9) {
            tailWord = readLong(array, array.length - 8);
        }
        else {
            tailWord = -6505348102511208375L;
        }
        final long mix = mixPair(tailWord + hash, head);
        // The hash never returns 0 or 1: a mix of 0 becomes -2 and a mix of 1 becomes -1.
        if (mix == 0L || mix == 1L) {
            return mix - 2L;
        }
        return mix;
    }

    /**
     * Combines two words with xor, a multiply and a 47-bit shift-xor applied twice, folding first
     * in again in the middle. Because of that extra fold, swapping the arguments generally changes
     * the result.
     */
    private static long mixPair(final long first, final long second) {
        final long product = (second ^ first) * -4132994306676758123L;
        final long mixed = (product ^ product >>> 47 ^ first) * -4132994306676758123L;
        return (mixed ^ mixed >>> 47) * -4132994306676758123L;
    }

    /**
     * Reads 8 bytes starting at offset, lowest byte first. ByteBuffer.wrap throws
     * IndexOutOfBoundsException when fewer than 8 bytes remain after offset.
     */
    private static long readLong(final byte[] array, final int offset) {
        final ByteBuffer buffer = ByteBuffer.wrap(array, offset, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }

    /**
     * out[0] becomes the plain sum of the four words plus seedA, and out[1] adds two rotations of
     * partial sums to word0 + seedA. out is only written, so a caller may pass v as out while
     * taking a seed from v[1], because Java evaluates the arguments before the call.
     */
    private static void mix32Bytes(final byte[] array, final int offset, final long seedA, final long seedB, final long[] out) {
        final long word0 = readLong(array, offset);
        final long word1 = readLong(array, offset + 8);
        final long word2 = readLong(array, offset + 16);
        final long word3 = readLong(array, offset + 24);
        final long rotated = Long.rotateRight(seedB + (word0 + seedA) + word3, 51);
        final long seededWord = word0 + seedA;
        final long sum = word1 + seededWord + word2;
        final long combined = rotated + Long.rotateRight(sum, 23);
        out[0] = (sum + word3);
        out[1] = (combined + seededWord);
    }
}
