/*
 * Nested scroll view whose fullScroll logs its viewport geometry before running the normal
 * full-scroll behaviour unchanged. The logged values are derived from the view height and the
 * current scroll offset.
 */
package io.almezo.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class TestNestedScrollView extends NestedScrollView {

    private static final String TAG = "TestNestedScrollView";
    public TestNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public TestNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TestNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean fullScroll(int direction) {
        // Only FOCUS_DOWN and FOCUS_UP are recognised for the logged offset; the direction is
        // passed to super as given.
        boolean down = direction == View.FOCUS_DOWN;
        int height = getHeight();
        Log.e("fullScroll",down+"");
        Log.e("fullScroll2",height+"");
        int containerTop = getScrollY();
        int containerBottom = containerTop + height;
        boolean up = direction == View.FOCUS_UP;
        int top = 0;
        int bottom = height;
        Log.e("fullScroll3",top+","+containerTop+","+bottom+","+containerBottom);
        // Compares the range 0..height with the visible range. For example, with height 800 and
        // scrollY 300, the visible range is 300..1100, and the logged offset is -300 in either
        // direction.
        if (top < containerTop || bottom > containerBottom) {
            Log.e("fullScroll4",""+(up ? (top - containerTop) : (bottom - containerBottom)));
        }
        return super.fullScroll(direction);
    }
}
