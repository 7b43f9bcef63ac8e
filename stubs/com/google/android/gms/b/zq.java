// Stand-in for a type of part the logger keeps and does not call.
package com.google.android.gms.b;

interface zq {
}
