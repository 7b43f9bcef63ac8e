/*
 * Checks under Robolectric that zzaj keeps the object passed to a(...) in its field a, and that
 * a() returns a zzaj$zza.
 */
package com.google.android.gms.ads.internal.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZzajTest {

    /** The ad-loader builder keeps the listener it is given and builds a new loader on each call. */
    @Test
    public void keepsItsListenerAndBuildsLoaders() {
        zzaj builder = new zzaj();
        zzq listener = new zzq() {
        };
        builder.a(listener);
        assertSame(listener, builder.a);
        zzr loader = builder.a();
        assertTrue(loader instanceof zzaj$zza);
        // Reference inequality, so two calls must never return one shared loader.
        assertNotSame(loader, builder.a());
    }
}
