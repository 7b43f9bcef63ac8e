/*
 * Test-side control of the app's process. begin resets static state and redirects AsyncTask
 * execution. settle drains the main looper and the queued background work. runStartedServices
 * creates and starts the services the app requested, and text flattens a view tree to one string.
 * All state here is static, so begin must run at the start of each test before any app code.
 */
package me.getrefresh;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.getrefresh.billing.BillingManager;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.CallLogReader;
import me.getrefresh.data.CallStatusBroadcaster;
import permissions.runtime.checker.PermissionChecker;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part under Robolectric: starts the services that the app asks for (one running
 * instance each, as on a phone) and lets queued main-thread work, AsyncTasks and background work
 * finish.
 */
public final class Host {
    /**
     * Keyed by class name, so a second start of the same service reuses the instance and only
     * calls onStartCommand again.
     */
    private static final Map<String, Service> running = new HashMap<String, Service>();
    /**
     * A concurrent queue, because work running on a worker thread may queue further work.
     */
    private static final Queue<Runnable> background = new ConcurrentLinkedQueue<Runnable>();

    private Host() {
    }

    /**
     * A new process: the app's process-wide state starts afresh, and AsyncTasks run their
     * background part at once, so a settle sees their results. Work handed to AsyncTask.execute
     * waits for a settle.
     */
    public static void begin() {
        running.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        background.clear();
        // AsyncTask.execute(Runnable) uses the default executor, so its work is only queued here
        // until settle.
        AsyncTask.setDefaultExecutor(background::add);
        // These static fields are reset by reflection to the values a new process gives them, so
        // nothing from an earlier test leaks in.
        ReflectionHelpers.setStaticField(CallEventStore.class, "instance", null);
        CallLogReader.clearContactCache();
        CallStatusBroadcaster.current = null;
        ReflectionHelpers.setStaticField(PhoneStateBroadcastReceiver.class, "lastState", null);
        ReflectionHelpers.setStaticField(PhoneStateBroadcastReceiver.class, "incomingNumber", null);
        ReflectionHelpers.setStaticField(PhoneStateBroadcastReceiver.class, "isOutgoing", false);
        ReflectionHelpers.setStaticField(PermissionChecker.class, "requestPending", false);
        ReflectionHelpers.setStaticField(BillingManager.class, "helper", null);
        ReflectionHelpers.setStaticField(BillingManager.class, "inventory", null);
    }

    /** Runs the main thread's queue, then each piece of background work on a thread of its own. */
    public static void settle() {
        // idleFor advances the paused main looper's clock by one second, so messages posted with
        // delays of up to a second run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls until the queue is empty, so work queued while earlier work runs is also handled
        // before settle returns.
        for (Runnable work; (work = background.poll()) != null; ) {
            Thread worker = new Thread(work);
            worker.start();
            try {
                // Each job gets a thread of its own and is joined before the next starts, so jobs
                // run one at a time, in queue order, off the main thread.
                worker.join();
            } catch (InterruptedException e) {
                // An interrupt during the join fails the test.
                throw new AssertionError(e);
            }
            // Idles again so the main-thread work a job posted is handled before the next job.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Runs every service start that the app asked for, in order; returns the last service. */
    public static Service runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Service service = null;
        Intent intent;
        // getNextStartedService takes each recorded start off the queue, so each start is handled
        // once, and starts made during a settle are picked up by later turns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            service = running.get(name);
            if (service == null) {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // create() runs onCreate only when the class is first started; onStartCommand
                // below runs on every start, always with flags 0 and start id 1.
                service = Robolectric.buildService(type, intent).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
            settle();
        }
        // Null when no start was queued.
        return service;
    }

    /** All the text that a view and its children show, joined by " | ". */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Only a TextView's own visibility is checked, and an invisible TextView contributes an
        // empty string.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                // Empty children add no separator: a row holding a title, an empty view and a time
                // gives the title and the time joined by a single " | ".
                if (child.length() > 0) {
                    out.append(out.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return out.toString();
    }
}
