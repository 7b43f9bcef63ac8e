// Stand-in for the logging service's event: the message, its optional producers and its bytes once serialized.
package com.google.android.gms.clearcut;

import com.google.android.gms.b.aw;

public final class LogEventParcelable {
    public final aw i_2;
    public final Producer j;
    public final Producer k;
    public byte[] c;

    public LogEventParcelable(aw message, Producer j, Producer k) {
        this.i_2 = message;
        this.j = j;
        this.k = k;
    }

    // Gives the bytes of a message field that is still empty when the event is sent.
    public interface Producer {
        byte[] a();
    }
}
