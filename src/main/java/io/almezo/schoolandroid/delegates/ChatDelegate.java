/*
 * Provides a FragmentListener whose callbacks do nothing. The attach, resume and interaction
 * methods have empty bodies, and both onFragmentIntent variants return false for any intent, so it
 * never reports an intent as handled. Construction just keeps the host MainActivity and that
 * activity's support FragmentManager.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.schoolandroid.MainActivity;

public class ChatDelegate implements FragmentListener {
    private MainActivity mActivity;
    private FragmentManager mManager;

    public ChatDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String action, Bundle params) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle params) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent intent) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent intent) {

    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        // The result is false regardless of the action read here.
        final String action = intent.getAction();

        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        // No request-code intent is handled either; false is always returned.
        return false;
    }
}
