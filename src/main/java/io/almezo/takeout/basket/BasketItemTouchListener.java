/*
 * Adds swipe-to-reveal to basket rows by moving each row's inner container view with its margins.
 * mChildView is the row under the current gesture, and mActiveChildView is a row left open at
 * 100dp to the left. onInterceptTouchEvent takes over a gesture once it is clearly horizontal and
 * closes any open row on the next press. onTouchEvent moves the container while the finger drags
 * and, on release, either snaps it back or leaves it open. While a row is open, its
 * click_container is disabled so a tap closes the row instead of clicking it.
 */
package io.almezo.takeout.basket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import io.almezo.takeout.R;

public class BasketItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final static String TAG = "ItemTouchListener";


    RecyclerView mRecyclerView;
    View mChildView;
    View mActiveChildView;

    /**
     * touchSlop is in pixels, density is the dp-to-pixel scale, and ix/iy hold the press point
     * that drag distances are measured from.
     */
    int touchSlop;
    double density;
    private double ix, iy;

    public BasketItemTouchListener(Context context, RecyclerView recyclerView) {
        mRecyclerView = recyclerView;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wManager = (WindowManager) mRecyclerView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        display.getMetrics(dm);
        // Dp constants below are multiplied by density, e.g. 100dp at density 2.0 is 200px.
        density = dm.density;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getActionMasked();

        switch (action) {
            //When the user presses down on a spot of the screen
            case MotionEvent.ACTION_DOWN: {
                //Find the child under the touch point

                mChildView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                ix = e.getX();
                iy = e.getY();


                // An open row is closed on any new press. The margins are reset at once, and a
                // TranslateAnimation from -100dp to 0 makes it slide back visibly rather than
                // jump.
                if (mActiveChildView != null) {
                    View container = mActiveChildView.findViewById(R.id.container);
                    if (container == null)
                        return false;

                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    layout.setMargins(0, 0, 0, 0);
                    container.setLayoutParams(layout);

                    int edge = (int) (-100.0f * density);
                    TranslateAnimation anim = new TranslateAnimation(edge, 0, 0, 0);
                    anim.setDuration(300);
                    anim.setInterpolator(rv.getContext(), android.R.interpolator.accelerate_decelerate);
                    container.startAnimation(anim);


                    // A press on a different row only closes the open one. Returning true takes
                    // the gesture, and because mChildView is null, onTouchEvent then ignores its
                    // moves and release, so the new row neither drags nor clicks.
                    if (mChildView != mActiveChildView) {
                        View cCont = mActiveChildView.findViewById(R.id.click_container);
                        cCont.setEnabled(true);
                        cCont.setClickable(true);
                        mActiveChildView = null;
                        mChildView = null;
                        return true;
                    }
                    // A press on the same open row closes it without starting a drag.
                    // mActiveChildView stays set until ACTION_UP below, so the row's
                    // click_container stays disabled and this tap does not click it.
                    mChildView = null;

                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
                if (mChildView != null) {
                    double dx = (e.getX() - ix);
                    double dy = (e.getY() - iy);

                    // Takes the gesture only when horizontal travel exceeds touchSlop and is
                    // larger than vertical travel, so vertical scrolling stays with the
                    // RecyclerView. With slop 16px, dx -20 and dy 5 are intercepted, but dx -20
                    // and dy 30 are not.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {

                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP: {
                if (mActiveChildView != null) {
                    View cCont = mActiveChildView.findViewById(R.id.click_container);
                    if (cCont == null)
                        return false;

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
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mChildView != null) {
                    int dx = (int) (e.getX() - ix);
                    View container = mChildView.findViewById(R.id.container);
                    if (container == null)
                        return;

                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    // Past -100dp the extra distance is halved, giving a rubber-band feel: at
                    // density 2, edge -200 and dx -260 give (-60)/2 - 200 = -230.
                    double edge = -100.0f * density;
                    if (dx <= edge) {
                        dx = (int) ((dx - edge) / 2.0 + edge);
                    }
                    // Dragging to the right is capped at 30dp.
                    if (dx > 30.0f * density) {

                        dx = (int) (30.0f * density);
                    }
                    // Moving the left margin by dx and the right margin by -dx shifts the
                    // container without changing its width.
                    layout.setMargins(dx, 0, -dx, 0);
                    container.setLayoutParams(layout);

                }
                break;
            case MotionEvent.ACTION_UP:
                if (mChildView != null) {

                    View container = mChildView.findViewById(R.id.container);
                    if (container == null)
                        return;
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    // On release, a row dragged less than 40dp left snaps back with an overshoot
                    // animation. At density 2 the edge is -80px, so a leftMargin of -60 snaps
                    // back.
                    double edge = -40.0f * density;
                    int left = layout.leftMargin;
                    if (layout.leftMargin > edge) {
                        layout.setMargins(0, 0, 0, 0);
                        container.setLayoutParams(layout);
                        TranslateAnimation anim = new TranslateAnimation(left, 0, 0, 0);
                        anim.setDuration(300);

                        anim.setInterpolator(rv.getContext(),
                                android.R.interpolator.overshoot);

                        container.startAnimation(anim);
                        mActiveChildView = null;
                        mChildView = null;
                    } else {
                        // Otherwise the row is pinned at -100dp. The animation starts at left+dx
                        // so it begins where the finger let go: left -150 and dx 200 start it at
                        // +50 from the new -200 margin, which draws at -150 and eases to -200.
                        int dx = (int) (100.0f * density);
                        layout.setMargins(-dx, 0, dx, 0);
                        container.setLayoutParams(layout);

                        TranslateAnimation anim = new TranslateAnimation(left+dx, 0, 0, 0);
                        anim.setDuration(300);
                        anim.setInterpolator(rv.getContext(), android.R.interpolator.accelerate_decelerate);

                        container.startAnimation(anim);
                        // The row is recorded as open, and its click_container is disabled until
                        // the next press or release handled in onInterceptTouchEvent turns it back
                        // on.
                        mActiveChildView = mChildView;
                        View cCont = mChildView.findViewById(R.id.click_container);
                        cCont.setEnabled(false);
                        cCont.setClickable(false);
                        mChildView = null;
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
