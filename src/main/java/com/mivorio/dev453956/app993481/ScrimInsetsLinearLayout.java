/*
 * Paints a scrim drawable over the edges of a LinearLayout that system window insets cover, drawn
 * over the children. The drawable is read from the same styleable the frame variant uses, so one
 * attribute configures both. fitSystemWindows stores the insets and enables drawing, and draw
 * fills full-width top and bottom strips and then left and right strips between them, so no corner
 * is painted twice. The drawable's callback points at this view only while it is attached.
 */
package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }

        // Reads the first attribute of the styleable; when it is absent the drawable stays null
        // and draw returns before painting.
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Nothing is drawn until insets are known; fitSystemWindows re-enables drawing only if a
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the children first, so the scrim sits above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets == null) || (scrimDrawable == null)) {
            return;
        }

        int saveCount = canvas.save();
        // Translating by the scroll offset keeps the bands pinned to the view's visible edges.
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
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets a stateful or animated drawable invalidate this view; detaching clears the
            // callback so the drawable drops its reference to the view.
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

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
