/*
 * Runs on an AsyncTask worker. Execute it with the file path as the only parameter: doInBackground
 * builds the multipart request by hand and returns the parsed reply, and onPostExecute forwards it
 * on the main thread. The listener must be set before the task finishes, because a result that
 * arrives with no listener is dropped.
 */
package io.almezo.common.async;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.models.AssetResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one local picture (ImgUtil's JPEG copy) as multipart/form-data, part "file", with the
 * user's token, and reads the server's answer into an AssetResult. The listener always gets a
 * call: the result, or null when the file is missing or the upload fails.
 */
public class UploadAssetTask extends AsyncTask<String, Void, AssetResult> {
    private static final String TAG = "UploadAssetTask";
    private String mUploadUrl;
    private AsyncTaskListener<AssetResult> mListener;

    public UploadAssetTask(String uploadUrl) {
        mUploadUrl = uploadUrl;
    }

    public void setPostExecuteListener(AsyncTaskListener<AssetResult> listener) {
        this.mListener = listener;
    }

    @Override
    protected AssetResult doInBackground(String... params) {
        File file = new File(params[0]);
        if (!file.isFile()) return null;
        // The timestamp makes it unlikely that the boundary string appears inside the picture
        // bytes.
        String boundary = "----AlmezoUpload" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUploadUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // No token header is sent until the user has a token.
            if (AppState.Token != null) conn.setRequestProperty("token", AppState.Token);
            OutputStream out = conn.getOutputStream();
            // The part header is the boundary line, a disposition naming the form field and the
            // file, and the content type, followed by a blank line before the raw bytes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // copy closes the file stream; the connection's output stream is closed only after the
            // closing boundary is written.
            copy(new FileInputStream(file), out);
            // The trailing two dashes mark this as the closing delimiter, which ends the multipart
            // body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Any status outside 2xx counts as a failure; for example, 413 / 100 gives 4, so the
            // task returns null.
            if (conn.getResponseCode() / 100 != 2) {
                Log.e(TAG, "upload " + mUploadUrl + ": " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(conn.getInputStream(), body);
            // An empty reply body parses to null, which reaches the listener the same way as a
            // failure.
            return new Gson().fromJson(body.toString("UTF-8"), AssetResult.class);
        } catch (Exception e) {
            Log.e(TAG, "upload " + mUploadUrl, e);
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(AssetResult result) {
        if (mListener != null) {
            mListener.onPostExecute(result);
        }
    }

    /**
     * Copies in to out and closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        try {
            // Reads in 8 KB chunks; read returns -1 at the end of the stream.
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } finally {
            in.close();
        }
    }
}
