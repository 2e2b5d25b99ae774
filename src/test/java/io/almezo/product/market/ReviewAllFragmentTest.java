/*
 * Checks, against the test backend, a product's review list and its picture viewer, driving
 * MainActivity under Robolectric. Each test opens a product with the intent a search result sends.
 * It waits until the detail fragment shows loaded data, then clicks through to ReviewAllFragment;
 * reviewsOf holds that path for both tests. The list test counts adapter items as scrolling to the
 * end asks for more pages. The picture test opens the popup viewer from the banner and from a
 * review's picture, and long-presses to save. Every read of the screen goes through top(), which
 * first lets pending main-thread work run.
 */
package io.almezo.product.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.models.RemarkBean;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.search.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** A product's reviews, paged, and its pictures (and review pictures) shown big and saved. */
@RunWith(RobolectricTestRunner.class)
public class ReviewAllFragmentTest {
    /**
     * Built fresh for each test in start(), after the backend and AppState are set, because
     * setup() runs onCreate and its first loads.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The backend must be up before the activity is built, or the requests made during setup()
        // would find nothing to answer them.
        TestBackend.start();
        // AppState fields are static and outlive a test, so each test sets the ones it depends on
        // before building the activity.
        AppState.IsLoggedIn = false;
        AppState.MarketID = "m-xh";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment top() {
        // Runs up to a second of posted main-thread work first, so fragment transactions and
        // network callbacks are done; without it the lookup could still return the previous
        // screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the product as a search result does, then its reviews as the product page's button does. */
    private RecyclerView reviewsOf(String productId) throws Exception {
        // The first argument is null here; the product id rides in the "ProductID" extra as a
        // search result would send it.
        activity.onFragmentIntent(null, new Intent("io.almezo.search.product").putExtra("ProductID", productId));
        // Waiting only for the fragment type is not enough: the review button is clicked after the
        // product name has text, i.e. after the detail has loaded.
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment
                && ((TextView) top().getView().findViewById(R.id.product_name)).getText().length() > 0);
        top().getView().findViewById(R.id.review_all_btn).performClick();
        // top() idles the looper, so the transaction the click queued has been committed before
        // the class is compared.
        assertEquals(ReviewAllFragment.class, top().getClass());
        return (RecyclerView) top().getView().findViewById(R.id.review_list);
    }

    private static String content(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so callers first make
        // sure the row is on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.remark_content)).getText().toString();
    }

    /** The big-picture viewer that is showing: its page counter and the picture on show. */
    private static PopupWindow viewer() {
        // The latest popup shown by the application; only meaningful after a click has opened the
        // viewer.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void reviewsComeTenAPageNewestFirst() throws Exception {
        RecyclerView list = reviewsOf("p-milktea");
        // The first page holds ten reviews, and position 0 is the newest.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("口感顺滑", content(list, 0));
        // A scroll far past the end reaches the last row, which asks for the next page; 10 + 1 =
        // 11 shows that the second page held a single review.
        list.scrollBy(0, 100000);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 11);
        // Row 10 has to be scrolled into view and laid out before its holder can be read.
        list.scrollToPosition(10);
        TestBackend.waitFor(() -> list.findViewHolderForAdapterPosition(10) != null);
        assertEquals("珍珠Q弹", content(list, 10));
        // This asks for a third page, which comes back empty, so the count stays at 11.
        list.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(11, list.getAdapter().getItemCount());
        // the empty page after them is the end: scrolling there again asks for no more
        View more = top().getView().findViewById(R.id.loadmore_hint_layout);
        // Scrolling up and then down again re-enters the end of the list, which would ask for
        // another page if the list had not marked its end.
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        TestBackend.waitFor(() -> more.getVisibility() == View.GONE);
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        // The hint stays hidden after the second scroll too, so no further load was started.
        assertEquals(View.GONE, more.getVisibility());

        // a review whose user is gone shows without a name
        ReviewViewHolder row = (ReviewViewHolder) list.findViewHolderForAdapterPosition(10);
        RemarkBean review = new RemarkBean();
        review.content = "还行";
        row.Bind(review, activity, null);
        assertEquals("", row.mUserNick.getText().toString());
        assertEquals("还行", content(list, 10));
    }

    @Test
    public void picturesShowBigAndSave() throws Exception {
        activity.onFragmentIntent(null, new Intent("io.almezo.search.product").putExtra("ProductID", "p-apple"));
        // The banner is clicked only once its pager has children, i.e. once the product's pictures
        // have arrived.
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment
                && ((ViewGroup) top().getView().findViewById(R.id.banner_pager)).getChildCount() > 0);
        ((ViewGroup) top().getView().findViewById(R.id.banner_pager)).getChildAt(0).performClick();
        View big = viewer().getContentView();
        // The counter reads first picture of two, so the banner at 0 opened the viewer at its own
        // picture.
        assertEquals("1/2", ((TextView) big.findViewById(R.id.page)).getText().toString());

        // a long press on the picture offers to save it; it lands in Downloads and the gallery is told
        ViewPager pages = (ViewPager) big.findViewById(R.id.viewPager);
        // The viewer's pager fills its pages asynchronously, and the picture is pressed only once
        // its drawable has loaded.
        TestBackend.waitFor(() -> pages.getChildCount() > 0);
        ImageView picture = (ImageView) pages.getChildAt(0).findViewById(R.id.image);
        TestBackend.waitFor(() -> picture.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN with no UP. The one-second idle that follows passes the long-press
        // timeout, so the view's long click fires, as it would for a finger held down.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Item 0 of the dialog's list is the save choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestBackend.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The first broadcast the application sent after the save is the media scan for the new
        // file, and its data Uri is that file's path.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
        assertTrue(saved.length() > 0);
        // Closes this viewer so the review's picture opens a viewer of its own below.
        viewer().dismiss();

        // a review's picture opens the same way
        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView list = reviewsOf("p-apple");
        // This product has two reviews; row 1 is the one carrying a picture in img_0.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_0).performClick();
        // A review with one picture gives a counter of 1/1.
        assertEquals("1/1", ((TextView) viewer().getContentView().findViewById(R.id.page)).getText().toString());
    }
}
