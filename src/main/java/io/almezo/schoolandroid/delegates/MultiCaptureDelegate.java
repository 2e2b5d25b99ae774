/*
 * Implements FragmentListener for MainActivity with every callback left empty: the five void
 * callbacks do nothing and both onFragmentIntent overloads return false, so any intent passed here
 * is reported as unhandled.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.schoolandroid.MainActivity;

public class MultiCaptureDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public MultiCaptureDelegate(MainActivity activity) {
        mActivity = activity;
        // The activity and its support FragmentManager are captured once, at construction.
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String TAG) {

    }

    @Override
    public void onFragmentResumed(String TAG, Bundle bundle) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle bundle) {

    }

    @Override
    public void onFragmentInteraction(String TAG, Intent intent) {


    }

    @Override
    public void onFragmentInteraction(String TAG, Fragment source, Intent intent) {

    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent intent) {
        // Returning false marks every intent as not handled by this delegate.
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent intent, int requestCode) {
        return false;
    }
}
