/*
 * Feeds a banner ViewPager with one square image page per URL, plus a trailing "more" page, or a
 * single placeholder page when the list is empty. The constructor and setUrlsAndDelegate build two
 * index-aligned lists from the same URLs: medium-size URLs for display and big URLs handed to the
 * delegate on a click. For the "more" page, instantiateItem stores that page's text and arrow
 * views in public fields so a page-change listener can animate them.
 */
package io.almezo.common;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter {

	/**
	 * Medium-size URLs, index-aligned with mBigUrls, so page i shows mUrls.get(i) and a tap on it
	 * reports index i into the big list.
	 */
	private List<String> mUrls = new ArrayList<String>();
	private List<String> mBigUrls = new ArrayList<String>();
	
	/**
	 * Stays null until setUrlsAndDelegate is called, so image pages built before then get no click
	 * listener.
	 */
	private BannerPager.BannerPagerDelegate mDelegate;
	
	private Activity mActivity;
	  /**
	   * Views of the most recently inflated "more" page, overwritten each time that page is
	   * instantiated and null until then.
	   */
	  public TextView mSlideText;
	  public ImageView mArrowImage;
	
	public MyPagerAdapter(List urls,Activity acitivity) {
		
		for (int i = 0; i < urls.size(); i++) {
			
			mBigUrls.add(urls.get(i)+AppState.PICTURE_BIG);
		}
		
		for (int i = 0; i < urls.size(); i++) {
			
			mUrls.add(urls.get(i)+AppState.PICTURE_MID);
		}
		mActivity=acitivity;
		
	}

	@Override
	public int getCount() {
		// 图片数加上末尾的"更多"页
		return mUrls != null && mUrls.size() != 0 ? mUrls.size()+1 : 1;
	}

	/**
	 * Replaces both lists and the delegate; the pager sees the new count only after
	 * notifyDataSetChanged is called on this adapter.
	 */
	public void setUrlsAndDelegate(List<String> urls,BannerPager.BannerPagerDelegate delegate) {
		
		this.mDelegate = delegate;
		
		mBigUrls.clear();
		mUrls.clear();
		
		for (int i = 0; i < urls.size(); i++) {
			
			mBigUrls.add(urls.get(i)+AppState.PICTURE_BIG);
		}
		
		for (int i = 0; i < urls.size(); i++) {
			
			mUrls.add(urls.get(i)+AppState.PICTURE_MID);
		}
		
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		final View view;

		if (mUrls != null && mUrls.size() != 0) {
			
			if (position < mUrls.size()) {
				
				SquareImageView imageView = new SquareImageView(container.getContext());
				
				view = imageView;

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String imageurl=mUrls.get(position);
				// Loads the medium URL with memory and disk caching both turned off, so each new
				// instantiation of a page fetches its image again.
				Glide.with(mActivity).load(imageurl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
			
				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				if (this.mDelegate != null) {
					
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Passes a copy of the big-URL list, so the receiver cannot change
							// this adapter's list, together with the tapped page index.
							MyPagerAdapter.this.mDelegate.ImageClicked(new ArrayList<>(mBigUrls),position);
							
						}
						
					});
				}
				
			}else { //当滑动到更多时
				Log.e("position",""+position);
				
				// Reached only when position equals mUrls.size(), e.g. page 3 when there are three
				// images.
				View child = LayoutInflater.from(container.getContext()).inflate(R.layout.more_view, container,false);
				 mSlideText = (TextView) child.findViewById(R.id.slide_tv);
				 mArrowImage=(ImageView)child.findViewById(R.id.arrow_iv); 			
				
				container.addView(child);
				
				view = child;
			}

			
		}else { // 没有图片的情况

			SquareImageView imageView = new SquareImageView(container.getContext());
			
			view = imageView;
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(R.drawable.img_product_dft);
			
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		}
		
		return view;

	}
}
