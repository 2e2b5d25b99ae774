/*
 * Drives the help page end to end through the real MainActivity and TestBackend. It logs a seeded
 * user in through AppState and waits for the service phone to load, then opens help from the home
 * message button and checks the dial intent. It then walks the self-service form through an empty
 * submit, a picture that cannot be read, four uploads, a replaced slot, a successful submit, and a
 * destroy with requests still pending. The helpers top(), photo() and pick() all use the activity
 * field, so they only work after the case has built it; the @After logout uses the same field.
 */
package io.almezo.personal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.gallery.GalleryActivity;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The help page from home: phone service, and self-service feedback with text and up to 4 photos. */
@RunWith(RobolectricTestRunner.class)
public class PersonalFeedbackFragmentTest {
    /**
     * Kept beside the activity so the last step can pause, stop and destroy it while requests are
     * still pending.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The app's own logout, so the next test finds no user. */
    @After
    public void logout() {
        // The activity is null when a case stopped before building it, and then there is no
        // session to end.
        if (activity != null)
            activity.logout();
    }

    private Fragment top() {
        // Idling the main looper for up to a second runs posted fragment transactions first;
        // without it the container can still hold the previous fragment.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void helpPageDialsAndSendsFeedbackWithPhotos() throws Exception {
        TestBackend.start();
        // The token, username and flag are all set before the activity is built, so MainActivity
        // starts with a logged-in user.
        AppState.Token = TestBackend.login(RuntimeEnvironment.getApplication(), "13800000040");
        AppState.Username = "13800000040";
        AppState.IsLoggedIn = true;
        // Granted before setup so the storage reads behind the picture slots are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The dial intent checked later carries this phone, so the case waits until the backend's
        // answer has set it.
        TestBackend.waitFor(() -> "0571-88886666".equals(AppState.ServicePhone));

        top().getView().findViewById(R.id.message_btn).performClick();
        // The help view is kept and reused after the feedback page is closed, which relies on back
        // navigation returning to this same view.
        View help = top().getView();
        assertTrue(top() instanceof WebAfterSaleFragment);
        assertEquals("客服帮助", activity.mToolbar.getTitle());
        assertEquals("https://www.shop.example/school/help/help.html",
                shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        help.findViewById(R.id.action_phone_service).performClick();
        // getNextStartedActivity consumes the intent, so the later gallery checks in pick() see
        // only their own starts.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0571-88886666", dial.getDataString());

        help.findViewById(R.id.action_self_service).performClick();
        PersonalFeedbackFragment feedback = (PersonalFeedbackFragment) top();
        assertEquals("售后服务", activity.mToolbar.getTitle());
        assertNotNull(activity.mToolbar.getMenu().findItem(R.id.action_commit));
        // Committing before any text is typed only raises a toast and leaves the form open.
        shadowOf(activity).clickMenuItem(R.id.action_commit);
        assertEquals("请先输入内容", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.getView().findViewById(R.id.content_et)).setText("苹果有磕碰");
        File photo = photo("photo.png");
        // a picked picture that can't be opened (gone meanwhile) is left out, and its slot stays free
        pick(feedback.getView().findViewById(R.id.img_0), new File(activity.getCacheDir(), "gone.jpg"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Zero confirms that the unreadable pick added no URL, so slot 0 is still free for the
        // loop below.
        assertEquals(0, feedback.mImgList.size());
        int[] slots = {R.id.img_0, R.id.img_1, R.id.img_2, R.id.img_3};
        // Each slot must already be visible before its pick, and each upload must finish before
        // the next (list size i + 1, copied into uploaded for the lambda) so the URLs stay in slot
        // order.
        for (int i = 0; i < slots.length; i++) {
            View slot = feedback.getView().findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            pick(slot, photo);
            int uploaded = i + 1;
            TestBackend.waitFor(() -> feedback.mImgList.size() == uploaded);
        }
        // Every URL the backend returned must be served with status 200, which shows the uploads
        // were stored.
        for (String url : feedback.mImgList)
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // a second picture for a filled slot takes its place
        ArrayList<String> first = new ArrayList<>(feedback.mImgList);
        pick(feedback.getView().findViewById(R.id.img_1), photo("other.png"));
        // The wait ends either when slot 1's old URL is gone or when the list has grown past four,
        // so a wrong append also ends it and the asserts below report it.
        TestBackend.waitFor(() -> !feedback.mImgList.contains(first.get(1)) || feedback.mImgList.size() > 4);
        assertEquals(4, feedback.mImgList.size());
        assertEquals(first.get(0), feedback.mImgList.get(0));
        // Slots 0, 2 and 3 keep their URLs; only index 1 changes.
        assertEquals(first.subList(2, 4), feedback.mImgList.subList(2, 4));

        // With text and four URLs the commit succeeds, raises the thanks toast and returns to the
        // help page.
        shadowOf(activity).clickMenuItem(R.id.action_commit);
        TestBackend.waitFor(() -> "提交成功，感谢您的支持！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof WebAfterSaleFragment);

        // feedback sent with a picture still uploading, and the app closed before either answer
        help.findViewById(R.id.action_self_service).performClick();
        PersonalFeedbackFragment again = (PersonalFeedbackFragment) top();
        ((EditText) again.getView().findViewById(R.id.content_et)).setText("送错了");
        pick(again.getView().findViewById(R.id.img_0), photo);
        shadowOf(activity).clickMenuItem(R.id.action_commit);
        // The activity is torn down while both the slot-0 upload and the submit are still pending.
        controller.pause().stop().destroy();
        // Gives the pending answers a second to arrive after the activity is gone, so their
        // handling of a destroyed screen runs before the case ends.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A small picture in the app's cache. */
    private File photo(String name) throws Exception {
        // Written into the app's cache directory, the same place the unreadable pick points at; a
        // second call with the same name overwrites the file.
        File photo = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40×40 ARGB bitmap compressed as PNG; PNG ignores the quality value of 100.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Taps a picture slot and answers the gallery it opens with the photo. */
    private void pick(View slot, File photo) {
        slot.performClick();
        // The slot click must have started GalleryActivity for a result; this also fails the case
        // if the click started nothing.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The reply imitates the gallery: RESULT_OK with an "Images" string list holding the one
        // path; receiveResult matches it to the pending request by its intent.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("Images", new ArrayList<>(Collections.singletonList(photo.getPath()))));
    }
}
