// Stand-in for the logging service's event message: two byte fields, serialized length-prefixed.
package com.google.android.gms.b;

import java.nio.ByteBuffer;

public final class aw {
    public byte[] k = new byte[0];
    public byte[] r = new byte[0];

    public static byte[] a(aw message) {
        return ByteBuffer.allocate(8 + message.k.length + message.r.length)
                .putInt(message.k.length).put(message.k)
                .putInt(message.r.length).put(message.r)
                .array();
    }
}
