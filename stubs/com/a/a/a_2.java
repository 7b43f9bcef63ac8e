// Stand-in for the crash-report kit: holds its three parts.
package com.a.a;

import com.a.a.b.e;
import com.a.a.c.h;

public final class a_2 {
    final com.a.a.a.a_2 a;
    final e b;
    final h c;

    public a_2(com.a.a.a.a_2 a, e b, h c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
