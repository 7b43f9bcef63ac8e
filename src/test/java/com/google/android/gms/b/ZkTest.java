/*
 * Feeds two LogEventParcelable events through zk.a with a client built over zw on the main looper.
 * The first event's producer returns bytes, and the second event's producer throws. Each returned
 * pending object gets a listener that records the status and counts down a shared latch. The test
 * waits on that latch before checking the message fields, the serialized bytes in event.c, both
 * statuses and the thread that ran the producers.
 */
package com.google.android.gms.b;

import android.os.Looper;

import com.google.android.gms.clearcut.LogEventParcelable;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.t;
import com.google.android.gms.common.internal.ak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZkTest {

    /** Each log call returns its pending method at once; the shared thread fills and serializes the event for the service. */
    @Test
    public void logEventsGoToTheServiceOnOneSharedThread() throws Exception {
        p client = new p(new zw(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), new ak(), null, null));
        aw message = new aw();
        message.r = new byte[]{9};
        // The producers run on the thread that sends the event.
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        LogEventParcelable event = new LogEventParcelable(message, () -> {
            threads.add(Thread.currentThread());
            return new byte[]{1, 2};
        }, () -> new byte[]{7});
        LogEventParcelable failing = new LogEventParcelable(new aw(), () -> {
            threads.add(Thread.currentThread());
            throw new IllegalStateException("no bytes");
        }, null);

        // A count of two: each event's listener counts down once.
        final CountDownLatch done = new CountDownLatch(2);
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        for (LogEventParcelable e : new LogEventParcelable[]{event, failing}) {
            // A new zk is made per event, and the test still expects both producers to run on one
            // thread.
            t pending = new zk().a(client, e);
            assertTrue(pending instanceof zt);
            pending.a(new t.Listener() {
                @Override
                public void a(Status status) {
                    answers.add(status.toString());
                    done.countDown();
                }
            });
        }
        // A bounded wait, so a listener that never fires fails the test after ten seconds instead
        // of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The first producer filled the empty field; the set field kept its bytes.
        assertArrayEquals(new byte[]{1, 2}, message.k);
        assertArrayEquals(new byte[]{9}, message.r);
        // event.c must hold exactly what aw.a gives for the message after its field k was filled.
        assertArrayEquals(aw.a(message), event.c);
        // The list is in the order the listeners fired, so the successful event must answer first;
        // the failing producer is reported as a status with code 10 rather than thrown.
        assertEquals("[Status(0, logged), Status(10, MessageProducer)]", answers.toString());
        // Both producers ran on one thread, and that thread is not the test's thread, so the work
        // left the caller.
        assertTrue(threads.get(0) == threads.get(1) && threads.get(0) != Thread.currentThread());
    }
}
