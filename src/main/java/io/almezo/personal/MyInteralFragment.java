/*
 * Shows a paged list of Integral records in a RecyclerView, where pull-to-refresh or resuming
 * reloads the first page and scrolling near the end fetches the next one. DoRefesh requests offset
 * 0 and replaces the contents of mList, while LoadMoreFromApi requests from the current list size
 * and appends. The flags mIsLoadingMore and mNoMoreItems are shared by both paths: they allow one
 * page request from the scroll listener at a time and stop paging once a short first page or an
 * empty later page arrives. The adapter holds the same mList instance, so each change to the list
 * is followed by a notify call.
 */
package io.almezo.personal;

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
import io.almezo.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Integral;
import io.almezo.models.IntegralList;
import io.almezo.personal.integral.IntegralListAdapter;

import java.util.ArrayList;

public class MyInteralFragment extends BaseFragment
        implements View.OnClickListener, ItemClickListener {

    public static final String TAG = "MyInteralFragment";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapter built in InitView receives this same instance, so rows change only through this
     * list plus a notify call.
     */
    private ArrayList<Integral> mList;
    private IntegralListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set by the scroll listener before a page request and cleared in both callbacks of
     * LoadMoreFromApi.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Stops scroll paging until the next refresh clears it.
     */
    private boolean mNoMoreItems = false;

    @Override
    public String getTitle() {
        return "明细";
    }

    public static MyInteralFragment newInstance() {

        final MyInteralFragment fragment = new MyInteralFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView, so the adapter never receives a
        // null list.
        mList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_integral, container, false);

        bindViews(rootView);

        InitView();

        return rootView;
    }

    private void bindViews(View rootView) {

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.integral_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
    }


    private void InitView() {

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mAdapter = new IntegralListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Load the next page once the list is scrolled near its end
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // With 20 rows the threshold below is 18, so a load starts once position 18 or 19
                // is visible. With no rows this returns -1, which is still at least -2.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    // Set before the request goes out so further scroll events while it is pending
                    // skip the load.
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                DoRefesh();

            }
        });

    }

    private void DoRefesh() {

        // Lets paging resume after an earlier short or empty page.
        mNoMoreItems = false;
        // LoadMoreFromApi also reads this state and discards pages that arrive while a refresh is
        // running.
        mSwipeRefreshLayout.setRefreshing(true);

        AlmezoVolleyClient.with(this).getIntegralList(0, new AlmezoApiHandler<IntegralList>() {

            @Override
            public void onSuccess(int statusCode, IntegralList response) {

                mSwipeRefreshLayout.setRefreshing(false);
                // Cleared and notified even when the new page is empty, so old rows never stay on
                // screen.
                mList.clear();
                mAdapter.notifyDataSetChanged();

                if (response.items.size() != 0) {
                    // A first page of fewer than 10 items is treated as the whole data set, so no
                    // further pages are requested.
                    if (response.items.size() < 10) {
                        mNoMoreItems = true;
                    }
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

                // On failure the old rows stay; only the spinner stops.
                mSwipeRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });


    }

    private void LoadMoreFromApi() {

        // The offset is the count already loaded, so with 10 rows the request starts at 10. It is
        // captured so the callback can tell whether the list changed meanwhile.
        final int offset = mList.size();
        AlmezoVolleyClient.with(this).getIntegralList(offset,new AlmezoApiHandler<IntegralList>() {

            @Override
            public void onSuccess(int statusCode, IntegralList response) {

                // Cleared before the early return so a discarded page does not block later loads.
                mIsLoadingMore = false;
                int currentCount = mList.size();
                // A refresh running or done since the request replaces the list, so the page no
                // longer fits its offset.
                if (mSwipeRefreshLayout.isRefreshing() || currentCount != offset) return;

                // An empty page means the end was reached.
                if (response.items.size() == 0) {
                    mNoMoreItems = true;

                } else {
                    for (int i = 0; i < response.items.size(); i++) {
                        Integral integral = response.items.get(i);
                        mList.add(integral);
                        // Positions continue after the existing rows: with 10 rows, the third new
                        // item is inserted at 12.
                        mAdapter.notifyItemInserted(i + currentCount);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, String response) {

                // mNoMoreItems stays false here, so the next scroll near the end tries again.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each return to the screen reloads from offset 0 and drops any further pages loaded
        // before.
        DoRefesh();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(View view, int position) {

    }
}
