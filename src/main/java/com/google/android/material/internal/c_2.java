package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * Draws an optional foreground drawable over the view's own content.
 */
public class c_2 extends LinearLayoutCompat {
    private Drawable q_2;
    private final Rect r = new Rect();
    private final Rect s = new Rect();
    private int t = 119;
    protected boolean u = true;
    boolean v = false;

    public c_2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public c_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray obtainStyledAttributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        t = obtainStyledAttributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, t);
        Drawable drawable = obtainStyledAttributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        u = obtainStyledAttributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        obtainStyledAttributes.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Drawable drawable = this.q_2;
        if (drawable != null) {
            // Bounds are recomputed only after a size or layout change, otherwise the last ones
            // are reused.
            if (this.v) {
                this.v = false;
                Rect rect = this.r;
                Rect rect2 = this.s;
                int right = getRight() - getLeft();
                int bottom = getBottom() - getTop();
                // When true the foreground covers the whole view, padding included. When false it
                // is inset: a 100x50 view with padding 10 gives (10,10,90,40).
                if (this.u) {
                    rect.set(0, 0, right, bottom);
                } else {
                    rect.set(getPaddingLeft(), getPaddingTop(), right - getPaddingRight(), bottom - getPaddingBottom());
                }
                // Places the drawable's intrinsic size inside the area using the stored gravity.
                Gravity.apply(this.t, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect2);
                drawable.setBounds(rect2);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float f, float f2) {
        super.drawableHotspotChanged(f, f2);
        Drawable drawable = this.q_2;
        if (drawable != null) {
            drawable.setHotspot(f, f2);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.q_2;
        if (drawable != null && drawable.isStateful()) {
            this.q_2.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.q_2;
    }

    @Override
    public int getForegroundGravity() {
        return this.t;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.q_2;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // OR keeps a recompute already requested by onSizeChanged from being cleared by an
        // unchanged layout.
        this.v |= z;
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        this.v = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable drawable2 = this.q_2;
        // Setting the same drawable again does nothing. The old drawable is detached so it no
        // longer invalidates this view.
        if (drawable2 != drawable) {
            if (drawable2 != null) {
                drawable2.setCallback(null);
                unscheduleDrawable(this.q_2);
            }
            this.q_2 = drawable;
            if (drawable != null) {
                // Drawing must be enabled or draw() is skipped and the foreground never appears.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.t == 119) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int i) {
        // Compares the raw argument before the defaults below are added.
        if (this.t != i) {
            // A value with none of these bits gets a default OR'd in. The second mask is handled
            // the same way.
            if ((8388615 & i) == 0) {
                i |= 8388611;
            }
            if ((i & 112) == 0) {
                i |= 48;
            }
            this.t = i;
            if (this.t == 119 && this.q_2 != null) {
                Rect rect = new Rect();
                this.q_2.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Lets the foreground's invalidate and scheduling callbacks reach this view.
        return super.verifyDrawable(drawable) || drawable == this.q_2;
    }
}
