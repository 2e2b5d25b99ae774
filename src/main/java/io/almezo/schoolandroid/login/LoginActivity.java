/*
 * Holds the login fragments in one container and routes their callbacks: onFragmentInteraction
 * turns each string tag into a push, a pop or the end of the activity. Pushed screens go on the
 * back stack, which Back and Up pop before the activity closes. mLoginFragment is kept so that a
 * finished register or password change can return to it and fill it in. The toolbar title follows
 * each BaseFragment as it resumes.
 */
package io.almezo.schoolandroid.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.login.ForgotFragment;
import io.almezo.login.LoginForCodeFragment;
import io.almezo.login.LoginFragment;
import io.almezo.login.RegisterFragment;
import io.almezo.map.WebFragment;
import io.almezo.schoolandroid.R;

/**
 * Hosts the login screens, starting on the code login. Ends with RESULT_OK once a fragment
 * reports "LoginSuccess" (AppState then holds the user and token); Back or Up at the root ends
 * with RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity implements FragmentListener {

    /**
     * Started for this code from the Activity, never from a fragment, so MainActivity sees it.
     */
    public static final int REQUEST_CODE_LOGIN = 102;

    private Toolbar mToolbar;

    /**
     * The pushed password login, which logs in again after a register or a password change.
     */
    private LoginFragment mLoginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landmark);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Up shows even on the first screen, where it closes the activity just as Back does.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
        mToolbar.setTitleTextColor(Color.BLACK);

        // replace is used rather than push, so the first screen is not on the back stack and Back
        // there closes the activity instead of leaving an empty container.
        TransitionHelper.with(this).replace(LoginForCodeFragment.newInstance()).into(R.id.container);
    }

    @Override
    public void onBackPressed() {
        // Nested screens are popped first; only the root screen leaves, without a result.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            close();
    }

    /**
     * Up follows the same rules as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both ways out pass through here, so the exit animation is always the same; any result must
     * be set before this call.
     */
    private void close() {
        finish();
        // No enter animation, and the activity slides out to the bottom.
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle data) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle data) {
        // Fragments built on BaseFragment supply their own title.
        mToolbar.setTitle(fragment.getTitle());
    }

    @Override
    public void onFragmentInteraction(String tag, Intent data) {
        // Each tag names what a fragment asked for; unknown tags fall through and do nothing.
        switch (tag) {
            case "LoginForPassword":
                // A new instance is made on each request, and the field is replaced so the later
                // pop fills in the latest one.
                mLoginFragment = LoginFragment.newInstance();
                TransitionHelper.with(this).push(mLoginFragment).into(R.id.container);
                break;
            case "Register":
                TransitionHelper.with(this).push(RegisterFragment.newInstance()).into(R.id.container);
                break;
            case "Forgot":
                TransitionHelper.with(this).push(ForgotFragment.newInstance()).into(R.id.container);
                break;
            // popBackStackImmediate with flag 0 pops every entry above the one named
            // LoginFragment.TAG and keeps that entry; it returns false when no such entry exists,
            // and nothing is filled in then.
            case "RegisterSuccess":
            case "PasswordChangeSuccess":
                // Back to the password login, which is only hidden under the pushed screen, so
                // its form still exists and logs in with the new credentials.
                if (mLoginFragment != null
                        && getSupportFragmentManager().popBackStackImmediate(LoginFragment.TAG, 0))
                    mLoginFragment.onRegisterSuccess(data.getStringExtra("Username"), data.getStringExtra("Password"));
                break;
            case "LoginSuccess":
                // The result is set before close() calls finish, so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                close();
                break;
            case "Web":
                // The Url extra names the page, which is shown inside this activity as a pushed
                // screen.
                TransitionHelper.with(this).push(WebFragment.newInstance(data.getStringExtra("Url"))).into(R.id.container);
                break;
        }
    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent data) {

    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
