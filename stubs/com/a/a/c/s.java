// Stand-in for the crash-report kit's core builder.
package com.a.a.c;

public final class s {
    public boolean a;

    public h a() {
        return new h(a);
    }
}
