/*
 * Downloads an image from a URL in the background into the public Downloads directory, then shows
 * the saved file in an ImageView through Picasso. doInBackground turns the URL into a file name,
 * skips the network when that file already exists, and returns the file path, or null on any
 * failure. onPostExecute then runs on the UI thread: it loads the file into the view, fitted and
 * transformed when a Transformation was given, and then passes the path to the optional listener.
 * The listener must be set before the task finishes or it is not called.
 */
package io.almezo.common.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 网络图片下载，存到sdcard，并显示
 */
public class LoadImageTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "LoadImageTask";
    private static final String DIR_CACHE = "cache";
    private Activity mActivity;
    private ImageView mImageView;
    private Transformation mTransform;
    /**
     * Receives the path or null after any image loading has been started; it may stay null.
     */
    private AsyncTaskListener<String> mListener;
    /**
     * When true, AppState.PICTURE_BIG is appended to the URL before the download, so the large
     * version gets its own file name and cache entry.
     */
    private boolean mGetOriginal;

    public LoadImageTask(Activity activity,
                         ImageView imageView) {
        mActivity = activity;
        this.mImageView = imageView;
        this.mTransform = null;
    }

    /**
     * No ImageView is given, so the task only downloads and reports the path to the listener;
     * onPostExecute loads nothing because both the transform and the view are null.
     */
    public LoadImageTask(Activity activity,
                         boolean getOriginal) {
        mActivity = activity;
        this.mTransform = null;
        this.mGetOriginal = getOriginal;
    }

    public LoadImageTask(Activity activity,
                         ImageView imageView,
                         Transformation transform) {
        mActivity = activity;
        this.mImageView = imageView;
        this.mTransform = transform;
    }

    public LoadImageTask(Activity activity,
                         ImageView imageView,
                         boolean getOriginal) {
        mActivity = activity;
        this.mImageView = imageView;
        this.mTransform = null;
        this.mGetOriginal = getOriginal;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            // Only the constructor that takes a Transformation sets this field, and that
            // constructor also supplies the view.
            if (mTransform != null) {
                // The "file:" prefix makes Picasso read the returned path as a local file rather
                // than a network URL.
                Picasso.with(mActivity)
                        .load("file:" + result)
                        .fit()
                        .transform(mTransform)
                        .into(mImageView);
            } else if (mImageView != null) {
                Picasso.with(mActivity)
                        .load("file:" + result)
                        .into(mImageView);
            }
        }
        // The listener is also called with null, so it sees failed downloads as well as successful
        // ones.
        if (mListener != null) {
            mListener.onPostExecute(result);
        }
    }

    public void setPostExecuteListener(AsyncTaskListener<String> listener) {
        this.mListener = listener;
    }

    @Override
    public String doInBackground(String... params) {
        String filename = null;
        // Only the first argument is used; extra URLs passed to execute are ignored.
        String url = params[0];
        if (url == null) {
            return null;
        } else {
            String finalUrl = url;
            if (mGetOriginal) {
                finalUrl += AppState.PICTURE_BIG;
            }
            if (url != null) {
                filename = finalUrl.replace('/', '_').replace(':', '_').replace('?', '_') + ".jpg";
                try {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    File file = new File(path, filename);
                    // An existing file is reused without any network request, and nothing checks
                    // how old it is.
                    if (!file.exists()) {
                        downloadUrl(finalUrl, file);
                    } else {
                        Log.e(TAG, "File exists " + finalUrl + " from " + filename);
                    }
                    // Returns the path of the new or reused file, which onPostExecute prefixes
                    // with "file:".
                    return file.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                filename = finalUrl.replace('/', '_').replace(':', '_').replace('?', '_');
                try {
                    File path = mActivity.getDir(DIR_CACHE, Context.MODE_PRIVATE);
                    File file = new File(path, filename);
                    if (!file.exists()) {
                        downloadUrl(finalUrl, file);
                    } else {
                        Log.e(TAG, "File exists " + finalUrl + " from " + filename);
                    }
                    return file.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    /**
     * Copies the response body into the file. Both streams are closed even when the copy throws,
     * and a failed copy deletes the file.
     */
    private void downloadUrl(String toDownload, File file) throws MalformedURLException,
            IOException {
        BufferedInputStream in = null;
        FileOutputStream fOut = null;

        try {
            in = new BufferedInputStream(new URL(toDownload).openStream());
            fOut = new FileOutputStream(file);

            byte data[] = new byte[1024];
            int count;
            // read returns -1 at end of stream and may return fewer than 1024 bytes, so only count
            // bytes are written each pass.
            while ((count = in.read(data, 0, 1024)) != -1) {
                fOut.write(data, 0, count);
            }
        } catch (IOException e) {
            // A download cut short leaves no file, so the next request fetches it again.
            file.delete();
            // Rethrown so that doInBackground's catch returns null instead of a path to a deleted
            // file.
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (fOut != null) {
                fOut.close();
            }
        }
    }
}
