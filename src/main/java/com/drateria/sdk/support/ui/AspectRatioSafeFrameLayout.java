package com.drateria.sdk.support.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps the aspect ratio of the camera preview it holds. The ratio is the
 * view's width over its height, which for a preview turned upright is the camera frame's height
 * over its width (e.g. 1080 / 1920 = 0.5625). By default the width given by the parent is kept
 * and the height follows; with a fixed height the height is kept and the width follows, so the
 * preview may overflow the parent at the sides. Until a ratio is set it measures as a plain
 * FrameLayout.
 */
public class AspectRatioSafeFrameLayout extends FrameLayout {

    private float mAspectRatio;
    private boolean mFixedHeight;

    public AspectRatioSafeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setFixedHeight(boolean fixedHeight) {
        if (mFixedHeight != fixedHeight) {
            mFixedHeight = fixedHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A ratio that is not set, or a kept side of no size, leaves the plain measure.
        if (mAspectRatio > 0 && (mFixedHeight ? height : width) > 0) {
            if (mFixedHeight) {
                width = Math.round(height * mAspectRatio);
            } else {
                height = Math.round(width / mAspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
