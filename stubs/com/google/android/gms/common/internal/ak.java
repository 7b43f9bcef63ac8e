// Stand-in for the services' client settings: carries nothing.
package com.google.android.gms.common.internal;

public final class ak {
}
