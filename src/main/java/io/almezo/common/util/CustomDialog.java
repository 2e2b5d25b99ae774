/*
 * Shows a full-screen guide dialog that pages through drawable resource images in an
 * AutoViewPager. One ImageView is made per resource id, and MyPagerAdaper adds and removes those
 * same views as pages come and go, loading each image through Glide with no caching. The dialog
 * closes when AutoViewPager calls its last-move callback, or when the pager is touched while the
 * final page is showing.
 */
package io.almezo.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDialog extends Dialog {
    AutoViewPager viewpager;
    /**
     * Resource ids indexed by page position; they line up with viewList because both are built
     * from the same array.
     */
    int res[] = null;
    List<ImageView> viewList;

    public CustomDialog(Context context, int res[]) {
        super(context, R.style.guid_dialog);
        setContentView(R.layout.main_guid);
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lay.x = width;
        lay.y = 0;
        setParams(lay);
        viewList = new ArrayList<ImageView>();
        // res must not be null. Each ImageView is taken from an inflated guid_view, and
        // removeAllViews detaches it, because a view that still has a parent cannot be added to
        // the pager's container.
        for (int i = 0; i < res.length; i++) {
            RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.guid_view, null);
            ImageView iv = (ImageView) view.findViewById(R.id.guid_iv);
            view.removeAllViews();
            viewList.add(iv);
        }
        // Stored before the adapter is set, since instantiateItem reads res by position.
        this.res = res;
        viewpager = (AutoViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(new MyPagerAdaper());
        viewpager.setOnLastMoveCallBack(new AutoViewPager.onLastMoveCallBack() {
            @Override
            public void onExecute() {
                CustomDialog.this.dismiss();
            }
        });
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With three images, any touch while page 2 is showing closes the dialog.
                // Returning false still lets the pager handle the touch, and with no images the
                // count check compares 0 to -1 and never matches.
                if (CustomDialog.this.viewpager.getCurrentItem() == CustomDialog.this.viewpager.getAdapter().getCount() - 1) {
                    CustomDialog.this.dismiss();
                }
                return false;
            }
        });
    }


    private void setParams(WindowManager.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = this.getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        lay.height = dm.heightPixels - statusBarHeight;
        lay.width = dm.widthPixels;

    }

    class MyPagerAdaper extends PagerAdapter {

        public MyPagerAdaper() {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the ImageViews themselves, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the same instance is added again when the page comes back.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // PagerAdapter's default returns POSITION_UNCHANGED, so notifyDataSetChanged does not
            // rebuild existing pages.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = viewList.get(position);
            // With both caches off, each time a page is instantiated its resource is decoded
            // again.
            Glide.with(CustomDialog.this.getContext())
                    .load(res[position])
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv);
            container.addView(iv);
            return iv;
        }
    }
}
