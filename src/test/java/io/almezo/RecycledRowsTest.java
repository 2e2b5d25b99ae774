/*
 * Robolectric tests that create one row holder from an adapter and bind it to an item whose
 * picture Glide loads from the local test server. The same holder is then bound to an item without
 * a picture. The rebound helper does all the binding, waiting and checking; the test methods only
 * build items and adapters.
 */
package io.almezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import io.almezo.discovery.category.DiscoveryKnowledgeAdapter;
import io.almezo.models.Knowledge;
import io.almezo.models.Product;
import io.almezo.shop.R;
import io.almezo.shop.market.OrderProductsAdapter;
import io.almezo.shop.products.ShopProductsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Rows of lists that no screen shows yet, bound again as a recycled row is: the last item's picture goes. */
@RunWith(RobolectricTestRunner.class)
public class RecycledRowsTest {
    private AppCompatActivity activity;
    private String picture;

    @Before
    public void start() throws Exception {
        // The picture is served by the test backend, so Glide fetches it over real HTTP.
        picture = TestBackend.start().baseUrl() + "/pictures/p-apple.png";
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Binds a row to the list's only item, waits for its picture, then binds the same row to the next item. */
    @SuppressWarnings("unchecked")
    private <T> View rebound(RecyclerView.Adapter adapter, ArrayList<T> items, T next, int image) throws Exception {
        // A FrameLayout parent lets the holder inflate with layout params; the view type comes
        // from the first item.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        // Measured 480 pixels wide with free height, then laid out, because Glide waits for a
        // sized view before it loads.
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.itemView.layout(0, 0, 480, row.itemView.getMeasuredHeight());
        adapter.bindViewHolder(row, 0);
        ImageView view = (ImageView) row.itemView.findViewById(image);
        // A GlideDrawable shows the load has finished; a null drawable or any other drawable means
        // it has not.
        TestBackend.waitFor(() -> view.getDrawable() instanceof GlideDrawable);
        // Swapping the item in the list the adapter reads, then binding the same holder, repeats
        // what a recycled row goes through.
        items.set(0, next);
        adapter.bindViewHolder(row, 0);
        // The next item has no picture, so any GlideDrawable still here would be the previous
        // item's.
        assertFalse(view.getDrawable() instanceof GlideDrawable);
        return row.itemView;
    }

    private static Product product(String picture, double price) {
        Product p = new Product();
        p.name = "红富士苹果";
        p.mainPicture = picture;
        p.price = price;
        return p;
    }

    @Test
    public void knowledgeRow() throws Exception {
        Knowledge read = new Knowledge();
        read.time = "2024-03-01 08:00:00";
        read.picture = picture;
        Knowledge next = new Knowledge();
        next.time = "2024-03-02 08:00:00";
        ArrayList<Knowledge> items = new ArrayList<>(Arrays.asList(read));
        rebound(new DiscoveryKnowledgeAdapter(activity, items), items, next, io.almezo.discovery.R.id.knowledge_image);
    }

    @Test
    public void shopProductRows() throws Exception {
        // an unpriced product hides add; the priced one after it shows it again
        ArrayList<Product> items = new ArrayList<>(Arrays.asList(product(picture, 0)));
        View row = rebound(new OrderProductsAdapter(activity, items), items, product(null, 5), R.id.commodity_image);
        assertEquals(View.VISIBLE, row.findViewById(R.id.action_add).getVisibility());

        ArrayList<Product> grid = new ArrayList<>(Arrays.asList(product(picture, 5)));
        // This adapter takes the list and the context in the other order, and only its picture is
        // checked.
        rebound(new ShopProductsAdapter(grid, activity), grid, product(null, 5), R.id.commodity_image);
    }
}
