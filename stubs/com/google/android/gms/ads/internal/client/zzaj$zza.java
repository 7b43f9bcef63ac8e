// Stand-in for the ad loader the loader builder makes: keeps its builder, which holds the listener.
package com.google.android.gms.ads.internal.client;

final class zzaj$zza implements zzr {
    private final zzaj builder;

    zzaj$zza(zzaj builder, byte unused) {
        this.builder = builder;
    }
}
