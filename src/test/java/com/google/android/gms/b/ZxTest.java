/*
 * Hashes fourteen generated byte arrays whose lengths cover zx.a's length paths. For each one it
 * checks that a copy hashes the same and that no two lengths collide. At three lengths it checks a
 * pinned value, and it checks that changing any single byte changes the hash.
 */
package com.google.android.gms.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZxTest {

    /**
     * Over all three length paths the hash is the same for the same bytes and changes when any one byte does;
     * one input per path keeps the value it has today (pinned from this code, not from a reference).
     */
    @Test
    public void hashIsStableAndTakesEveryByte() {
        Set<Long> seen = new HashSet<Long>();
        int[] lengths = {0, 5, 8, 13, 32, 33, 50, 64, 65, 100, 128, 129, 200, 300};
        for (int length : lengths) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                // Each byte is i*31+7 truncated to a byte, so neighbouring bytes always differ by
                // 31 modulo 256.
                bytes[i] = (byte) (i * 31 + 7);
            }
            long hash = zx.a(bytes);
            assertEquals(hash, zx.a(bytes.clone()));
            // Set.add returns false on a repeat, so two lengths with equal hashes fail here with
            // the length in the message.
            assertTrue("length " + length, seen.add(hash));
            if (length == 13 || length == 50 || length == 200) {
                assertEquals(length == 13 ? 4543061934467627833L : length == 50 ? 3565671115419505457L : -332038651280991474L, hash);
            }
            for (int i = 0; i < length; i++) {
                byte[] changed = bytes.clone();
                // XOR with 0x10 flips one bit of one byte, which is the smallest change the loop
                // checks.
                changed[i] ^= 0x10;
                assertTrue("length " + length + " byte " + i, hash != zx.a(changed));
            }
        }
    }
}
