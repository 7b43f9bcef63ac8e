// Stand-in for the part the logger keeps by default: carries nothing.
package com.google.android.gms.b;

final class zr implements zq {
}
