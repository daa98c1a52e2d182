/*
 * Frame layout that paints a scrim drawable, read from the insetForeground attribute, over the
 * system window insets once fitSystemWindows supplies them. Until then it is marked as not
 * drawing; fitSystemWindows stores its own copy of the insets, turns drawing on when a scrim
 * exists and asks for a redraw on the next frame. draw then paints the children first and the
 * scrim on top, in four bands: top and bottom across the full width, left and right only between
 * them. The drawable's callback is tied to attachment so invalidations from the drawable reach
 * this view only while it is in a window.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a scrim drawable over the system window insets received in
 * {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr,
                0);

        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Marked as not drawing until fitSystemWindows finds both insets and a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Example: a 1080x1920 view with insets top 63, bottom 126, left and right 0 gets bands
        // (0,0,1080,63) and (0,1794,1080,1920); the side bands have zero width and draw nothing.
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Moves the bands by the scroll offset so they stay on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Turns drawing on only when there is a scrim to paint over the insets.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so children are not padded for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable's own invalidations redraw this view; the callback is cleared on
            // detach so the drawable stops pointing at a view that is no longer in a window.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback that can be registered through {@link #setOnInsetsCallback(OnInsetsCallback)}.
     */
    public interface OnInsetsCallback {

    }
}
