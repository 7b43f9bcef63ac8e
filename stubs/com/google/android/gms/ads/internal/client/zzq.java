// Stand-in for the ads service's ad listener type.
package com.google.android.gms.ads.internal.client;

public interface zzq {
}
