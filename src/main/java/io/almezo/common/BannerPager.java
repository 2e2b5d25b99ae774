/*
 * A plain ViewPager with both standard constructors, so it can be inflated from XML. Its only
 * addition is the delegate type for picture taps.
 */
package io.almezo.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.List;

/**
 * The picture banner pager, filled by MyPagerAdapter and kept off its trailing "more" page by
 * ViewPagerOnPageChangeListener.
 */
public class BannerPager extends ViewPager {

    /**
     * Told which picture was tapped, with the big-size URLs of all pictures.
     */
    public interface BannerPagerDelegate {
        void ImageClicked(List<String> bigUrls, int position);
    }

    public BannerPager(Context context) {
        super(context);
    }

    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
