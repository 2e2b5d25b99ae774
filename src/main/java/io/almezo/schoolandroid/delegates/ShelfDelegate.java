/*
 * Implements every FragmentListener callback as a no-op. Both onFragmentIntent overloads return
 * false, so this listener claims no action, and the constructor only caches the activity and its
 * FragmentManager.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.schoolandroid.MainActivity;

public class ShelfDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public ShelfDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = mActivity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String action) {

    }

    @Override
    public void onFragmentResumed(String action, Bundle data) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle data) {

    }

    @Override
    public void onFragmentInteraction(String action, Intent data) {

    }

    @Override
    public void onFragmentInteraction(String action, Fragment fragment, Intent data) {

    }

    /**
     * Returning false for every intent leaves each action unclaimed by this delegate.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
