// Stand-in for the ads service's ad view options type.
package com.google.android.gms.ads.internal.client;

public interface zzy {
}
