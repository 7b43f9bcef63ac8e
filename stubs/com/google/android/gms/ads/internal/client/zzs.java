// Stand-in for the ads service's ad loader builder interface and its base class.
package com.google.android.gms.ads.internal.client;

import com.google.android.gms.ads.internal.formats.NativeAdOptionsParcel;
import com.google.android.gms.b.hb;
import com.google.android.gms.b.he;
import com.google.android.gms.b.hh;
import com.google.android.gms.b.hk;

public interface zzs {
    void a(zzq adListener);

    zzr a();

    void a(he listener);

    void a(hb listener);

    void a(NativeAdOptionsParcel options);

    void a(zzy options);

    void a(String templateId, hk onCustomClickListener, hh onCustomTemplateAdLoadedListener);

    abstract class zza implements zzs {
    }
}
