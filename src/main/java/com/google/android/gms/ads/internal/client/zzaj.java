/*
 * Implements the zzs binder interface by keeping only the zzq listener it is given, and returning
 * zzr objects built around this instance. The remaining listener and option setters store nothing.
 */
package com.google.android.gms.ads.internal.client;

import com.google.android.gms.ads.internal.formats.NativeAdOptionsParcel;
import com.google.android.gms.b.hb;
import com.google.android.gms.b.he;
import com.google.android.gms.b.hh;
import com.google.android.gms.b.hk;

public class zzaj extends zzs.zza {
    /**
     * Null until a(zzq) is called. Each zzaj$zza from a() receives this instance, so it can reach
     * this field.
     */
    zzq a;

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final void a(zzq adListener) {
        // A later call replaces the earlier listener, and passing null clears it.
        this.a = adListener;
    }

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final zzr a() {
        // Each call builds a new zzaj$zza bound to this object.
        return new zzaj$zza(this, (byte) 0);
    }

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final void a(he listener) {
    }

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final void a(hb listener) {
    }

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final void a(NativeAdOptionsParcel options) {
    }

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final void a(zzy options) {
    }

    @Override // com.google.android.gms.ads.internal.client.zzs
    public final void a(String templateId, hk onCustomClickListener, hh onCustomTemplateAdLoadedListener) {
    }
}
