/*
 * Gives fragments one channel back to their host. Attach and resume events carry the fragment's
 * tag, or the fragment itself, plus a data bundle; interactions carry an intent. onFragmentIntent
 * lets the host act on an intent's action, in one form with a request code for a result.
 */
package io.almezo.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Implemented by each host of BaseFragments (activities and delegates): BaseFragment casts its
 * activity to it on attach and reports itself and its intents through it.
 */
public interface FragmentListener {
    void onFragmentAttached(String tag);

    void onFragmentResumed(String tag, Bundle data);

    void onFragmentResumed(BaseFragment fragment, Bundle data);

    void onFragmentInteraction(String tag, Intent data);

    void onFragmentInteraction(String tag, Fragment fragment, Intent data);

    /**
     * Returns true when the intent's action was handled.
     */
    boolean onFragmentIntent(Fragment fragment, Intent intent);

    boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode);
}
