/*
 * Base for support-library fragments that report to the host activity through FragmentListener.
 * onAttach casts the activity to that listener and announces the class name. onResume, and
 * onHiddenChanged when the fragment is shown again, send a resume notice unless the fragment is
 * hidden or embedded. onDetach drops the listener and hides the keyboard. Subclasses override the
 * boolean hooks to describe their toolbar and tab bar needs, send intents through startIntent so
 * the host launches them, and may set an animation listener before a transition runs.
 */
package io.almezo.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so startIntent and startIntentForResult silently do
     * nothing while the fragment is detached.
     */
    protected FragmentListener mListener;

    public String getClassName() {
        return getClass().getSimpleName();
    }

    public String getTitle() {
        return getClassName();
    }

    public boolean shouldShowTabBar() {
        return false;
    }

    public boolean isEmbedded() {
        return false;
    }

    public boolean shouldShowToolbarBottom() {
        return true;
    }

    public boolean shouldShowToolbar() {
        return true;
    }

    public boolean onBackClicked() {
        return false;
    }

    public void startIntent(Intent intent) {
        if (mListener != null) mListener.onFragmentIntent(this, intent);
    }

    public void startIntentForResult(Intent intent, int requestCode) {
        if (mListener != null) mListener.onFragmentIntent(this, intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getClassName(), "onCreate");
    }

    @Override
    public void onResume() {
        Log.i(getClassName(), "onResume");
        super.onResume();
        // Embedded fragments never send the resume notice, and this call always passes null as the
        // second argument.
        if (!isHidden() && mListener != null && !isEmbedded()) mListener.onFragmentResumed(this, null);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(getClassName(), "onAttach");
        super.onAttach(activity);
        try {
            mListener = (FragmentListener) activity;
            mListener.onFragmentAttached(getClassName());
        } catch (ClassCastException e) {
            // A host that does not implement FragmentListener fails at attach time, with the
            // activity named in the message.
            throw new ClassCastException(activity + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        Log.i(getClassName(), "onDetach");
        super.onDetach();
        mListener = null;
        KeyboardUtil.hideKeyboard(getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i(getClassName(), "onHiddenChanged: " + hidden);
        // Checked because getActivity is null when the fragment is not attached.
        if (getActivity() != null) KeyboardUtil.hideKeyboard(getActivity());
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment calls onResume directly, so the host gets the same resume
        // notice as on a real resume; hiding sends nothing.
        if (!hidden) onResume();
    }

    @Override
    public void onPause() {
        Log.i(getClassName(), "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(getClassName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(getClassName(), "onDestroyView");
        super.onDestroyView();
    }

    private Animation.AnimationListener mAnimListener;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Log.i(getClassName(), "onCreateAnimation: " + transit + " @ " + enter + " @ " + nextAnim);
        // A custom animation is built only when the transaction supplied an animation resource and
        // a listener was set; nextAnim 0, for example, falls through to the default.
        if (nextAnim != 0 && mAnimListener != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(mAnimListener);
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Must be set before the fragment transaction runs, because onCreateAnimation reads it at that
     * moment.
     */
    public void setAnimationListener(Animation.AnimationListener animListener) {
        mAnimListener = animListener;
    }

    protected void showNetworkToast() {
        if (getContext() == null) return;
    }
}
