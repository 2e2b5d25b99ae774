/*
 * Builds MainActivity against the backend and checks the behaviour it has without any user action.
 * That covers the update dialog the version check brings up, the screen a pushed message opens,
 * and the toast the first Back shows. The update tests set the backend's two versions before
 * setup(), because the check runs as the activity starts. Pushed messages are tried twice, in the
 * launch intent and as a broadcast to the running activity. They are then sent once more from a
 * second, installed package, which must open nothing. After every test, seedVersion() puts the
 * backend's versions back.
 */
package io.almezo.schoolandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.util.UpdateDialog;
import io.almezo.map.WebFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.shop.market.NewMarketShopDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** What MainActivity does on its own: the update prompt, pushed content and the exit prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The running backend, kept so tests and seedVersion() can change the versions it reports.
     */
    private BackendServer backend;

    @Before
    public void reset() throws Exception {
        backend = TestBackend.start();
        AppState.IsLoggedIn = false;
    }

    @After
    public void seedVersion() {
        // Puts the backend's versions back to this pair, so a test that changed them does not pass
        // its versions on to the next.
        backend.setVersion("1.1.1", "1.0.0");
    }

    private static Fragment top(MainActivity activity) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Dialog updateDialog() throws Exception {
        // The dialog comes after the version answer arrives, so the wait is for the newest dialog
        // to be an UpdateDialog.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOffersAnUpdate() throws Exception {
        // The installed version lies between the two given, which gives the update offer that can
        // be turned down: its bottom layout, with the cancel button, is visible.
        backend.setVersion("1.2.0", "1.0.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = updateDialog();
        assertEquals("V1.2.0 更新提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bottom_layout).getVisibility());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Cancelling stores "1.1.1" under NotHintVersion in the "QM" preferences.
        assertEquals("1.1.1", activity.getSharedPreferences("QM", 0).getString("NotHintVersion", null));
    }

    @Test
    public void versionsCompareByTheirNumbers() throws Exception {
        // Makes the installed version 1.10.0. Compared part by part, 10 > 9 puts it above 1.9.0,
        // so the update is offered and can be turned down. Compared as text, "1.10.0" sorts before
        // "1.9.0", which would make it too old, so the visible bottom layout shows the numbers are
        // compared.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.10.0";
        backend.setVersion("1.10.1", "1.9.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, updateDialog().findViewById(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void tooOldVersionMustUpdate() throws Exception {
        // The oldest version given is above the installed one, so the update is required: there is
        // no bottom layout.
        backend.setVersion("1.2.0", "1.2.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.bottom_layout).getVisibility());
        // Neither cancel nor a tap on the background closes a required update.
        dialog.findViewById(R.id.btn_cancel).performClick();
        dialog.findViewById(R.id.background).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.action_down).performClick();
        // Download opens the download URL in a viewer and finishes the activity.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(UpdateDialog.DOWNLOAD_URL, download.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushedMessageOpensItsScreen() throws Exception {
        // Each message is a type and a value joined by "@@"; screens[i] is the fragment that
        // messages[i] should open.
        String[] messages = {"Product@@p-apple", "Shop@@shop-fruit", "Web@@https://www.shop.example/school/news.html"};
        Class<?>[] screens = {MarketProductDetailFragment.class, NewMarketShopDetailFragment.class, WebFragment.class};
        for (int i = 0; i < messages.length; i++) {
            // Sent as the launch intent's "message" extra, as a tapped notification would start
            // the app.
            Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message", messages[i]);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
            MainActivity activity = controller.get();
            assertEquals(screens[i], top(activity).getClass());

            // the same message while the app runs
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(screens[i].isInstance(top(activity)));
            activity.sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION).putExtra("message", messages[i]));
            assertEquals(screens[i], top(activity).getClass());
            // Each activity is ended before the next round builds another one.
            controller.pause().stop().destroy();
        }

        // the same message sent by another app opens nothing
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = top(activity);
        // The same web message, but sent from another package's context.
        otherApp().sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION).putExtra("message", messages[2]));
        // The very same fragment instance stays on top, so the broadcast changed nothing.
        assertEquals(home, top(activity));
    }

    /** Another app on the device, which holds none of this app's permissions. */
    private static Context otherApp() throws Exception {
        // Installs a bare package with no permissions and returns a context of its own, so
        // broadcasts sent through it come from that package.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
    }

    @Test
    public void backOnATabAsksToPressAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // true means the key was handled: the first Back only shows a toast, and the activity
        // stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出阡陌", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
