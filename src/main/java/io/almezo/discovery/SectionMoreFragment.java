/*
 * Lists the products of one section in a two-column grid, with the same sort buttons and scroll
 * paging as the market search screen, keyed by mSectionID instead of a keyword. onCreate reads the
 * title and section id from the arguments, and getTitle supplies the title. DoRefesh asks for page
 * 0 and LoadMoreFromApi asks from offset mList.size(), both with MySort. An answer with no items
 * leaves the shown list unchanged. onClick sets MySort before SortSelect or PriceSortCilck update
 * the buttons, set isLoading and refresh.
 */
package io.almezo.discovery;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

public class SectionMoreFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {

    public final static String TAG = "SectionMoreFragment";

    /**
     * True from the scroll trigger until a load-more answer clears it.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set when the shown items reach response.total; cleared by each refresh.
     */
    private boolean mNoMoreItems = false;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private DiscoverySaleAdapter mAdapter;

    private View mSortTime, mSortSale, mSortPriceDefault, mSortPriceTop, mSortPriceBottom;
    private View mLoadMoreHintView;
    private ImageView mLoadMoreImg;

    private View mAddLoadLayout;
    private ImageView mAddLoadImg;

    private String mName;
    private String mSectionID;
    /**
     * Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged.
     */
    private ArrayList<Product> mList;
    /**
     * Same codes as the search screen: 0 time, 1 sales, 2 gray or bottom price button, 3 top price
     * button.
     */
    private int MySort = 0;

    public SectionMoreFragment() {
    }

    /**
     * Both values go into the arguments, which onCreate reads back.
     */
    public static SectionMoreFragment newInstance(String title, String sectionID) {
        SectionMoreFragment fragment = new SectionMoreFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("SectionID", sectionID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        // Falls back to a fixed label when no title was passed.
        return mName != null ? mName : "全部";
    }
    /**
     * Set by SortSelect and PriceSortCilck and cleared when a refresh fails or returns at least
     * one item. While it is true, sort taps show a toast and change nothing.
     */
    private boolean isLoading ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mName = getArguments().getString("Title");
        mSectionID = getArguments().getString("SectionID");

        mList = new ArrayList<>();
        mAdapter = new DiscoverySaleAdapter(getContext(), mList);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_product_more, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.market_more_product_list);
        mSortTime = rootView.findViewById(R.id.sort_time);
        mSortSale = rootView.findViewById(R.id.sort_sale);
        mSortPriceDefault = rootView.findViewById(R.id.sort_price_gray);
        mSortPriceTop = rootView.findViewById(R.id.sort_price_top);
        mSortPriceBottom = rootView.findViewById(R.id.sort_price_bottom);
        mLoadMoreImg = (ImageView)rootView.findViewById(R.id.loadmore_img);
        mLoadMoreHintView = rootView.findViewById(R.id.loadmore_hint_layout);
        mAddLoadImg = (ImageView)rootView.findViewById(R.id.add_load_img);
        mAddLoadLayout = rootView.findViewById(R.id.add_img_layout);

        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMoreImg);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        setView();
        DoRefesh();
        // As on the search screen, the direct DoRefesh plus SortSelect(1) send two page-0 requests
        // with MySort 0 on first creation.
        SortSelect(1);
        return rootView;
    }
    private void setView(){
        // The overscroll glow is turned off only where the platform supports setting the
        // overscroll mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);

                // Loads more once the last visible position is within two of the item count, for
                // example 18 of 20.
                if (lastVisibleItem >= totalItemCount - 2 && mIsLoadingMore == false && ! mNoMoreItems) {
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);
        mSortTime.setOnClickListener(this);
        mSortSale.setOnClickListener(this);
        mSortPriceDefault.setOnClickListener(this);
        mSortPriceTop.setOnClickListener(this);
        mSortPriceBottom.setOnClickListener(this);
    }

    private void DoRefesh() {
        Log.e("DoRefesh: ",MySort+"" );

        mAddLoadLayout.setVisibility(View.VISIBLE);
        mNoMoreItems = false;
        // The request carries the section id, the sort and offset 0.
        AlmezoVolleyClient.with(SectionMoreFragment.this).getSectionProductMore(mSectionID, MySort,0, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                //取消刷新和加载效果
                mAddLoadLayout.setVisibility(View.GONE);
                // An empty answer only hides the spinner; the old list and isLoading stay as they
                // were.
                if (response.items.size() > 0) {
                    mList.clear();
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                    isLoading = false;

                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // TODO show error
                mAddLoadLayout.setVisibility(View.GONE);
                // A failure keeps the old list but accepts sort taps again.
                isLoading = false;
            }
        });

    }

    private void LoadMoreFromApi() {
        mLoadMoreHintView.setVisibility(View.VISIBLE);
        // Only the sort is snapshotted, since the section id never changes after onCreate.
        final int sort = MySort;

        // The offset is the count already shown: with 20 items the next page starts at 20.
        AlmezoVolleyClient.with(SectionMoreFragment.this).getSectionProductMore(mSectionID ,MySort, mList.size(), new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                //取消刷新和加载效果
                mLoadMoreHintView.setVisibility(View.GONE);
                // A page asked under an earlier sort belongs to no list shown now: it is dropped.
                if (sort != MySort) {
                    mIsLoadingMore = false;
                    return;
                }
                // A page with no items appends nothing and leaves both paging flags as they were.
                if (response.items.size() > 0) {
                    mIsLoadingMore = false;
                    mNoMoreItems = false;
                    // With 20 shown, a count of 10 and a total of 30, 20 + 10 >= 30 ends paging.
                    if (mList.size()+response.count >= response.total) {
                        mNoMoreItems = true;
                    }
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // TODO show error
                mLoadMoreHintView.setVisibility(View.GONE);
                mIsLoadingMore = false;
            }
        });

    }


    @Override
    public void onItemClick(View view, int position) {
        // The adapter shows mList itself, so the position indexes it directly.
        Product p = mList.get(position);
        onProductClick(p);

    }

    private void onProductClick(Product p) {
        // Opens the product screen through an intent action, passing apiID as "ProductID".
        Intent intent = new Intent("io.almezo.discovery.product");
        intent.putExtra("ProductID", p.apiID);
        startIntent(intent);

    }

    @Override
    public void onClick(View v) {
        if(v == mSortTime){
            // A tap on the active sort is ignored.
            if(MySort == 0 ) return;
            // MySort changes only when no refresh is pending; otherwise SortSelect shows the wait
            // toast.
            if (!isLoading) { MySort = 0; }
            SortSelect(1);

        }if(v ==mSortSale){
            if(MySort == 1) return;
            if (!isLoading) { MySort = 1; }
            SortSelect(2);
        }if(v == mSortPriceDefault || v ==mSortPriceBottom ){
            // The gray and bottom arrows give code 2 and show the top arrow; the top arrow gives
            // code 3 and shows the bottom one.
            if(MySort == 2) return;
            if (!isLoading) { MySort = 2; }
            PriceSortCilck(0);
        }if(v == mSortPriceTop){
            if(MySort == 3) return;
            if (!isLoading) { MySort = 3; }
            PriceSortCilck(1);
        }
    }


    private void SortSelect(int num) {
        if(isLoading) {
            Toast.makeText(getContext(), "正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
            return;
        }

        // Time or sales puts the price control back to gray before the selection is checked.
        mSortPriceDefault.setVisibility(View.VISIBLE);
        mSortPriceTop.setVisibility(View.GONE);
        mSortPriceBottom.setVisibility(View.GONE);

        if(num== 1) {
            // An already selected button returns before isLoading is set, so no request is sent.
            if (mSortTime.isSelected()) return;
            mSortTime.setSelected(true);
            mSortSale.setSelected(false);
        }
        if(num==2){
            if (mSortSale.isSelected()) return;
            mSortSale.setSelected(true);
            mSortTime.setSelected(false);

        }
        // Set before the request so sort taps are refused until DoRefesh clears it.
        isLoading = true;
        DoRefesh();


    }

    private void PriceSortCilck(int num){

        if(isLoading) {
            Toast.makeText(getContext(), "正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
            return;
        }

        mSortSale.setSelected(false);
        mSortTime.setSelected(false);


        // In price mode the gray button is hidden and one arrow shows.
        mSortPriceDefault.setVisibility(View.GONE);
        if(num == 0){
            // The same arrow already showing means no refresh.
            if(mSortPriceTop.getVisibility() == View.VISIBLE) return;
            mSortPriceTop.setVisibility(View.VISIBLE);
            mSortPriceBottom.setVisibility(View.GONE);
        }
        if(num ==1){
            if(mSortPriceBottom.getVisibility() == View.VISIBLE) return;
            mSortPriceBottom.setVisibility(View.VISIBLE);
            mSortPriceTop.setVisibility(View.GONE);
        }
        isLoading = true;
        DoRefesh();
    }

}
