/*
 * Shows the logged-in user's favourite shops as a paged list. onResume and pull-to-refresh reload
 * from offset 0, and scrolling near the end fetches the next page at offset mList.size(). mList is
 * the same list object handed to the adapter, so each change here is followed by an adapter
 * notify. mIsLoadingMore lets only one request run at a time, and mNoMoreItems stops paging once
 * the server total is reached. Row clicks open the shop detail, move the favourite to the top or
 * cancel it.
 */
package io.almezo.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.common.KeyboardUtil;
import io.almezo.models.Shop;
import io.almezo.models.ShopPreference;
import io.almezo.models.ShopPreferenceList;
import io.almezo.shop.favorites.ShopFavoritesAdapter;
import io.almezo.shop.shared.FavShopItemTouchListener;

import java.util.ArrayList;

public class ShopFavoritesFragment extends BaseFragment implements ItemClickListener{
    public static final String TAG = "ShopFavoriteFragment";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    private ShopFavoritesAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Shared with mAdapter by reference and assigned only in onCreate; afterwards it is only
     * cleared, added to or reordered.
     */
    private ArrayList<ShopPreference> mList;

    /**
     * True while a getData request is pending; it blocks both refresh and paging until that
     * response arrives.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once the loaded count reaches the server total; a forced reload resets it.
     */
    private boolean mNoMoreItems = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ShopFavoritesFragment.
     */
    public static ShopFavoritesFragment newInstance() {
        ShopFavoritesFragment fragment = new ShopFavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShopFavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public String getTitle() {
        return "收藏店铺";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mList = new ArrayList<ShopPreference>();
        // The adapter is built in onCreate, before any views exist, so it and the loaded list
        // outlive view recreation.
        mAdapter = new ShopFavoritesAdapter(getContext(), mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_shop_favorites, container, false);
        bindViews(rootView);
        attachListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fav_list);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        setupViews();
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        mRecyclerView.setAdapter(mAdapter);
    }

    private void attachListeners() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        // Row clicks come back to onItemClick with the tapped child view, whose id selects the
        // action.
        mAdapter.setItemClickListener(this);

        mRecyclerView.addOnItemTouchListener(
                new FavShopItemTouchListener(getActivity(), mRecyclerView));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                // Fetches the next page when the last visible row is one of the final two, e.g.
                // with 20 rows a last visible position of 18 triggers it.
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    getData(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads from the start, so changes made on other screens appear here.
        getData(true);
    }

    private void getData(final boolean force){
        // Nothing is requested when logged out. A call made while a request is pending is dropped,
        // including a pull-to-refresh, whose spinner then stops when the pending request answers.
        if(!AppState.IsLoggedIn || mIsLoadingMore){
            return;
        }
        mIsLoadingMore = true;
        if(force){
            mNoMoreItems = false;
        }
        int offset = force ? 0 : mList.size();

        AlmezoVolleyClient.with(this).getMyVipShop(offset, new AlmezoApiHandler<ShopPreferenceList>() {
            @Override
            public void onSuccess(int code, ShopPreferenceList shopPreferenceList) {
                if(force){
                    mList.clear();
                }
                mIsLoadingMore = false;
                mNoMoreItems = false;
                // Checked before addAll, so mList.size() is the count already shown; e.g. 20
                // shown, a page of 10 and a total of 30 give 30 >= 30, and paging stops.
                if(mList.size() + shopPreferenceList.count >= shopPreferenceList.total){
                    mNoMoreItems = true;
                }
                mList.addAll(shopPreferenceList.items);
                mAdapter.notifyDataSetChanged();

                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int code, String error) {
                // Failure keeps the list and leaves mNoMoreItems unchanged, so the next scroll
                // near the end tries again.
                mIsLoadingMore = false;
                mRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });
    }
    @Override
    public void onPause() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onItemClick(View view, final int position) {
        // position indexes mList directly, so it must match the adapter's row order.
        final ShopPreference shopPreferenceNew = mList.get(position);
        Shop shop = shopPreferenceNew.shop;
        final String prefID = shopPreferenceNew.ApiID;
        Log.i(TAG, "Click: " + view);
        if (view.getId() == R.id.click_container && shop!=null) {
            Intent intent = new Intent();
            intent.putExtra(ShopFragment.ARG_SHOP_ID, shop.apiId);
            // mListener comes from BaseFragment; the shop id travels in the intent under
            // ShopFragment.ARG_SHOP_ID.
            mListener.onFragmentInteraction("ShopDetail", intent);
        }
        if (view.getId() == R.id.item_top&& shop!=null) {
            System.out.println(prefID);
            // Move-to-top sends the preference id, while cancel below sends the shop's id.
            AlmezoVolleyClient.with(this).moveVipTop(prefID, new AlmezoApiHandler<ShopPreference>() {
                @Override
                public void onSuccess(int code, ShopPreference shopPreference) {

                    // Moves the item to the front locally, matching the server. notifyItemMoved
                    // animates only that single move. The item is found again, since the list may
                    // have changed since the tap.
                    ShopPreference pref = shopPreferenceNew;
                    int from = mList.indexOf(pref);
                    if (from < 0) return;
                    mList.remove(from);
                    mList.add(0, pref);
                    mAdapter.notifyItemMoved(from, 0);
                    mRecyclerView.scrollToPosition(0);
                }

                // On failure nothing changes locally.
                @Override
                public void onFailure(int code, String error) {

                }
            });
        }
        if (view.getId() == R.id.item_cancel&& shop!=null) {
            System.out.println(prefID);
            String shopID = shop.apiId;

            AlmezoVolleyClient.with(this).cancelFavShop(shopID, new AlmezoApiHandler<ShopPreference>() {
                @Override
                public void onSuccess(int code, ShopPreference shopPreference) {
                    // Removes the tapped entry object; if it is no longer in mList, the list stays
                    // as it is.
                    mList.remove(shopPreferenceNew);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int code, String error) {

                }
            });
        }
    }
}
