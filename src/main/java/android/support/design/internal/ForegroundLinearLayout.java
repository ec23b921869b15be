/*
 * Draws an optional drawable on top of a LinearLayoutCompat's children, placed by a gravity value.
 * The constructor reads the drawable, the gravity and a padding flag from styled attributes.
 * setForeground makes this view the drawable's callback, so state changes, hotspots and animation
 * frames reach it. onSizeChanged and onLayout only mark the bounds as dirty, and draw recomputes
 * them lazily after super.draw. The foreground is therefore painted over the children, and its
 * bounds are worked out at most once per size or layout change.
 */
package android.support.design.internal;

import android.support.design.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A linear layout that draws a foreground drawable over its content.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {

    private Drawable foreground;

    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();

    private int gravity = Gravity.FILL;

    protected boolean foregroundInsidePadding = true;

    /**
     * Set by onSizeChanged, and by onLayout when changed is true. It is cleared only inside draw
     * once the bounds are recomputed, so a frame with no change reuses the last bounds.
     */
    boolean boundsDirty = false;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int[] attrsArray = R.styleable.ForegroundLinearLayout;

        TypedArray l = ThemeEnforcement.obtainStyledAttributes(context, attrs, attrsArray, defStyle, 0);
        gravity = l.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, gravity);

        final Drawable d = l.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            setForeground(d);
        }

        foregroundInsidePadding = l.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        l.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsDirty = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a flag already raised by onSizeChanged, so a later layout pass with changed
        // false cannot cancel a pending recompute.
        boundsDirty |= changed;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without the foreground check, invalidation requests coming from the foreground drawable
        // would be rejected and its animations would not redraw this view.
        return super.verifyDrawable(who) || (who == foreground);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (foreground != null) {
            final Drawable foreground = this.foreground;

            if (boundsDirty) {
                boundsDirty = false;
                final Rect selfBounds = this.selfBounds;
                final Rect overlayBounds = this.overlayBounds;

                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                if (foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(),
                            w - getPaddingRight(), h - getPaddingBottom());
                }

                // Gravity.apply fits the drawable's intrinsic size into selfBounds and writes the
                // result into overlayBounds. With FILL, a 40x20 drawable in a 100x50 view gets
                // bounds 0,0,100,50; with TOP|START it gets 0,0,40,20.
                Gravity.apply(gravity, foreground.getIntrinsicWidth(),
                        foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (foreground != drawable) {
            if (foreground != null) {
                // The old drawable is detached and its scheduled runnables are cancelled, so it
                // can no longer invalidate or animate this view.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }

            foreground = drawable;

            if (drawable != null) {
                // A layout normally skips its own draw, so this flag must be cleared or the
                // foreground would never be painted. It is set back to true when the foreground is
                // removed.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (gravity == Gravity.FILL) {
                    final Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public int getForegroundGravity() {
        return gravity;
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.gravity != gravity) {
            // A missing axis is filled with START or TOP, so Gravity.apply always gets both a
            // horizontal and a vertical rule; for example CENTER_VERTICAL alone becomes
            // CENTER_VERTICAL|START. The equality check above compares the raw argument, before
            // these defaults are added.
            if ((gravity & (Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & (Gravity.VERTICAL_GRAVITY_MASK)) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;

            if (this.gravity == Gravity.FILL && foreground != null) {
                final Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            requestLayout();
        }
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }
}
