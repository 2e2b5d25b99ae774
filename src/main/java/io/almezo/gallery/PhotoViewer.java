/*
 * Shows photos full screen in a focusable PopupWindow over the given activity: one local file, one
 * remote picture, or a swipeable list of remote pictures. Each entry point inflates its own
 * layout, loads images with Glide into PhotoView widgets and dismisses the popup on any tap.
 * Long-pressing a remote picture opens a menu whose first entry downloads the picture on a
 * background LoadImageTask. After the download, a media-scan broadcast lets the gallery list the
 * saved file. The activity passed in is the only shared state, and every call builds a new popup.
 */
package io.almezo.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.async.LoadImageTask;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewer {

    /**
     * Supplies the inflater, the Glide lifecycle, dialogs, toasts and the media-scan broadcast for
     * every popup this viewer opens.
     */
    private Activity mActivity;

    public PhotoViewer(Activity activity){
        this.mActivity = activity;
    }

    /**
     * Static shorthand for the constructor, allowing chained calls such as
     * PhotoViewer.with(activity).showRemote(url).
     */
    public static PhotoViewer with(Activity activity){
        return new PhotoViewer(activity);
    }

    /**
     * The "file:" prefix turns the plain path into a file URI string that Glide loads from local
     * storage. Skipping both the memory and disk caches makes every call decode the file afresh
     * rather than show a copy cached for the same path.
     */
    public void showLocal(String path) {
        LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
        View rootView = mLayoutInflater.inflate(
                R.layout.photo_viewer_single, null);

        // Full-screen in both directions; the final true makes the popup focusable so it takes
        // input focus from the activity beneath.
        final PopupWindow pw = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        pw.setAnimationStyle(android.R.style.Animation_Dialog);

        PhotoView photoView = (PhotoView) rootView.findViewById(R.id.image);
        Glide.with(mActivity)
                .load("file:" + path)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);
        // Three dismiss hooks are set because PhotoView routes touches through its attacher: view
        // taps report taps anywhere in the view, photo taps report taps on the picture itself.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                pw.dismiss();
            }
        });
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                pw.dismiss();
            }
        });
        pw.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * The plain url is loaded as a thumbnail while the main request loads url with
     * AppState.PICTURE_BIG appended, so the smaller image appears first and is replaced when the
     * larger one arrives.
     */
    public void showRemote(final String url) {
        LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
        View rootView = mLayoutInflater.inflate(R.layout.photo_viewer_single, null);

        final PopupWindow pw = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        pw.setAnimationStyle(android.R.style.Animation_Dialog);

        PhotoView photoView = (PhotoView) rootView.findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        final DrawableTypeRequest<String> load = Glide.with(mActivity).load(url);
        Glide.with(mActivity)
                .load(url + AppState.PICTURE_BIG)
                .thumbnail(load)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default behaviour for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The listener sits only on the main request, not the thumbnail, so the
                        // bar hides when the PICTURE_BIG image is ready; returning false still
                        // lets Glide set the drawable.
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(photoView);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                pw.dismiss();
            }
        });
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                pw.dismiss();
            }
        });
        // Returning true consumes the long press so the click listener does not also fire and
        // dismiss the popup as the menu opens.
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(mActivity)
                        .setItems(new String[]{"保存到相册","举报内容"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into the items array; index 0 is the save
                                // entry.
                                switch (which){
                                    case 0:
                                        // Downloads the plain url, not the PICTURE_BIG variant on
                                        // screen; the task reports the saved file's path, or null
                                        // on failure.
                                        LoadImageTask task = new LoadImageTask(mActivity, true);
                                        task.setPostExecuteListener(new AsyncTaskListener<String>() {
                                            @Override
                                            public void onPostExecute(String result) {
                                                super.onPostExecute(result);
                                                if (result != null){
                                                    File file = new File(result);
                                                    AddToGallery(Uri.fromFile(file));
                                                    if (mActivity != null)
                                                        Toast.makeText(mActivity,"保存成功",Toast.LENGTH_SHORT).show();
                                                }else {
                                                    if (mActivity != null)
                                                        Toast.makeText(mActivity,"保存失败，请重试",Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        // The thread pool lets this download run alongside other
                                        // AsyncTasks instead of queuing on the default serial
                                        // executor.
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            }
        });
        pw.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Saves the picture shown at url to the public Downloads folder, tells the gallery and toasts
     * the outcome, as the single viewer's save entry does.
     */
    private void save(String url) {
        // Same download-and-scan flow as the save entry in showRemote, with false rather than true
        // as the task's second argument.
        LoadImageTask task = new LoadImageTask(mActivity, false);
        task.setPostExecuteListener(new AsyncTaskListener<String>() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null)
                    AddToGallery(Uri.fromFile(new File(result)));
                // A null result means failure: a path gives the success text, null gives the retry
                // text.
                Toast.makeText(mActivity, result != null ? "保存成功" : "保存失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for this one uri so the media store indexes the
     * file without a full rescan.
     */
    private void AddToGallery(Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        mActivity.sendBroadcast(mediaScanIntent);
    }

    public void show(List<String> images,final int index){
        LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
        View rootView = mLayoutInflater.inflate(R.layout.photo_viewer_pager, null);

        final PopupWindow pw = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        pw.setAnimationStyle(android.R.style.Animation_Dialog);

        final TextView pageText = (TextView) rootView.findViewById(R.id.page);
        final int total = images.size();
        // Set here because setCurrentItem fires onPageSelected only when the page actually
        // changes, so index 0 brings no event. Example: index 2 of 5 images shows "3/5".
        pageText.setText(index + 1 + "/" + total);

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                pageText.setText(position + 1 + "/" + total);
            }
        });
        // The adapter gets the popup so a tap on any page can dismiss it.
        PhotoViewerPagerAdapter adapter = new PhotoViewerPagerAdapter(pw, images);
        viewPager.setAdapter(adapter);
        // Called after setAdapter, since before that the pager has no pages to move to.
        viewPager.setCurrentItem(index);

        pw.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds one page per url on demand; the pager asks for pages near the current one and
     * destroys those that leave its range.
     */
    private class PhotoViewerPagerAdapter extends PagerAdapter{

        private PopupWindow pw;
        private List<String> mUrls;

        public PhotoViewerPagerAdapter(PopupWindow pw, List<String> urls){
            this.mUrls = urls;
            this.pw = pw;
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // matches page to view.
            return arg0 == (View) arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent, then added to container below, which the pager expects
            // this method to do.
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View view = inflater.inflate(R.layout.photo_viewer_single, null);

            final String url = mUrls.get(position);

            PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    pw.dismiss();
                }
            });
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    pw.dismiss();
                }
            });
            // Consumes the long press as in showRemote; the save entry hands this page's url to
            // save.
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(mActivity)
                            .setItems(new String[]{"保存到相册", "举报内容"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            save(url);
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    return true;
                }
            });
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
            DrawableTypeRequest<String> load = Glide.with(mActivity).load(url);
            // Unlike showRemote, the main request and the thumbnail both load the same url, with
            // no PICTURE_BIG suffix.
            Glide.with(mActivity)
                    .load(url)
                    .thumbnail(load)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Each page inflates its own layout, so this hides only this page's
                            // progress bar.
                            progress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem, so it can be removed from the
            // container directly.
            container.removeView((View) object);
        }
    }
}
