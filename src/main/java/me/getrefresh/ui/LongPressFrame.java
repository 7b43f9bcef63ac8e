/*
 * FrameLayout that feeds every touch passing down to its children into a gesture detector, and
 * takes the touches for itself only while interceptEvents is true. Long presses are handled by
 * LongPressGestureListener, which is built with a 50 dp threshold.
 */
package me.getrefresh.ui;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class LongPressFrame extends FrameLayout {
    /**
     * Raw screen Y returned by getLongPressRawY. This class never assigns it, so it stays 0 until
     * it is set from outside.
     */
    float longPressRawY;
    private GestureDetectorCompat gestureDetector;
    boolean interceptEvents = false;

    public LongPressFrame(Context context) {
        super(context);
        initGestureDetector(context);
    }

    public LongPressFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public LongPressFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector(context);
    }

    private void initGestureDetector(Context context) {
        // 50 dp is converted to pixels for this screen; at density 2 that is 100 px.
        float longPressDistanceThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, getResources().getDisplayMetrics());
        this.gestureDetector = new GestureDetectorCompat(context, new LongPressGestureListener(this, longPressDistanceThreshold));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector sees the event even when it is not intercepted.
        this.gestureDetector.onTouchEvent(event);
        return this.interceptEvents;
    }

    public float getLongPressRawY() {
        return this.longPressRawY;
    }

    public void setInterceptEvents(boolean value) {
        this.interceptEvents = value;
    }
}
