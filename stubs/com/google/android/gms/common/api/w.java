// Stand-in for the services' result type.
package com.google.android.gms.common.api;

public interface w {
}
