/*
 * Holds one status Intent with action "refreshme_call_status", limited to this app's package, and
 * sends it as a sticky broadcast so a receiver registering later still gets the latest call
 * status. Callers fill extras with putString and putBoolean, read them back through the getters,
 * then call broadcast. broadcast and refreshIntent both first remove every sticky intent with that
 * action. The static current field lets callers share one instance.
 */
package me.getrefresh.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Sticky broadcast of the call status.
 */
public final class CallStatusBroadcaster {

    public Intent intent = null;
    private Context context = null;
    public static CallStatusBroadcaster current = null;

    public CallStatusBroadcaster(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public static Intent createStatusIntent(Context context) {
        Intent intent = new Intent("refreshme_call_status");
        // Setting the package restricts delivery to this app's receivers.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Broadcast the updated state in the intent.
     */
    public final void broadcast() {
        // Old sticky copies are removed first, so only the newest status stays sticky.
        clearStickyStatus();
        context.sendStickyBroadcast(intent);
    }

    public final void putString(String key, String value) {
        intent.putExtra(key, value);
    }

    public final String getString(String key, String valueIfNull) {
        String value = intent.getStringExtra(key);
        // Both a missing key and a stored null give the fallback value.
        if (value == null)
            return valueIfNull;
        return value;
    }

    public final void putBoolean(String key, boolean value) {
        intent.putExtra(key, value);
    }

    public final ArrayList getStringArrayList(String key) {
        return intent.getStringArrayListExtra(key);
    }

    /**
     * Make a new intent. Should be called prior to broadcast.
     */
    public final void refreshIntent() {
        // Replaces the intent with a fresh one, so all earlier extras are dropped. The sticky
        // status stays cleared until the next broadcast.
        clearStickyStatus();
        intent = createStatusIntent(context);
    }

    private void clearStickyStatus() {
        //remove sticky intents
        Intent existing;
        do {
            // Registering a null receiver only returns the current sticky intent that matches the
            // filter. The loop removes intents until none are left.
            existing = context.registerReceiver(null, new IntentFilter("refreshme_call_status"));
            if (existing != null)
                context.removeStickyBroadcast(existing);
        } while (existing != null);
    }
}
