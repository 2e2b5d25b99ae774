/*
 * Keeps the width the superclass measured and replaces the height with a value derived from it,
 * ignoring the height spec.
 */
package io.almezo.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width: width * y / x + extra, square by default.
 */
public class SquareImageView extends ImageView {
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private int mExtra = 0;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * x must not be zero.
     */
    public void setAspectRatio(int x, int y, int extra) {
        mAspectRatioX = x;
        mAspectRatioY = y;
        mExtra = extra;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so the width still honours the parent's spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        // Integer arithmetic: width 300, ratio 4:3 and extra 20 give 300 * 3 / 4 + 20 = 245.
        setMeasuredDimension(w, w * mAspectRatioY / mAspectRatioX + mExtra);
    }
}
