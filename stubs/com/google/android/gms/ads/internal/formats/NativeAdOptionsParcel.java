// Stand-in for the ads service's native-ad options: carries nothing.
package com.google.android.gms.ads.internal.formats;

public final class NativeAdOptionsParcel {
}
