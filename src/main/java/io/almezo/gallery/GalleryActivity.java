/*
 * Runs the picker once and turns its answer into local files. onCreate launches it, and
 * onActivityResult gathers the returned Uris, copies each into the cache directory through copy
 * until mLimit files exist, and finishes with their paths. The savedInstanceState check keeps a
 * second picker from opening when the activity is recreated while the first is showing.
 */
package io.almezo.gallery;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Picks up to "Limit" pictures (default 1) with the system's picker. Each one is copied to a file
 * in the cache directory, so callers get local paths they can read and upload. Returns RESULT_OK
 * with "Images" (absolute file paths), or RESULT_CANCELED when nothing was picked.
 */
public class GalleryActivity extends Activity {
    private static final String TAG = "GalleryActivity";
    /**
     * The only request this activity starts, so onActivityResult treats every result as the
     * picker's.
     */
    private static final int REQUEST_PICK = 1;

    private int mLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLimit = getIntent().getIntExtra("Limit", 1);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            // Multiple selection is asked for only when more than one picture is allowed; the loop
            // below still trims any extra picks to mLimit.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mLimit > 1);
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            // Several pictures come as ClipData, a single one as the data Uri.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++)
                    uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // Example: with mLimit 3 and five picks, the first three that copy become paths; a
            // failed copy adds nothing, so a later pick takes its slot.
            if (paths.size() >= mLimit)
                break;
            // The time and the count so far name each file, e.g. gallery_<ms>_0.jpg then
            // gallery_<ms>_1.jpg; .jpg is used whatever the picture's format.
            File file = new File(getCacheDir(), "gallery_" + System.currentTimeMillis() + "_" + paths.size() + ".jpg");
            try {
                // openInputStream throws FileNotFoundException, an IOException, when the Uri can't
                // be opened, so that picture is only logged and skipped.
                copy(getContentResolver().openInputStream(uri), file);
                paths.add(file.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "can't copy " + uri, e);
            }
        }
        // With no paths no result is set, so the caller gets the default RESULT_CANCELED, also
        // when every copy failed.
        if (!paths.isEmpty())
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("Images", paths));
        finish();
        // Called right after finish so this screen leaves with the slide-out-bottom animation.
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read blocks until it has at least one byte or returns -1 at the end, so the loop
            // stops only at the end of the stream.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
