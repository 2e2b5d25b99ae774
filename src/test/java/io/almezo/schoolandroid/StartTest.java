/*
 * Follows a cold start the way a phone makes one. A login is stored through the backend, and then
 * AppState and the stored market are cleared, so everything the start needs must come from storage
 * or the network. The launcher intent is resolved against the manifest. Then SplashActivity
 * restores the login during setup and starts MainActivity. MainActivity opens the home tab and,
 * without a location, takes a market and the user's profile from the backend.
 */
package io.almezo.schoolandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.schoolandroid.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start as a phone does it: launcher → SplashActivity → MainActivity on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToTheHomeTabWithTheStoredLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestBackend.start();
        // Stores a login for this number; the token check at the end expects it to be in the "QM"
        // preferences.
        TestBackend.login(app, "13900000001");
        // Only the statics are cleared, so the splash has to restore the user from what was
        // stored.
        AppState.IsLoggedIn = false;
        AppState.MarketID = null;
        AppState.User = null;
        // With no stored market, the home tab has to pick one itself.
        app.getSharedPreferences("QM", Context.MODE_PRIVATE).edit().remove("MarketID").commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);

        // The checks run straight after setup(), so the login and version are restored while the
        // splash is created.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertTrue(AppState.IsLoggedIn);
        assertEquals("13900000001", AppState.Username);
        assertEquals(111, AppState.Version);

        Intent[] next = new Intent[1];
        // A one-element array, because the lambda can only assign through an effectively final
        // variable.
        TestBackend.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash finishes once it has started MainActivity, so Back does not return to it.
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(main.mCurrentFragment instanceof DiscoveryNewFragment);
        // no location here: the home tab asks the backend for the city at 0,0 and takes its first market
        TestBackend.waitFor(() -> "m-xh".equals(app.getSharedPreferences("QM", 0).getString("MarketID", null)));
        assertEquals("m-xh", AppState.MarketID);
        // The profile arrives later than the market, from a separate request.
        TestBackend.waitFor(() -> AppState.User != null);
        assertEquals("13900000001", AppState.User.username);
        assertNotNull(app.getSharedPreferences("QM", 0).getString("Token", null));
    }
}
