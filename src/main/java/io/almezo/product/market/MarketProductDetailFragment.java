/*
 * Loads one product by id each time its view is built, then fills the picture pager, texts and a
 * three-column SKU grid from the answer. The SKU list is a single ArrayList shared with the
 * adapter: updateProduct refills it in place, and onItemClick flips isSelect on its entries. The
 * SKU chosen into mSku then sets the price and stock texts and is what addBasket adds. The basket
 * badge is refreshed on every resume and after each add. Basket actions go through a login prompt
 * while no user is logged in, and every other button starts an action string through startIntent.
 */
package io.almezo.product.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BannerPager;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.common.MyPagerAdapter;
import io.almezo.common.ViewPagerOnPageChangeListener;
import io.almezo.models.Product;
import io.almezo.models.ProductSku;
import io.almezo.search.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A market product: its pictures, name, price, stock and sales, and its SKUs, one of which is
 * chosen before adding to the basket. Links lead to its shop, all reviews, sharing and the basket.
 */
public class MarketProductDetailFragment extends BaseFragment implements View.OnClickListener,
        ItemClickListener, BannerPager.BannerPagerDelegate {
    public static final String TAG = "MarketProductDetailFragment";
    /**
     * Formats with one or two decimals and at least one integer digit, so 6 prints "6.0", 3.5
     * prints "3.5" and 0.456 prints "0.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private String mProductID;
    private boolean mInShop;
    /**
     * Null until the getProduct answer arrives; onClick checks it before the shop link and the add
     * button use it.
     */
    private Product mProduct;
    /**
     * The SKU last tapped in the grid. It is null until then, and addBasket answers a null with a
     * prompt to choose one.
     */
    private ProductSku mSku;
    /**
     * Created with the fragment and never replaced, because the adapter keeps this same list; it
     * is only cleared and refilled.
     */
    private ArrayList<ProductSku> mSkus = new ArrayList<>();
    private ProductSkuAdapter mSkuAdapter;

    private BannerPager mBannerPager;
    private TextView mName;
    private TextView mPrice;
    private TextView mStock;
    private TextView mSales;
    /**
     * Badge on the basket button showing the basket's total count; it is hidden at zero.
     */
    private TextView mProductCount;

    /**
     * @param inShop        true when opened from the product's own context (its shop, the basket or
     *                      an order); the link to the shop is hidden then.
     * @param toolbarHeight the host's toolbar height; this screen keeps the toolbar as it is.
     */
    public static MarketProductDetailFragment newInstance(String productID, boolean inShop, int toolbarHeight) {
        // Only the id and inShop go into the arguments, so they survive the fragment being
        // re-created; onCreate reads them back under the same keys.
        MarketProductDetailFragment fragment = new MarketProductDetailFragment();
        Bundle args = new Bundle();
        args.putString("ProductID", productID);
        args.putBoolean("InShop", inShop);
        fragment.setArguments(args);
        return fragment;
    }

    public static MarketProductDetailFragment newInstance(String productID, boolean inShop) {
        return newInstance(productID, inShop, 0);
    }

    /**
     * Opened from an order, which hides the shop link as inShop does. The last argument is unused.
     */
    public static MarketProductDetailFragment newInstance(String productID, boolean fromOrder, String unused) {
        return newInstance(productID, fromOrder, 0);
    }

    @Override
    public String getTitle() {
        return "商品详情";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones newInstance writes.
        mProductID = getArguments().getString("ProductID");
        mInShop = getArguments().getBoolean("InShop");
        // The adapter shares mSkus, which the loaded product fills.
        mSkuAdapter = new ProductSkuAdapter(getContext(), this, mSkus);
        mSkuAdapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_market_product_detail, container, false);
        mBannerPager = (BannerPager) rootView.findViewById(R.id.banner_pager);
        // The pictures are square, so the pager is as high as the screen is wide.
        mBannerPager.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        mName = (TextView) rootView.findViewById(R.id.product_name);
        mPrice = (TextView) rootView.findViewById(R.id.product_price);
        mStock = (TextView) rootView.findViewById(R.id.product_stock);
        mSales = (TextView) rootView.findViewById(R.id.product_sales);
        mProductCount = (TextView) rootView.findViewById(R.id.product_count);
        // When hidden, the button is still given the shared click listener below; it simply cannot
        // be tapped.
        rootView.findViewById(R.id.enter_shop_btn).setVisibility(mInShop ? View.GONE : View.VISIBLE);

        RecyclerView skuList = (RecyclerView) rootView.findViewById(R.id.sku_list);
        // Three SKUs per row, and nested scrolling is turned off for the grid.
        skuList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        skuList.setNestedScrollingEnabled(false);
        skuList.setAdapter(mSkuAdapter);

        // One listener serves all five buttons; onClick tells them apart by view id.
        for (int id : new int[]{R.id.enter_shop_btn, R.id.review_all_btn, R.id.share_btn, R.id.basket_btn, R.id.add_basket_btn})
            rootView.findViewById(id).setOnClickListener(this);
        // The request starts each time the view is built, so coming back from the back stack loads
        // the product again.
        getProduct();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The basket may have changed while another screen was on top.
        updateBasketCount();
    }

    private void getProduct() {
        // The answer arrives on a callback. It is dropped when it is null or the fragment is no
        // longer attached, since updateProduct needs getActivity() and the views.
        AlmezoVolleyClient.with(this).getProduct(mProductID, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                if (response != null && getActivity() != null) {
                    mProduct = response;
                    updateProduct();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Assumes mProduct is set and the views exist, which the check in onSuccess ensures.
     */
    private void updateProduct() {
        // pictureList is comma-joined; a product without one shows its main picture.
        String pictures = TextUtils.isEmpty(mProduct.pictureList) ? mProduct.mainPicture : mProduct.pictureList;
        ArrayList<String> urls = new ArrayList<>();
        // split keeps the pictures in order, so "a.jpg,b.jpg" gives two pages; with neither field
        // set, the pager gets an empty list.
        if (!TextUtils.isEmpty(pictures))
            urls.addAll(Arrays.asList(pictures.split(",")));
        MyPagerAdapter adapter = new MyPagerAdapter(urls, getActivity());
        // This fragment is passed as the delegate, so a tap on a picture comes back to
        // ImageClicked.
        adapter.setUrlsAndDelegate(urls, this);
        mBannerPager.setAdapter(adapter);
        mBannerPager.addOnPageChangeListener(new ViewPagerOnPageChangeListener(adapter, urls, getActivity(), mBannerPager));

        mName.setText(mProduct.name);
        // SKUs priced differently show the range, for example "¥3.5-6.0".
        String price = "¥" + priceFormat.format(mProduct.price);
        // The range appears only when maxPrice is above price; an equal or lower maxPrice gives a
        // single price such as "¥6.0".
        if (mProduct.maxPrice > mProduct.price)
            price += "-" + priceFormat.format(mProduct.maxPrice);
        mPrice.setText(price);
        mStock.setText("库存" + mProduct.num);
        mSales.setText("已售" + mProduct.sellNum);

        // Refilled in place because the adapter holds this very list; a product without skus
        // leaves the grid empty.
        mSkus.clear();
        if (mProduct.skus != null && mProduct.skus.items != null)
            mSkus.addAll(mProduct.skus.items);
        mSkuAdapter.notifyDataSetChanged();
    }

    private void updateBasketCount() {
        int num = Basket.getTotalCount();
        if (num > 0) {
            // Concatenating with "" turns the int into text, because setText with a plain int
            // would be read as a string resource id.
            mProductCount.setText("" + num);
            mProductCount.setVisibility(View.VISIBLE);
        } else {
            mProductCount.setVisibility(View.GONE);
        }
    }

    /**
     * One SKU at a time is chosen; the chosen one shows its own price and stock. Out-of-stock
     * SKUs are disabled by their holder and never get here.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Taps from other views, or with a negative position, are ignored.
        if (view.getId() == R.id.sku_item && position >= 0) {
            mSku = mSkus.get(position);
            // Compared by identity, so exactly the tapped entry is flagged and every other one,
            // even an equal-looking one, is cleared.
            for (ProductSku sku : mSkus)
                sku.isSelect = sku == mSku;
            mSkuAdapter.notifyDataSetChanged();
            // The chosen SKU's own price replaces the range, so "¥3.5-6.0" becomes "¥4.0" for a
            // SKU priced at 4.
            mPrice.setText("¥" + priceFormat.format(mSku.price));
            mStock.setText("库存" + mSku.num);
        }
    }

    /**
     * A tapped picture opens the viewer on all big pictures.
     */
    @Override
    public void ImageClicked(List<String> bigUrls, int position) {
        Intent intent = new Intent("io.almezo.search.image.show");
        // Copied into an ArrayList because putStringArrayListExtra only takes that type.
        intent.putStringArrayListExtra("UrlList", new ArrayList<>(bigUrls));
        intent.putExtra("Index", position);
        startIntent(intent);
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs rather than else-ifs, but each id matches at most one branch.
        if (v.getId() == R.id.review_all_btn) {
            Intent intent = new Intent("io.almezo.search.reviewAll");
            intent.putExtra("ProductID", mProductID);
            startIntent(intent);
        }
        if (v.getId() == R.id.share_btn) {
            Intent intent = new Intent("io.almezo.search.shareProduct");
            intent.putExtra("ProductID", mProductID);
            startIntent(intent);
        }
        // The shop link needs the loaded product and its shop; a tap before they are loaded does
        // nothing.
        if (v.getId() == R.id.enter_shop_btn && mProduct != null && mProduct.shop != null) {
            Intent intent = new Intent("io.almezo.search.shop.detail");
            intent.putExtra("ShopID", mProduct.shop.apiId);
            startIntent(intent);
        }
        // Both basket buttons share the login check, and adding also waits for the product to
        // load; before that the tap is ignored.
        if (v.getId() == R.id.basket_btn || v.getId() == R.id.add_basket_btn) {
            // The basket belongs to a user, so both need a login first.
            if (!AppState.IsLoggedIn)
                showLoginDialog();
            else if (v.getId() == R.id.basket_btn)
                startIntent(new Intent("io.almezo.shop.basket"));
            else if (mProduct != null)
                addBasket();
        }
    }

    /**
     * Adds one of the chosen SKU, as long as the product is on sale and the basket holds less than
     * that SKU's stock.
     */
    private void addBasket() {
        // The checks run in order: off sale, then no SKU chosen, then stock reached; each shows a
        // toast and adds nothing.
        if (!mProduct.state) {
            Toast.makeText(getContext(), "该商品已下架!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mSku == null) {
            // This toast is centred on screen, unlike the others.
            Toast toast = Toast.makeText(getContext(), "请先选择规格", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The basket keeps one line per SKU, keyed by product and SKU id.
        mProduct.sku = mSku;
        // For a SKU with stock 3 and 3 already in the basket, 3 >= 3 stops the add; with 2 in the
        // basket, the third is added.
        if (Basket.getCount(mProduct) >= mSku.num) {
            Toast.makeText(getContext(), "数量不能大于商品库存", Toast.LENGTH_LONG).show();
            return;
        }
        // Exactly one item is added per tap.
        Basket.add(mProduct, 1);
        updateBasketCount();
        // Refreshes the tab bar's basket badge.
        startIntent(new Intent("io.almezo.search.update"));
        Toast.makeText(getContext(), "添加成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Login prompt: cancel just closes it, login sends the search login action and closes it.
     */
    private void showLoginDialog() {
        // A new dialog is built on every call; being cancelable, it also closes on Back.
        final AppCompatDialog dialog = new AppCompatDialog(getContext());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_productbuy_login);
        dialog.setCancelable(true);
        // One listener serves both buttons; the dialog is final so the listener can dismiss it.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.login_btn) {
                    startIntent(new Intent("io.almezo.search.login"));
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        dialog.findViewById(R.id.login_btn).setOnClickListener(clickListener);
        dialog.show();
    }
}
