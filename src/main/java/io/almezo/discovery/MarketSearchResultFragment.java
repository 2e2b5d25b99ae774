/*
 * Shows a two-column grid of market products that match a search keyword, with sorting by time,
 * sales or price in either direction and paging driven by scrolling. onCreate reads the keyword
 * and builds mList plus the adapter that shares it. DoRefesh asks for page 0 and replaces the
 * list; LoadMoreFromApi asks from offset mList.size() and appends. MySort carries the chosen sort
 * code into every request. onClick sets MySort first, then SortSelect or PriceSortCilck update the
 * button states and refresh. mIsLoadingMore and mNoMoreItems gate paging, and isLoading gates sort
 * changes.
 */
package io.almezo.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.common.TransitionHelper;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

public class MarketSearchResultFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {

    public final static String TAG = "MarketSearchResultFragment";

    /**
     * True from the scroll trigger until the load-more answer arrives, so scrolling starts at most
     * one page request at a time.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once the shown items reach response.total; cleared by every refresh and every accepted
     * page.
     */
    private boolean mNoMoreItems = false;

    private RecyclerView mRecyclerView;
    private DiscoverySaleAdapter mAdapter;
    private View mSortTime, mSortSale, mSortPriceDefault, mSortPriceTop, mSortPriceBottom;
    private View mBackButton;
    private View mNoResultLayout;
    private EditText mSearchField;

    private View mLoadMoreHintView;
    private ImageView mLoadMoreImg;

    private View mAddLoadLayout;
    private ImageView mAddLoadImg;

    private String mKeyword;
    /**
     * The same list object the adapter was built with, so it is only cleared and refilled in
     * place, each time followed by notifyDataSetChanged.
     */
    private ArrayList<Product> mList;
    private GridLayoutManager mLayoutManager;
    /**
     * Sort code sent with each request: 0 from the time button, 1 from sales, 2 from the gray or
     * bottom price button, 3 from the top price button.
     */
    private int MySort = 0;

    public MarketSearchResultFragment() {
    }

    /**
     * onCreate reads the keyword back from these arguments, so the fragment expects to be created
     * here rather than through the empty constructor.
     */
    public static MarketSearchResultFragment newInstance(String keyword) {
        MarketSearchResultFragment fragment = new MarketSearchResultFragment();
        Bundle args = new Bundle();
        args.putString("Keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public boolean shouldShowToolbar() {
        //返回false 表示不显示工具条
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKeyword = getArguments().getString("Keyword");

        mList = new ArrayList<>();
        mAdapter = new DiscoverySaleAdapter(getContext(), mList);
    }
    /**
     * Set by SortSelect and PriceSortCilck before a refresh and cleared when DoRefesh is answered.
     * While it is true, sort taps show a toast and change nothing.
     */
    private boolean isLoading ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_my_search_result, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.market_search_result_list);
        mSortTime = rootView.findViewById(R.id.sort_time);
        mSortSale = rootView.findViewById(R.id.sort_sale);
        mSortPriceDefault = rootView.findViewById(R.id.sort_price_gray);
        mSortPriceTop = rootView.findViewById(R.id.sort_price_top);
        mSortPriceBottom = rootView.findViewById(R.id.sort_price_bottom);
        mBackButton = rootView.findViewById(R.id.back_btn);
        mNoResultLayout = rootView.findViewById(R.id.empty_data_layout);
        mSearchField = (EditText)rootView.findViewById(R.id.search_field);
        mLoadMoreImg = (ImageView)rootView.findViewById(R.id.loadmore_img);
        mLoadMoreHintView = rootView.findViewById(R.id.loadmore_hint_layout);
        mAddLoadImg = (ImageView)rootView.findViewById(R.id.add_load_img);
        mAddLoadLayout = rootView.findViewById(R.id.add_img_layout);

        // Both progress images get the same animated drawable: one for a full refresh, one for
        // paging.
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMoreImg);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        setView();
        DoRefesh();
        // isLoading is still false and time is not yet selected, so SortSelect(1) selects time and
        // calls DoRefesh again; a first creation therefore sends two page-0 requests with MySort
        // 0.
        SortSelect(1);
        return rootView;
    }
    private void setView(){
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                Log.i(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);

                // Fires near the end of the grid. With 20 items, last visible position 18 gives 18
                // >= 18 and loads more. With an empty list the position is
                // RecyclerView.NO_POSITION (-1), which is >= -2, so the condition also holds.
                if (lastVisibleItem >= totalItemCount - 2 && mIsLoadingMore == false && ! mNoMoreItems) {
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Two products per row; the scroll check above counts items, not rows.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);
        mSortTime.setOnClickListener(this);
        mSortSale.setOnClickListener(this);
        mSortPriceDefault.setOnClickListener(this);
        mSortPriceTop.setOnClickListener(this);
        mSortPriceBottom.setOnClickListener(this);
        mBackButton.setOnClickListener(this);

        mSearchField.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){//keycode得到键盘上的哪个键被按
                // The event's action is not checked, so the press and the release of Enter each
                // run this block and its refresh.
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER  ){
                    mKeyword = mSearchField.getText().toString().trim();

                    // The new keyword is searched with the current MySort; isLoading is not set
                    // here, so sort taps stay open.
                    DoRefesh();
                }

                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });
    }


    private void DoRefesh() {
        Log.e("DoRefesh: ",MySort+"" );
        // Spinner shown until either callback hides it.
        mAddLoadLayout.setVisibility(View.VISIBLE);

        // A new result can be paged again even if the last one had reached its total.
        mNoMoreItems = false;
        // Offset 0 asks for the first page for this market, keyword and sort.
        AlmezoVolleyClient.with(MarketSearchResultFragment.this).getMarketProductWithSearchAndMore(AppState.MarketID, mKeyword,MySort, 0, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mAddLoadLayout.setVisibility(View.GONE);
                isLoading = false;
                // Clearing before adding makes the answer replace the list instead of extending
                // it.
                mList.clear();
                mList.addAll(response.items);
                // An empty answer shows the no-result layout over the grid; any later answer with
                // items hides it again.
                if(mList.size() == 0){
                    mNoResultLayout.setVisibility(View.VISIBLE);
                }else{
                    mNoResultLayout.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                    // TODO show error
                mAddLoadLayout.setVisibility(View.GONE);
                // On failure the previous list stays on screen, and sort taps are accepted again.
                isLoading = false;

            }


        });

    }
    // 加载更多
    private void LoadMoreFromApi() {
        mLoadMoreHintView.setVisibility(View.VISIBLE);
        // The sort and keyword are snapshotted so the answer can be matched against the state
        // current when it returns.
        final int sort = MySort;
        final String keyword = mKeyword;
        // The offset is the number of items already shown: with 20 items the next page starts at
        // 20.
        AlmezoVolleyClient.with(MarketSearchResultFragment.this).getMarketProductWithSearchAndMore(AppState.MarketID, mKeyword,MySort, mList.size(), new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mLoadMoreHintView.setVisibility(View.GONE);
                // Cleared before the stale check, so even a dropped page lets scrolling ask again.
                mIsLoadingMore = false;
                // A page asked before a new search (each one sets mKeyword anew) or sort belongs to
                // no list shown now: it is dropped.
                if (sort != MySort || keyword != mKeyword) return;
                mNoMoreItems = false;
                // With 20 shown, a page of count 15 and total 35, 20 + 15 >= 35 marks the end and
                // stops further paging.
                if (mList.size()+response.count >= response.total) {
                    mNoMoreItems = true;
                }

                mList.addAll(response.items);
                mAdapter.notifyDataSetChanged();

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
        // The adapter shows mList itself, so an adapter position indexes it directly.
        Product p = mList.get(position);
        onProductClick(p);

    }

    // 打开商品详情
    private void onProductClick(Product p){
        MobclickAgent.onEvent(getContext(),"ssdsp");
        // The product screen is opened through an intent action carrying the product's apiID as
        // "ProductID".
        Intent intent = new Intent("io.almezo.discovery.product");
        intent.putExtra("ProductID", p.apiID);
        startIntent(intent);

    }

    // sort 按钮的点击事件
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_btn){
           // There is no return, but the back view is none of the sort views, so nothing below
           // matches it.
           TransitionHelper.with(MarketSearchResultFragment.this).pop();
        }

        if(v == mSortTime){
            // A tap on the active sort does nothing.
            if(MySort == 0 ) return;
            // MySort is set before SortSelect so its refresh uses the new code; while a refresh is
            // pending it is left unchanged and SortSelect only shows the wait toast.
            if (!isLoading) { MySort = 0; }
            SortSelect(1);
        }if(v ==mSortSale){
            if(MySort == 1) return;
            if (!isLoading) { MySort = 1; }
            SortSelect(2);
        }
        // The arrows alternate: the gray or bottom arrow gives code 2 and shows the top arrow, and
        // the top arrow gives code 3 and shows the bottom arrow.
        if(v == mSortPriceDefault || v ==mSortPriceBottom ){
            if(MySort == 2) return;
            if (!isLoading) { MySort = 2; }
            PriceSortCilck(0);
        }
        if(v == mSortPriceTop){
            if(MySort == 3) return;
            if (!isLoading) { MySort = 3; }
            PriceSortCilck(1);
        }
    }
    // 选择时间或销量排序时的点击事件
    private void SortSelect(int num) {
        if(isLoading) {
            Toast.makeText(getContext(), "正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
            return;
        }else{
            // Choosing time or sales puts the price control back to its gray state.
            mSortPriceDefault.setVisibility(View.VISIBLE);
            mSortPriceTop.setVisibility(View.GONE);
            mSortPriceBottom.setVisibility(View.GONE);

            if(num== 1) {
                // If the button is already selected, this returns before isLoading is set, so no
                // refresh is sent.
                if (mSortTime.isSelected()) return;
                mSortTime.setSelected(true);
                mSortSale.setSelected(false);
            }
            if(num==2){
                if (mSortSale.isSelected()) return;
                mSortSale.setSelected(true);
                mSortTime.setSelected(false);

            }
            // Set just before the request; the DoRefesh callbacks clear it.
            isLoading = true;
            DoRefesh();
        }


    }

    // 选择价格排序时的点击事件
    private void PriceSortCilck(int num){
        if(isLoading) {
            Toast.makeText(getContext(), "正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
            return;
        }else {
            mSortSale.setSelected(false);
            mSortTime.setSelected(false);


            // In price mode exactly one arrow is visible, and the gray button is hidden.
            mSortPriceDefault.setVisibility(View.GONE);
            if(num == 0){
                // The same arrow already showing means no change and no refresh.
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



}
