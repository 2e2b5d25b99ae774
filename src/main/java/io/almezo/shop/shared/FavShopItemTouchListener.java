/*
 * Turns a RecyclerView's rows into swipe-to-open rows. A mostly horizontal drag past the touch
 * slop is intercepted and slides the touched row's container by changing its margins; on release
 * the row snaps back closed or open 140 dp to the left, and an open row has its click container
 * disabled. While a row is open, the next down closes it. The RecyclerView's parent must be a
 * SwipeRefreshLayout, or the casts throw; refresh is switched off during drags.
 */
package io.almezo.shop.shared;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import io.almezo.shop.R;

public class FavShopItemTouchListener implements RecyclerView.OnItemTouchListener {
    private static final String TAG = "FavShopItemTouchListener";
    RecyclerView mRecyclerView;
    /**
     * Row left open by the last release, or null; at most one row is open at a time.
     */
    View mActiveChildView;
    /**
     * Row under the current gesture's down point that a drag moves; null when this gesture must
     * not move any row.
     */
    View mChildView;

    //the down point
    private double ix;
    private double iy;

    //The default touch minimum distance, filtering similar to the click event.
    int touchSlop;

    /**
     * Pixels per dp, turning the 140, 40 and 30 dp distances into pixels; at density 2 the open
     * offset is 280 px.
     */
    double density;

    public FavShopItemTouchListener(Context context, RecyclerView recyclerView) {
        mRecyclerView = recyclerView;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wManager = (WindowManager) mRecyclerView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        display.getMetrics(dm);

        density = dm.density;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        final int action = e.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mChildView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());

                ix = e.getX();
                iy = e.getY();

                if (mActiveChildView != null) {

                    // Closing: margins return to zero and the animation starts 140 dp to the left,
                    // so the row is seen sliding home from where it sat open.
                    View container = mActiveChildView.findViewById(R.id.container);
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    layout.setMargins(0, 0, 0, 0);
                    container.setLayoutParams(layout);

                    int edge = (int) (-140 * density);
                    TranslateAnimation anim = new TranslateAnimation(edge, 0, 0, 0);
                    anim.setDuration(300);
                    anim.setInterpolator(rv.getContext(), android.R.interpolator.accelerate_decelerate);

                    container.startAnimation(anim);

                    // Returning true on a down in another row takes the whole gesture, so that tap
                    // only closes the open row.
                    if (mChildView != mActiveChildView) {
                        ((SwipeRefreshLayout) rv.getParent()).setEnabled(true);
                        View cCont = mActiveChildView.findViewById(R.id.click_container);
                        cCont.setEnabled(true);
                        cCont.setClickable(true);

                        mActiveChildView = null;
                        mChildView = null;
                        return true;
                    } else {
                        // A down on the open row closes it without starting a drag; ACTION_UP
                        // below then clears the open state.
                        mChildView = null;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (mChildView != null) {
                    double dx = e.getX() - ix;
                    double dy = e.getY() - iy;

                    //Intercept only a mostly horizontal move beyond the touch slop.
                    if (Math.abs(dx) > touchSlop) {
                        if (Math.abs(dx) > Math.abs(dy)) {


                            ((SwipeRefreshLayout) rv.getParent()).setEnabled(false);
                            // Intercepting hands the rest of the gesture to onTouchEvent; refresh
                            // is disabled so its vertical pull does not compete with the drag.
                            return true;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // Reached when a down landed on the open row; the tap ends with refresh and the
                // row's click container restored.
                if (mActiveChildView != null){
                    ((SwipeRefreshLayout) rv.getParent()).setEnabled(true);
                    View cCont = mActiveChildView.findViewById(R.id.click_container);
                    cCont.setEnabled(true);
                    cCont.setClickable(true);
                    mActiveChildView = null;
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        final int action = e.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_UP: {
                //如果有View处于选中状态
                if (mChildView != null) {
                    View container = mChildView.findViewById(R.id.container);
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) container.getLayoutParams();

                    // A row dragged less than 40 dp left (leftMargin above -80 px at density 2)
                    // closes on release; a longer drag opens it.
                    double edge = -40 * density;
                    int left = layout.leftMargin;

                    if (layout.leftMargin > edge) {
                        layout.setMargins(0, 0, 0, 0);
                        container.setLayoutParams(layout);

                        // The animation starts at the old margin, so the row slides from where the
                        // finger left it back to zero.
                        TranslateAnimation anim = new TranslateAnimation(left, 0, 0, 0);
                        anim.setDuration(300);
                        anim.setInterpolator(rv.getContext(), android.R.interpolator.overshoot);

                        container.startAnimation(anim);

                        ((SwipeRefreshLayout) rv.getParent()).setEnabled(true);
                        mActiveChildView = null;
                        mChildView = null;
                        break;
                    }

                    int dx = (int) (140 * density);
                    layout.setMargins(-dx, 0, dx, 0);
                    container.setLayoutParams(layout);

                    // left + dx is the offset from the new rest position; at density 2 a release
                    // at -340 px starts at -60 px, so the row moves on from where the finger was.
                    TranslateAnimation anim = new TranslateAnimation(left + dx, 0, 0, 0);
                    anim.setDuration(300);
                    anim.setInterpolator(rv.getContext(), android.R.interpolator.accelerate_decelerate);
                    container.startAnimation(anim);

                    // Refresh stays off while the row is open; the next down on another row or the
                    // next release on this row turns it back on.
                    mActiveChildView = mChildView;
                    View cCont = mChildView.findViewById(R.id.click_container);
                    cCont.setEnabled(false);
                    cCont.setClickable(false);
                    mChildView = null;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (mChildView != null) {
                    int dx = (int) (e.getX() - ix);
                    View container = mChildView.findViewById(R.id.container);
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) container.getLayoutParams();

                    double edge = -140 * density;

                    // At density 2 the edge is -280 px, so a -400 px drag becomes -340 px.
                    if (dx <= edge) {
                        //halve the drag past the edge
                        dx = (int) ((dx - edge) / 2 + edge);
                    }

                    // A drag to the right stops at 30 dp, 60 px at density 2.
                    if (dx > 30 * density) {
                        dx = (int) (30 * density);
                    }

                    layout.setMargins(dx, 0, -dx, 0);
                    container.setLayoutParams(layout);
                }
            }
            break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
