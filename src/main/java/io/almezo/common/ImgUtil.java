/*
 * Downscales image files and caches them as JPEG files in the app-private "Cache" directory.
 * getImgPath runs getSmallBitmap, which reads the image bounds, picks a sample size and decodes a
 * reduced RGB_565 bitmap, then saveImg, which derives a file name from the source path and writes
 * the file once. getPictures separately splits a comma-separated picture list.
 */
package io.almezo.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImgUtil {


    private static String DIR_CACHE = "Cache";
    private Activity mActivity;
    public ImgUtil(Activity activity) {
        this.mActivity = activity;
    }

    public String saveImg(Bitmap bitmap, String imgPath) {

        String fileName = "";
        // The name joins the path segments with "_", e.g. "/a/b.jpg" gives "__a_b.jpg" and the
        // file "__a_b.jpg.bin", so the same source path always maps to the same cache file.
        for (String s : imgPath.split("/")) {
            fileName = fileName + "_" + s;
            fileName.trim();
        }
        File dir = mActivity.getDir(DIR_CACHE, Context.MODE_PRIVATE);
        Log.i("dir path", dir.getPath());
        File mediaFile = new File(dir, fileName + ".bin");

        if (dir.exists()) {
            dir.mkdirs();
        }
        String path;
        // An existing cache file is reused without rewriting, so a changed source image at the
        // same path keeps its old cached copy.
        if (mediaFile.exists()) {
            Log.i("ImgUtil-exists", "ture");
            path = mediaFile.getPath();
        } else {
            try {
                Log.i("ImgUtil", "else");
                mediaFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(mediaFile);
                // JPEG at quality 50; the bitmap is recycled afterwards, so callers must not draw
                // it after saving. An IOException is only logged and the path is still returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
                fos.close();
                bitmap.recycle();
                System.gc();

            } catch (IOException e) {
                e.printStackTrace();
            }
            path = mediaFile.getPath();
        }
        return path;
    }

    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Takes the smaller rounded ratio, e.g. height 4000 and width 3000 against 1920 by 1080
        // give ratios 2 and 3, so 2.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public Bitmap getSmallBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight without allocating pixels; the
        // second, with inJustDecodeBounds off, produces the bitmap.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        BitmapFactory.decodeFile(filePath, options);
        // RGB_565 uses two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        options.inSampleSize = calculateInSampleSize(options, 1080, 1920);
        options.inJustDecodeBounds = false;
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null if the file cannot be opened or decoded.
        return bitmap;
    }


    /**
     * Returns the cached file path, or an empty string when decoding or saving throws.
     */
    public String getImgPath(String path) {
        String imgPath = "";
        Bitmap bitmap = getSmallBitmap(path);
        try {
            imgPath = saveImg(bitmap, path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) bitmap.recycle();
            System.gc();
        }
        return imgPath;
    }



    public static ArrayList<String> getPictures(String value){
        ArrayList<String> list = new ArrayList<>();
        // A null or empty value yields null rather than an empty list; otherwise the comma pieces
        // come back in order, e.g. "a.jpg,b.jpg" gives [a.jpg, b.jpg].
        if(value != null && !value.isEmpty()){
            String[] items = value.split(",");
            for (String str:items ) {
                list.add(str);
            }
        }else{
            list = null;
        }

        return list;
    }
}
