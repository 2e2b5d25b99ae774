/*
 * Watches the raw touch events for a leftward swipe on the final page, a swipe that ViewPager
 * alone ignores, and calls a registered callback. Every event still passes on to the normal
 * paging.
 */
package io.almezo.common.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that reports a swipe onward from its last page (e.g. to close a guide).
 */
public class AutoViewPager extends ViewPager {

    public interface onLastMoveCallBack {
        void onExecute();
    }

    private onLastMoveCallBack mCallBack;
    private float mDownX;

    public AutoViewPager(Context context) {
        super(context);
    }

    public AutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLastMoveCallBack(onLastMoveCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Seen before the pages and ViewPager's own handling, so every gesture is counted. A drag of
     * more than a quarter of the width towards a next page, started and ended on the last page,
     * calls the callback once.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the down position is kept; the swipe distance is measured at the up event.
            mDownX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mCallBack != null && getAdapter() != null
                && getCurrentItem() == getAdapter().getCount() - 1 && mDownX - ev.getX() > getWidth() / 4) {
            mCallBack.onExecute();
        }
        return super.dispatchTouchEvent(ev);
    }
}
