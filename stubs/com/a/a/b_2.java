// Stand-in for the crash-report kit's builder: holds the parts the app sets.
package com.a.a;

import com.a.a.b.e;
import com.a.a.c.h;
import com.a.a.c.s;

public final class b_2 {
    public com.a.a.a.a_2 a;
    public e b;
    public h c;
    public s d;
}
