/*
 * LinearLayout that reports outside touches to a NoteCallback and caps its measured height, by
 * default at 60% of the screen height.
 */
package me.getrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import me.getrefresh.RefreshMeHelper;

public class OutsideTouchLinearLayout extends LinearLayout {
    private NoteCallback touchedOutsideAction;
    private int maxHeight = (int) (RefreshMeHelper.getScreenHeight(getContext()) * 0.6D);

    public OutsideTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // The callback must be set before an outside touch arrives, because it is called
            // without a null check.
            this.touchedOutsideAction.onComplete();
        }
        // Returns false for every event, so nothing is consumed here.
        return false;
    }

    public void setOnTouchedOutsideAction(NoteCallback touchedOutsideAction) {
        this.touchedOutsideAction = touchedOutsideAction;
    }

    public void setMaxHeight(int value) {
        this.maxHeight = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        // The cap applies only when it is positive and smaller than the offered size, and the
        // parent's mode is kept. On a 2000 px screen the cap is 1200, so an offered 1500 becomes
        // 1200.
        if ((this.maxHeight > 0) && (this.maxHeight < specSize)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
