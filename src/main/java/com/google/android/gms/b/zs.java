/*
 * Passes the clearcut b_2.c value and the client to the aao base.
 */
package com.google.android.gms.b;

abstract class zs extends aao {
    public zs(final com.google.android.gms.common.api.p apiClient) {
        super(com.google.android.gms.clearcut.b_2.c, apiClient);
    }
}
