/*
 * Text view that keeps reporting focus and drops focus losses, so a marquee set on it keeps
 * scrolling even after the view or its window loses focus.
 */
package com.selberia.radioAcidJazz;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Always reports focus so the marquee keeps scrolling
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Only gains of focus reach TextView; a loss is dropped so that the marquee is not stopped.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // losing window focus is ignored so the marquee keeps running
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
