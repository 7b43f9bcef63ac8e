/*
 * TextView that makes ClickableSpans respond to touch: a press selects the span under the finger
 * and a lift runs its onClick. Touches that miss every span return false. super.onTouchEvent is
 * never called, so the default TextView touch handling does not run.
 */
package me.getrefresh.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTextView extends TextView {
    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence charSequence = getText();
        // Text that is not Spannable holds no selection, so touches are not consumed.
        if ((charSequence instanceof Spannable)) {
            Spannable spannable = (Spannable) charSequence;
            int action = event.getAction();
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN)) {
                Layout layout = getLayout();
                // The touch point is turned into text coordinates by removing the padding and
                // adding the scroll offset, then into a line and a character offset within that
                // line.
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY()), (int) event.getX() - getTotalPaddingLeft() + getScrollX());
                // Only spans that cover that exact offset count. If several do, the first one
                // returned is used.
                ClickableSpan[] spans = spannable.getSpans(offset, offset, ClickableSpan.class);
                if (spans.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(this);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(spannable, spannable.getSpanStart(spans[0]), spannable.getSpanEnd(spans[0]));
                    }
                    // DOWN and UP over a span are consumed; MOVE, CANCEL and touches off a span
                    // are not.
                    return true;
                }
            }
        }
        return false;
    }
}
