// Stand-in for a part of the crash-report kit: has nothing to set up.
package com.a.a.b;

public final class e {
}
