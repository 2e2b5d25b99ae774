/*
 * Draws a list of strings as a scrolling wheel and tracks which one is chosen. Touch events move a
 * pixel offset through moveTo, which also recomputes the nearest index. On release a Scroller may
 * fling, and computeScroll drives both the fling and a final 200 ms snap; the index is reported
 * only once the wheel rests exactly on it. mScrollY, mSelected and mNotified are the shared state,
 * and setData resets all three together.
 */
package io.almezo.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of names. The selected name sits in the middle, larger and darker; dragging or
 * flinging moves the wheel, which then snaps to the nearest name and reports it to the listener.
 */
public class PickerView extends View {

    public interface onSelectListener {
        void onSelect(int position);
    }

    private List<String> mNames = new ArrayList<>();
    private int mSelected;
    /** The last index reported to the listener (or set by setData). */
    private int mNotified;
    /** Offset of the wheel in pixels: mSelected * mItemHeight when at rest. */
    private int mScrollY;
    private int mItemHeight;
    private float mMaxTextSize;
    private float mMinTextSize;
    private float mLastY;
    /**
     * True while a finger is down; computeScroll does not snap or report during that time.
     */
    private boolean mDragging;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mMinFling;
    private final int mMaxFling;
    private onSelectListener mListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rows are 40 dp apart, and the text shrinks from 18 sp in the middle to 12 sp at the
        // edges.
        mItemHeight = (int) (40 * dm.density);
        mMaxTextSize = 18 * dm.scaledDensity;
        mMinTextSize = 12 * dm.scaledDensity;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(0xff333333);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
    }

    /**
     * Shows names and selects the middle one (size / 2) without calling the listener. The list
     * is kept, not copied. ids is the caller's list aligned with names: getCurrentSelected
     * indexes both.
     */
    public void setData(List<String> names, List<String> ids) {
        mNames = names;
        // Example: 7 names select index 3; an empty list gives index 0.
        mSelected = names.size() / 2;
        mNotified = mSelected;
        mScroller.forceFinished(true);
        // Jumps straight to the row with no animation. Because mNotified equals mSelected,
        // computeScroll reports nothing afterwards.
        mScrollY = mSelected * mItemHeight;
        invalidate();
    }

    /**
     * As setData(names, ids); models (the caller's province or city objects, at the given level)
     * are aligned with names the same way.
     */
    public void setData(List<?> models, List<String> names, List<String> ids, int level) {
        setData(names, ids);
    }

    public int getCurrentSelected() {
        return mSelected;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is five rows, so two names show above and two below the selected one.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mItemHeight * 5, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = getHeight() / 2f;
        float x = getWidth() / 2f;
        for (int i = 0; i < mNames.size(); i++) {
            // dy is the name's distance from the centre line. Example: with rows 40 px high and
            // mScrollY 80, name 3 has dy 40, one row below the centre.
            float dy = i * mItemHeight - mScrollY;
            // Names more than half the view plus one row away are off screen and skipped.
            if (Math.abs(dy) > half + mItemHeight) continue;
            // 1 in the middle, 0 at the edges.
            float scale = Math.max(0f, 1f - Math.abs(dy) / (half + mItemHeight));
            mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * scale);
            // Alpha runs from 60 at the edges to 255 in the middle.
            mPaint.setAlpha((int) (60 + 195 * scale));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting the mean of ascent and descent centres the glyphs vertically on half +
            // dy.
            canvas.drawText(mNames.get(i), x, half + dy - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no names there is nothing to scroll, and returning false leaves the gesture to the
        // parent.
        if (mNames.isEmpty()) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDragging = true;
                mLastY = event.getY();
                // Stops an enclosing scroll view or pager from taking over the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving down (positive delta) lowers mScrollY, which brings earlier
                // names to the centre.
                moveTo(mScrollY - (int) (event.getY() - mLastY));
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // Velocity is in pixels per second, capped at the system maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocity) > mMinFling) {
                    // The scroller runs opposite to the finger, and the fling stays between the
                    // first and last row offsets. Example: 10 names with 40 px rows give 0 to 360.
                    mScroller.fling(0, mScrollY, 0, -velocity, 0, 0, 0, (mNames.size() - 1) * mItemHeight);
                }
                // computeScroll runs the fling, then snaps and reports.
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // While a fling or snap is running the wheel follows it, and moveTo updates mSelected on
        // each frame.
        if (mScroller.computeScrollOffset()) {
            moveTo(mScroller.getCurrY());
        } else if (!mDragging) {
            // At rest between rows, it animates to the selected row; once that animation ends, a
            // later computeScroll reaches the notify branch.
            int target = mSelected * mItemHeight;
            if (mScrollY != target) {
                mScroller.startScroll(0, mScrollY, 0, target - mScrollY, 200);
                invalidate();
            } else if (mSelected != mNotified) {
                // The listener hears each resting position once, and never the one set by setData.
                mNotified = mSelected;
                if (mListener != null) mListener.onSelect(mSelected);
            }
        }
    }

    /**
     * Moves the wheel, kept between the first and the last name, and selects the nearest name.
     */
    private void moveTo(int y) {
        mScrollY = Math.max(0, Math.min(y, (mNames.size() - 1) * mItemHeight));
        // Rounding picks the nearest row. With 40 px rows, offset 59 gives index 1 and offset 60
        // gives index 2.
        mSelected = Math.round(mScrollY / (float) mItemHeight);
        invalidate();
    }
}
