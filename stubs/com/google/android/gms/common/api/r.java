// Stand-in for the services' connection callbacks type.
package com.google.android.gms.common.api;

public interface r {
}
