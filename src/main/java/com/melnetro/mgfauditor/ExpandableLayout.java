package com.melnetro.mgfauditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that starts collapsed and opens or closes its content, optionally by growing or
 * shrinking its height.
 */
public class ExpandableLayout extends FrameLayout {

    private static final int DURATION = 300;

    // The share of the content's height that is shown, from 0 (collapsed) to 1 (expanded).
    private float fExpansion = 0f;
    private ValueAnimator vaAnimator;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVisibility(GONE);
    }

    public void expand(boolean bAnimate) {
        setExpansion(1f, bAnimate);
    }

    public void collapse(boolean bAnimate) {
        setExpansion(0f, bAnimate);
    }

    @Override
    protected void onMeasure(int iWidthSpec, int iHeightSpec) {
        super.onMeasure(iWidthSpec, iHeightSpec);

        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * fExpansion));
    }

    private void setExpansion(float fTarget, boolean bAnimate) {
        if (vaAnimator != null)
            vaAnimator.cancel();

        if (!bAnimate) {
            showExpansion(fTarget, fTarget);

            return;
        }

        vaAnimator = ValueAnimator.ofFloat(fExpansion, fTarget);
        vaAnimator.setDuration(DURATION);
        vaAnimator.addUpdateListener(animation -> showExpansion((Float) animation.getAnimatedValue(), fTarget));
        vaAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean bCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                bCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!bCancelled)
                    showExpansion(fTarget, fTarget);
            }
        });

        vaAnimator.start();
    }

    private void showExpansion(float fValue, float fTarget) {
        fExpansion = fValue;

        // Content that has finished collapsing is gone, so it takes no space and no touches; while
        // it opens it is visible from zero height up.
        setVisibility((fExpansion == 0 && fTarget == 0) ? GONE : VISIBLE);
        requestLayout();
    }
}
