package me.getrefresh.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
    final LongPressFrame frame;
    final float scrollDownSpace;

    /**
     * scrollDownSpace is the height of the band at the bottom edge where a long press is accepted.
     */
    LongPressGestureListener(LongPressFrame frame, float scrollDownSpace) {
        this.frame = frame;
        this.scrollDownSpace = scrollDownSpace;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        // Only acts on long presses in that bottom band: with height 800 and scrollDownSpace 100, only y above
        // 700 counts.
        if (e.getY() > ((float) this.frame.getHeight()) - this.scrollDownSpace) {
            // The raw Y is stored before the frame is notified, so the frame can read it during
            // the long click.
            this.frame.longPressRawY = e.getRawY();
            this.frame.setInterceptEvents(true);
            this.frame.performLongClick();
        }
    }
}
