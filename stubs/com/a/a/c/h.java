// Stand-in for the crash-report kit's core: keeps the flag it is built with.
package com.a.a.c;

public final class h {
    final boolean a;

    public h() {
        this(false);
    }

    h(boolean a) {
        this.a = a;
    }
}
