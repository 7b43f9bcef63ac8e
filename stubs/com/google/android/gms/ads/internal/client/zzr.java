// Stand-in for the ads service's ad loader type.
package com.google.android.gms.ads.internal.client;

public interface zzr {
}
