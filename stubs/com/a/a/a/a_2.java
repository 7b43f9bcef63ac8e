// Stand-in for a part of the crash-report kit: has nothing to set up.
package com.a.a.a;

public final class a_2 {
}
