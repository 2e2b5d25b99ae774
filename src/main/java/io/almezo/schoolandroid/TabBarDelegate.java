/*
 * Drives MainActivity's bottom tab bar: tab clicks map to indices 0 to 3, and selectTab swaps the
 * activity's container between four lazily created fragments by hiding the current one and showing
 * or adding the target. The personal and basket tabs first require AppState.IsLoggedIn; otherwise
 * a login screen or login dialog appears and the switch is dropped. It also keeps the basket count
 * badge in step with Basket, runs small tab animations and shows or hides the whole bar for
 * MainDelegate. Views are bound through ButterKnife in the constructor, so the container passed in
 * must hold every bound id.
 */
package io.almezo.schoolandroid;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.personal.PersonalFragment;
import io.almezo.product.market.CategoryFragment;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.takeout.basket.BasketFragment;

public class TabBarDelegate {
    private MainActivity mActivity;

    private FragmentManager mFragMan;

    /**
     * Root view of the tab bar: the bound views are looked up inside it, and showTabBar and
     * hideTabBar toggle it as a whole.
     */
    private View mContainerView;

    @Bind(R.id.tab_main)
    ViewGroup mTabDiscovery;

    @Bind(R.id.tab_order)
    ViewGroup mTabOrder;

    @Bind(R.id.tab_basket)
    ViewGroup mTabBasket;

    @Bind(R.id.tab_personal)
    ViewGroup mTabPersonal;

    @Bind(R.id.select_main)
    ViewGroup mMainSelect;

    @Bind(R.id.select_basket)
    ViewGroup mMainBasket;

    @Bind(R.id.select_order)
    ViewGroup mMainOrder;

    @Bind(R.id.select_personal)
    ViewGroup mMainPersonal;

    @Bind(R.id.basket_count_layout)
    ViewGroup mBasketCountLayout;

    @Bind(R.id.basket_count)
    TextView mBasketCountTv;

    @Bind(R.id.basket_content)
    ViewGroup mBasketLayout;

    /**
     * Each tab fragment is created on first selection and then kept, so switching back reuses the
     * same instance and its state through hide and show.
     */
    private Fragment mDiscoveryFrag;
    private Fragment mCategoryFrag;
    private Fragment mPersonalFrag;
    private Fragment mBasketFrag;
    /**
     * Last count written to the badge text, used to skip redundant setText calls; it is reset to 0
     * when the basket empties.
     */
    private int mBasketPreCount;

    public TabBarDelegate(MainActivity activity, ViewGroup containerView) {
        mActivity = activity;
        mFragMan = mActivity.getSupportFragmentManager();
        mContainerView = containerView;
        ButterKnife.bind(this, mContainerView);
    }

    @OnClick({R.id.tab_main, R.id.tab_order, R.id.tab_personal, R.id.tab_basket})
    public void onTabClicked(View v) {
        int i = v.getId();
        if (i == R.id.tab_main) {
            selectTab(0);

        }
        if (i == R.id.tab_order) {
            selectTab(1);

        }
        if (i == R.id.tab_personal) {
            selectTab(2);

        }

        if (i == R.id.tab_basket) {
            selectTab(3);
        }
    }

    public void updateBasketCount() {

        // Example: with a previous count of 2, a total of 5 writes "5" and shows the badge if it
        // was GONE; a second call with 5 changes nothing; a total of 0 hides the badge and resets
        // the cache.
        int count = Basket.getTotalCount();
        Log.e("count", count + "");
        if (count == 0) {
            mBasketPreCount = count;
            mBasketCountLayout.setVisibility(View.GONE);
        } else {
            if (mBasketPreCount != count) {
                mBasketPreCount = count;
                mBasketCountTv.setText(count + "");
            }

            if (mBasketCountLayout.getVisibility() == View.GONE)
                mBasketCountLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nudges the basket tab 8 pixels up over 180 ms; repeatCount 2 plays the move three times,
     * about 540 ms in all, and the tab snaps back because fillAfter is not set.
     */
    public void AddAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
            0,
            0,
            0,
            -8);
        translateAnimation.setDuration(180);
        translateAnimation.setRepeatCount(2);
        animationSet.addAnimation(translateAnimation);
        mTabBasket.startAnimation(animationSet);
    }

    private void ShowAnimation(View view) {
        AnimationSet	set	= new AnimationSet(true);
        // Grows the view to 120% around its center over 200 ms; without fillAfter it returns to
        // normal size when the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        set.addAnimation(scaleAnimation);
        view.startAnimation(set);
        view.setVisibility(View.VISIBLE);
    }

    public void showTabBar() {
        mContainerView.setVisibility(View.VISIBLE);
    }

    public void hideTabBar() {
        mContainerView.setVisibility(View.GONE);
    }

    /**
     * Clears all four tabs first so exactly one ends selected; an index outside 0 to 3 leaves none
     * selected and animates nothing.
     */
    private void selectTabViews(int index) {
        mTabDiscovery.setSelected(false);
        mTabOrder.setSelected(false);
        mTabBasket.setSelected(false);
        mTabPersonal.setSelected(false);

        if (index == 0) {
            mTabDiscovery.setSelected(true);
            ShowAnimation(mTabDiscovery);
        }
        if (index == 1) {
            mTabOrder.setSelected(true);
            ShowAnimation(mTabOrder);
        }
        if (index == 2) {
            mTabPersonal.setSelected(true);
            ShowAnimation(mTabPersonal);
        }
        if (index == 3) {
            mTabBasket.setSelected(true);
            ShowAnimation(mTabBasket);
        }
    }

    public void selectTab(int index) {
        // Login gates: the personal tab goes straight to LoginActivity, while the basket tab asks
        // first through a cancelable dialog. Both return before any fragment or tab view changes,
        // so the previous tab stays selected.
        if (index == 2 && !AppState.IsLoggedIn) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN);
            mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
            return;
        } else if (index == 3 && !AppState.IsLoggedIn) {
            final AppCompatDialog dialog = new AppCompatDialog(mActivity);
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_chat_login);
            dialog.setCancelable(true);
            View cancel = dialog.findViewById(R.id.btn_cancel);
            View confirm = dialog.findViewById(R.id.login_btn);
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both buttons share one listener and are told apart by id; login dismisses
                    // the dialog before starting LoginActivity.
                    if (v.getId() == R.id.btn_cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.login_btn) {
                        dialog.dismiss();
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        mActivity.startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN);
                        mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                    }
                }
            };
            cancel.setOnClickListener(listener);
            confirm.setOnClickListener(listener);
            dialog.show();
            return;
        }

        Fragment fragToShow = null;
        String fragCurrent = null;

        // The current fragment's class name is compared with each tab fragment's simple name to
        // detect a reselect.
        if (mActivity.mCurrentFragment != null) {
            fragCurrent = mActivity.mCurrentFragment.getClassName();
            Log.i("TabDelegate", fragCurrent);
        }

        switch (index) {
            case 0 :
                // Reselecting the tab already shown breaks with fragToShow still null, so nothing
                // is popped, swapped or animated.
                if (fragCurrent != null && fragCurrent.equals(DiscoveryNewFragment.class.getSimpleName())) {
                    break;
                }

                if (mDiscoveryFrag == null) {
                    mDiscoveryFrag = DiscoveryNewFragment.newInstance();
                }

                fragToShow = mDiscoveryFrag;
                break;

            case 1 :
                if (fragCurrent != null && fragCurrent.equals(CategoryFragment.class.getSimpleName())) {
                    break;
                }

                if (mCategoryFrag == null) {

                    mCategoryFrag = CategoryFragment.newInstance();
                }

                fragToShow = mCategoryFrag;
                break;

            case 2 :
                if (fragCurrent != null && fragCurrent.equals(PersonalFragment.class.getSimpleName())) {
                    break;
                }

                if (mPersonalFrag == null) {

                    mPersonalFrag = PersonalFragment.newInstance(true);
                }

                fragToShow = mPersonalFrag;
                break;
            case 3 :

                if (fragCurrent != null && fragCurrent.equals(BasketFragment.class.getSimpleName())) {
                    break;
                }

                if (mBasketFrag == null) {
                    mBasketFrag = BasketFragment.newInstance();
                }
                fragToShow = mBasketFrag;
                break;
        }

        // fragToShow stays null for a reselect or for an index outside 0 to 3.
        if (fragToShow != null) {
            // Pops every back-stack entry synchronously before the swap, so pages stacked over the
            // previous tab are gone before the tab fragments change.
            mFragMan.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment fragToHide = mActivity.mCurrentFragment;
            FragmentTransaction transaction = mFragMan.beginTransaction();
            if (fragToHide != null) {
                transaction.hide(fragToHide);
                Log.i("TabBarDelegate", "ToHide: " + fragToHide + " @ " + fragToHide.isAdded() + " @ " + fragToHide.isHidden());
            }
            Log.i("TabBarDelegate", "ToAdd: " + fragToShow + " @ " + fragToShow.isAdded() + " @ " + fragToShow.isHidden());
            // A cached fragment that is already added is only shown; add runs just once per
            // fragment, so the same instance is never added twice.
            if (fragToShow.isAdded()) {
                transaction.show(fragToShow);
            } else {
                transaction.add(R.id.container, fragToShow);
            }
            // commit runs asynchronously, while the tab views below update at once.
            transaction.commit();
            selectTabViews(index);
        }

    }
}
