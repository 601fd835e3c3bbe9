/*
 * Paints a scrim drawable, taken from the insetForeground attribute, over the edge strips of the
 * layout that system windows cover, on top of the children. fitSystemWindows records the inset
 * sizes and asks for a redraw; draw then paints the drawable once per edge. Nothing is painted
 * until insets have arrived and a drawable is set.
 */
package com.selberia.radioAcidJazz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Similar to {@link android.widget.FrameLayout}, but allows overdraw of system insets
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for all four strips, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows turns it on, and only if a scrim drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the scrim to the visible area rather than the
            // scrolled content; restoreToCount undoes the translation.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips span only the space between the top and bottom strips, so the
            // corners are not painted twice. Example: a 1080x1920 view with top 63, bottom 126 and
            // sides 0 gives a top strip of (0,0,1080,63), a bottom strip of (0,1794,1080,1920) and
            // empty side strips.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    /**
     * Sets the insets callback
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Keeps a copy of the system insets and redraws the scrim over them
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so that later changes to the caller's Rect cannot move the scrim.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Super is not called, so no padding is applied for the insets, and returning true marks
        // them as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // With the view as its callback, the drawable can request redraws of this view;
            // detaching clears the callback again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Callback for window insets
     */
    public interface InsetsCallback {
    }
}
