/*
 * Fluent helper for fragment navigation: with() wraps a FragmentManager, push, replace or present
 * records the target fragment and action, and into() builds and commits the transaction for a
 * container. The static isInTransit flag is shared by every helper, so while a push animation
 * runs, a further into() call only logs. A push clears the flag when its animation ends, while
 * replace and present clear it at once. pop and popAll act on the back stack immediately and need
 * no into().
 */
package io.almezo.common;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.animation.Animation;

import java.util.List;

public class TransitionHelper {

    public static final String TAG = "TransitionHelper";

    private static final int TRANSACTION_PUSH = 1;

    private static final int TRANSACTION_REPLACE = 3;

    private static final int TRANSACTION_PRESENT = 5;

    /**
     * Static so separate helper instances share one lock; it is set in into() and reset by the
     * push animation listener or by the replace and present branches.
     */
    private static boolean isInTransit = false;

    private BaseFragment mNewFragment;

    private FragmentManager mManager;

    /**
     * The value 0 matches no branch in into(), so push, replace or present must be called before
     * into().
     */
    private int mActionType = 0;

    public TransitionHelper(FragmentManager manager) {

        mManager = manager;

    }

    public static TransitionHelper with(FragmentManager manager) {

        return new TransitionHelper(manager);

    }

    public static TransitionHelper with(Fragment fragment) {

        // The fragment must be attached, because getActivity() supplies the manager.
        return new TransitionHelper(fragment.getActivity()
                .getSupportFragmentManager());

    }

    public static TransitionHelper with(FragmentActivity activity) {

        return new TransitionHelper(activity.getSupportFragmentManager());

    }

    public TransitionHelper pop() {

        mManager.popBackStack();
        return this;

    }

    public TransitionHelper popAll() {

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        mManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return this;

    }

    public TransitionHelper push(BaseFragment newFrag) {

        mNewFragment = newFrag;
        mActionType = TRANSACTION_PUSH;
        return this;

    }

    public TransitionHelper replace(BaseFragment newFrag) {

        mNewFragment = newFrag;
        mActionType = TRANSACTION_REPLACE;
        return this;

    }

    public TransitionHelper present(BaseFragment newFrag) {

        mNewFragment = newFrag;
        mActionType = TRANSACTION_PRESENT;
        return this;

    }

    public void into(@IdRes int containerId) {

        if (mNewFragment == null) {
            Log.e(TAG, "No Fragment Found");
        }

        if (isInTransit) {
            Log.e(TAG, "Is In Transit");
        } else {
            isInTransit = true;
            final BaseFragment baseFragment = mNewFragment;
            // Installed before the switch so that a push can release the lock when its enter
            // animation finishes.
            baseFragment.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isInTransit = false;
                    mNewFragment.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Fragment fragToHide = null;
            FragmentTransaction transaction = mManager.beginTransaction();
            switch (mActionType) {

                case TRANSACTION_PUSH:
                    // The four animations are enter, exit, pop-enter and pop-exit, so going back
                    // plays the reverse slide.
                    transaction.setCustomAnimations(R.anim.move_right_in,
                            R.anim.move_left_out, R.anim.move_left_in,
                            R.anim.move_right_out);
                    List<Fragment> frags = mManager.getFragments();
                    if (frags != null) {
                        // Finds the visible fragment in the same container to hide rather than
                        // remove, so it keeps its state under the new one; if several match, the
                        // last in the list wins.
                        for (Fragment frag : frags) {
                            if (frag != null && frag.isVisible()
                                    && frag.getId() == containerId) {
                                fragToHide = frag;
                            }
                        }
                    }
                    transaction.add(containerId, baseFragment);
                    if (fragToHide != null) {
                        transaction.hide(fragToHide);
                    }
                    // Named with the fragment's class name, so the entry can later be found by
                    // name on the back stack.
                    transaction.addToBackStack(baseFragment.getClassName());
                    break;
                case TRANSACTION_REPLACE:
                    transaction.replace(containerId, baseFragment);
                    isInTransit = false;
                    break;
                case TRANSACTION_PRESENT:
                    List<Fragment> fragList = mManager.getFragments();
                    if (fragList != null) {
                        for (Fragment frag : fragList) {
                            if (frag != null && frag.isVisible()
                                    && frag.getId() == containerId) {
                                fragToHide = frag;
                            }
                        }
                    }
                    transaction.add(containerId, baseFragment);
                    if (fragToHide != null) {
                        transaction.hide(fragToHide);
                    }
                    // Adds with no custom animations and clears the listener, since there is no
                    // push animation to wait for.
                    transaction.addToBackStack(null);
                    isInTransit = false;
                    baseFragment.setAnimationListener(null);
                    break;
            }
            // Allowing state loss lets the commit go through even after the activity has saved its
            // state, but the transaction is then lost if that state is restored.
            transaction.commitAllowingStateLoss();
        }

    }
}
