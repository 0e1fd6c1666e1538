package com.drateria.sdk.fourf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows only the left share of its image, mPercent (0..1) of its width. The
 * processing dialog's animator sets mPercent and moves the scan line to that edge.
 */
public class SlidingImageView extends ImageView {

    public float mPercent;

    public SlidingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth() * mPercent, getHeight());
        super.onDraw(canvas);
        canvas.restore();
        // mPercent is set without an invalidate, so draw again on the next frame while shown.
        postInvalidateOnAnimation();
    }
}
