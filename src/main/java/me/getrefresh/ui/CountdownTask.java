/*
 * Runs the auto-close countdown off the UI thread while the UI thread shows the seconds left.
 * onPreExecute swaps the menu and footer for the countdown text and close button, and
 * doInBackground ticks every 50 ms, publishing seconds left. onPostExecute or onCancelled then put
 * the normal controls back. The loop ends early if the task is cancelled or the dialog stops
 * showing. The dialog closes only if its noInteraction flag is still set at the end.
 */
package me.getrefresh.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import me.getrefresh.R;

/**
 * Counts down the auto-close of a CallNoteDialog. If it ends without interaction, it dismisses the
 * dialog and calls onTimeout.
 */
final class CountdownTask extends AsyncTask<Integer, Integer, Object> {
    String message;
    final CallNoteDialog dialog;

    CountdownTask(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        message = dialog.getContext().getString(R.string.closing_in);
        dialog.countdownView.setVisibility(View.VISIBLE);
        dialog.closeButton.setVisibility(View.VISIBLE);
        dialog.menuButton.setVisibility(View.GONE);
        dialog.footerLayout.setVisibility(View.GONE);
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Integer integers[]) {
        try {
            // 20 steps of 50 ms per second of timeout
            int countdownInterval = 20;
            Log.d(dialog.logTag, "Dialog waiting for:" + integers[0]);
            // With integers[0] = 3 this gives 60 ticks, about 3 s. A zero or negative value skips
            // the loop and finishes at once.
            int i = integers[0].intValue() * countdownInterval;
            for (; i > 0; i--) {
                if (isCancelled())
                    break;
                if (!dialog.isShowing())
                    break;
                // With 60 ticks, i = 60 shows 3, 59 to 40 show 2, 39 to 20 show 1, and the last 19
                // ticks show 0.
                publishProgress(i / countdownInterval);
                Thread.sleep(50L);
            }

        } catch (InterruptedException e) {
            Log.d(dialog.logTag, "Dialog counter sleep thread interrupted");
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer progress[]) {
        // After interaction the label stops changing, though the loop keeps running.
        if (dialog.isShowing() && dialog.noInteraction) {
            dialog.countdownView.setText(String.format(message, progress[0]));
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Object result) {
        dialog.countdownView.setVisibility(View.GONE);
        dialog.closeButton.setVisibility(View.GONE);
        dialog.menuButton.setVisibility(View.VISIBLE);
        dialog.footerLayout.setVisibility(View.VISIBLE);
        if (dialog.noInteraction) {
            Log.d(dialog.logTag, "Dialog no interaction");
            dialog.dismiss();
            dialog.onTimeout();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask calls no onPostExecute after cancel, so a cancelled countdown never dismisses
        // the dialog.
        onCancelled();
    }

    @Override
    protected void onCancelled() {
        dialog.countdownView.setVisibility(View.GONE);
        dialog.closeButton.setVisibility(View.GONE);
        dialog.menuButton.setVisibility(View.VISIBLE);
        dialog.footerLayout.setVisibility(View.VISIBLE);
    }
}
