/*
 * Shows a row of pictures loaded from URLs as swipeable pages, with a height set by a
 * width-to-height ratio. Callers set the ratio and the click listener first, then call setUrls,
 * which builds a new inner adapter. That adapter reads the shared URL list and ratio fields each
 * time it creates a page. Every page sends its clicks to the pager, which reports the index of the
 * page now showing. With no URLs, one page with a default picture is shown.
 */
package io.almezo.discovery.ad;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.almezo.common.ItemClickListener;
import io.almezo.common.SquareImageView;
import io.almezo.discovery.R;

import java.util.List;

public class DiscoveryAdPager extends ViewPager implements View.OnClickListener
{
    private List<String> mUrls;
    private MyAdapter mAdapter;

    /**
     * Ratio defaults to 1:1 with no extra height; both onMeasure and every new page read these
     * fields.
     */
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private int mExtra = 0;

    private ItemClickListener mItemClickListener;

    public DiscoveryAdPager(Context context)
    {
        super(context);
    }

    public DiscoveryAdPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only pages created after this call get the new ratio, and the pager's own height changes at
     * its next measure pass.
     */
    public void setAspectRatio(int x, int y, int extra)
    {
        mAspectRatioX = x;
        mAspectRatioY = y;
        mExtra = extra;
    }

    public void setItemClickListener(ItemClickListener listener)
    {
        mItemClickListener = listener;
    }

    /**
     * Each call replaces the adapter, so all pages are rebuilt and the pager jumps back to the
     * first one.
     */
    public void setUrls(List<String> urls)
    {
        mUrls = urls;

        mAdapter = new MyAdapter();
        setAdapter(mAdapter);
        setCurrentItem(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent measure runs first so the width is known before the height is derived from
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width
        int w = getMeasuredWidth();

        // Height
        int h = (int)((double)w * mAspectRatioY) / mAspectRatioX;
        // Example: width 1080 with ratio 16:9 gives 9720 / 16 = 607 after integer division, plus
        // mExtra.
        setMeasuredDimension(w, h + mExtra);
    }

    @Override
    public void onClick(View v)
    {
        if (mItemClickListener != null)
        {
            // Reports the page now showing rather than anything taken from the clicked view,
            // because every page shares this one listener.
            mItemClickListener.onItemClick(this, getCurrentItem());
        }
    }

    class MyAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Returns 1 when there are no URLs, so that one placeholder page still appears.
            return (mUrls != null && mUrls.size() != 0)? mUrls.size() : 1;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((DiscoveryAdPager)container).removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            SquareImageView imageView = new SquareImageView(container.getContext());
            imageView.setOnClickListener(DiscoveryAdPager.this);
            imageView.setAspectRatio(mAspectRatioX, mAspectRatioY, mExtra);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Uses the same empty test as getCount, so the single page counted for an empty list
            // gets the default picture.
            if(mUrls != null && mUrls.size() != 0)
            {
                String imageurl = mUrls.get(position);
                Glide.with(getContext())
                        .load(imageurl)
                    .into(imageView);

                container.addView(imageView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            }
            else
            {
                imageView.setImageResource(R.drawable.img_product_dft);
                container.addView(imageView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return imageView;
        }
    }
}
