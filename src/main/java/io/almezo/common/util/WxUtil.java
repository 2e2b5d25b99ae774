/*
 * Turns pictures into byte arrays for share messages. One method fetches and shrinks a picture
 * from the network; the other encodes a bitmap already in memory.
 */
package io.almezo.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Thumbnails for WeChat share messages (thumbData must stay under 32 KB).
 */
public class WxUtil {
    private static final String TAG = "WxUtil";

    /**
     * Downloads and decodes the picture at url, then returns it as JPEG of at most maxKb KB,
     * halving its size until it fits. Blocks: call it off the main thread. Never null: a failed
     * download gives an empty array.
     */
    public static byte[] decodeUriAsBitmapFromNet(String url, int maxKb) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // The stream is closed before the size checks. A reply that is not an image decodes to
            // null.
            in.close();
            if (bmp == null) return new byte[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality stays at 85 on every try; only the pixel size shrinks.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // Example: maxKb 32 means the result must be at most 32768 bytes. Each pass halves
            // both sides, and the loop also stops once a side reaches 1 px, even if the result is
            // still too large.
            while (out.size() > maxKb * 1024 && bmp.getWidth() > 1 && bmp.getHeight() > 1) {
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
                out.reset();
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "decodeUriAsBitmapFromNet " + url, e);
            return new byte[0];
        }
    }

    /**
     * The bitmap as PNG bytes; recycles it when needRecycle is set.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and no size limit applies here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) bmp.recycle();
        return out.toByteArray();
    }
}
