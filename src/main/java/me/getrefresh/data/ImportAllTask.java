/*
 * Runnable queued by EventDatabaseHelper.onCreate that asks the provider to run its "ImportAll"
 * action. On Honeycomb and later it uses ContentResolver.call, and on older versions an update
 * carrying Provider.importAllAction.
 */
package me.getrefresh.data;

import android.os.Build;

/**
 * Asks the provider to import all events once the database has been created.
 */
final class ImportAllTask implements Runnable {
    final EventDatabaseHelper helper;
    ImportAllTask (EventDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // If the shared store already exists, the store keeps the context it was first created
        // with and ignores helper.context.
        CallEventStore store = CallEventStore.getInstance(helper.context);
        int apiVersion = Build.VERSION.SDK_INT;
        // ContentResolver.call exists only from API 11 on, which is why the update path is needed
        // for older versions.
        if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            store.resolver.call(Provider.baseUri, "ImportAll", null, null);
        } else {
            store.resolver.update(Provider.contactNumbersUri, Provider.importAllAction, null, null);
        }
    }
}
