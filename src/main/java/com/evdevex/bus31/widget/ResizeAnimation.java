/*
 * Animates a view's layout width and height in a straight line between two pixel sizes over 250
 * ms, rewriting its layout params on each frame.
 */
package com.evdevex.bus31.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view's layout params from one size to another, in pixels.
 */
public class ResizeAnimation extends Animation {
    private static final int DURATION = 250;

    private View mView;
    private float mFromWidth, mFromHeight, mToWidth, mToHeight;

    public ResizeAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
        setDuration(DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layout = mView.getLayoutParams();
        // Linear interpolation, for example from 100 to 300 px at interpolatedTime 0.5: 100 + 200
        // × 0.5 = 200; the int cast truncates toward zero.
        layout.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        layout.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        // Changing the params alone does not trigger a new measure, so the view would keep its old
        // size without this call.
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
