/*
 * Drives a pull-to-details effect on the trailing "more" page of a MyPagerAdapter banner. While
 * the user drags from the last image toward that page, onPageScrolled rotates the adapter's arrow
 * and swaps its hint text, depending on whether the drag has passed 30% of a page. When the pager
 * starts settling, onPageScrollStateChanged posts a move back to the last image, so the "more"
 * page never stays open. The two isObjAnmatitor flags alternate so that each rotation runs once
 * per crossing of the threshold.
 */
package io.almezo.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener{
    MyPagerAdapter imageAdapter;
    ArrayList images;
    private Activity mActivity;
    private BannerPager mBP;
    /**
     * Set by onPageSelected and read when the scroll state changes.
     */
    int currPosition = 0;
    boolean canJump = false;
    boolean canLeft = true;
    boolean isObjAnmatitor =true; //用来控制什么时候做动画
    boolean isObjAnmatitor2 =false; //用来控制什么时候做动画

    public ViewPagerOnPageChangeListener(MyPagerAdapter myPagerAdapter,ArrayList list,Activity content,BannerPager bannerPager) {
        imageAdapter=myPagerAdapter;
        images=list;
        mActivity=content;
        mBP=bannerPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // With n images, position n-1 means the view lies between the last image and the "more"
        // page at index n; e.g. with three images, position 2 and offset 0.5 is halfway onto
        // "more".
        if (position == images.size() - 1) {
            //positionOffset：滑动的幅度,0到1  一直变化
            //滑动到更多版面之后才开始做动画
            if(positionOffset>0.3){
                canJump = true;

                // Runs only after the "more" page has been instantiated and the previous rotation
                // back has finished, which re-enables this flag.
                if (imageAdapter.mArrowImage!=null&&imageAdapter.mSlideText!=null&&isObjAnmatitor) {
                    isObjAnmatitor=false;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(imageAdapter.mArrowImage, "rotation", 0f, 180f);
                    animator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            imageAdapter.mSlideText.setText("松开跳到详情");
                            isObjAnmatitor2=true;
                        }
                    });
                    animator.setDuration(500).start();
                }


            }else if(positionOffset<=0.3&&positionOffset>0){
                canJump = false;
                // Runs only after the forward rotation has ended; its end handler then re-enables
                // the forward rotation.
                if (imageAdapter!=null&&imageAdapter.mArrowImage!=null&&imageAdapter.mSlideText!=null&&isObjAnmatitor2) {
                    isObjAnmatitor2=false;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(imageAdapter.mArrowImage, "rotation", 180f, 360f);
                    animator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            imageAdapter.mSlideText.setText("继续滑动跳到详情");
                            isObjAnmatitor=true;
                        }
                    });
                    animator.setDuration(500).start();
                }



            }

            // False records that the latest scroll event was at the last image, which
            // onPageScrollStateChanged requires before snapping back.
            canLeft =false;
        }else {
            canLeft = true;
        }
    }

    @Override
    public void onPageSelected(int position) {
        this.currPosition=position;

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (currPosition == images.size()-1 && !canLeft && state == ViewPager.SCROLL_STATE_SETTLING) {
            if (canJump) {
            }

            // 停留在最后一张图片，不停在"更多"页
            new Handler().post(new Runnable() {


                @Override
                public void run() {
                    mBP.setCurrentItem(images.size()-1);
                }
            });
        }
    }

}
