/*
 * Starts GalleryActivity and answers the content picker it launches for a result, either with a
 * picture registered on the shadowed content resolver or with a cancel. Both cases go through
 * pick, which checks that the launch is an image GET_CONTENT and that the activity finishes once
 * the result arrives. The picked case then reads the returned path back and expects the same
 * bytes.
 */
package io.almezo.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The picker's picture comes back as a readable local file; backing out gives no result. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private static ShadowActivity pick(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // The first activity started for a result must be the picker; any other launch before it
        // would fail the action check.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The result is delivered against the same intent, so the activity treats it as the answer
        // to its own request.
        shadow.receiveResult(picker.intent, resultCode, data);
        assertTrue(activity.isFinishing());
        return shadow;
    }

    @Test
    public void pickedPictureIsCopiedToAFile() throws Exception {
        Activity activity = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("Limit", 1)).setup().get();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // With the stream registered, opening this uri through the activity's resolver yields
        // these bytes without a media provider.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));

        ShadowActivity shadow = pick(activity, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // With Limit 1 the result holds exactly one path, under "Images".
        ArrayList<String> images = shadow.getResultIntent().getStringArrayListExtra("Images");
        assertEquals(1, images.size());
        File file = new File(images.get(0));
        assertTrue(file.isAbsolute());
        // Only the bytes are compared, so the content never has to decode as an image.
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backingOutCancels() {
        Activity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // With no Limit extra and null data, the activity must still finish and report
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, pick(activity, Activity.RESULT_CANCELED, null).getResultCode());
    }
}
