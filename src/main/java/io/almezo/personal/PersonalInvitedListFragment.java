/*
 * Shows a paged list of invited users with pull-to-refresh and load-more on scroll. onResume and
 * the swipe gesture both call DoRefesh, which fetches offset 0 and replaces mList. Scrolling near
 * the end calls LoadMoreFromApi with the current list size as offset and appends the page. mList
 * is the same list the InviterListAdapter draws, so every change to it is followed by a notify
 * call. The flags mIsLoadingMore and mNoMoreItems keep to one page request at a time and stop
 * requests once the end is reached.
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
import io.almezo.models.Inviter;
import io.almezo.models.InviterList;
import io.almezo.personal.earning.InviterListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PersonalInvitedListFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {
    public static final String TAG = "PersonalInvitedListFragment";
    /**
     * Pattern keeps at least one integer digit and one or two fraction digits, e.g. 3 formats as
     * "3.0" and 3.456 as "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    /**
     * Created once in onCreate and handed to the adapter by reference, so the adapter shows
     * whatever this list holds.
     */
    private ArrayList<Inviter> mList;
    private InviterListAdapter mAdapter;
    private View mEmptyLayout;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set before a page request and cleared in both of its callbacks, so the many onScrolled
     * events during one request start no second one.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set when a page shows the list is complete, cleared at the start of every refresh so paging
     * resumes afterwards.
     */
    private boolean mNoMoreItems = false;

    @Override
    public String getTitle() {
        return "已成功邀请";
    }

    public PersonalInvitedListFragment() {
    }

    public static PersonalInvitedListFragment newInstance() {
        PersonalInvitedListFragment fragment = new PersonalInvitedListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invited_list, container, false);
        bindViews(rootView);
        attachListeners();
        // Must run after bindViews, since it uses mRecyclerView and mSwipeRefreshLayout.
        InitView();
        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.invited_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mEmptyLayout = rootView.findViewById(R.id.empty_data_layout);
    }

    private void attachListeners() {

    }

    private void InitView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mAdapter = new InviterListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 10 rows, the last visible index 8 gives 8 >= 10 - 2, so the next
                // page is requested two rows before the end.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);
                // Load the next page when the list is scrolled near its end
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    // Set before the request starts so that scroll events arriving while it runs
                    // fail the check above.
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
        mNoMoreItems = false;
        // The spinner state also tells LoadMoreFromApi to drop a page that arrives while this
        // refresh runs.
        mSwipeRefreshLayout.setRefreshing(true);
        AlmezoVolleyClient.with(this).getInvitedList(0, new AlmezoApiHandler<InviterList>() {
            @Override
            public void onSuccess(int statusCode, InviterList response) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Cleared before the size check so an empty response also removes the old rows.
                mList.clear();
                if (response.items.size() != 0) {
                    mEmptyLayout.setVisibility(View.GONE);
                    // A first page under 10 items is taken as the whole list, e.g. 7 items stops
                    // all load-more requests; a full page of 10 leaves paging on.
                    if (response.items.size() < 10) {
                        mNoMoreItems = true;
                    }
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    // Notified even when empty so the cleared rows disappear from the screen.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // On failure the old rows stay; only the spinner stops.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void LoadMoreFromApi() {
        // Captured so the callback can tell whether the list changed meanwhile: a request at
        // offset 10 whose list was refreshed to 7 rows sees 7 != 10 and drops the page.
        final int offset = mList.size();
        AlmezoVolleyClient.with(this).getInvitedList(offset, new AlmezoApiHandler<InviterList>() {
            @Override
            public void onSuccess(int statusCode, InviterList response) {
                // Cleared before the early return, so a dropped page does not block later
                // requests.
                mIsLoadingMore = false;
                int currentCount = mList.size();
                // A refresh running or done since the request replaces the list, so the page no
                // longer fits its offset.
                if (mSwipeRefreshLayout.isRefreshing() || currentCount != offset) return;
                // Only an empty page marks the end here; a short page still lets the next scroll
                // ask again, which then returns empty.
                if (response.items.size() == 0) {
                    mNoMoreItems = true;
                } else {
                    for (int i = 0; i < response.items.size(); i++) {
                        Inviter inviter = response.items.get(i);
                        mList.add(inviter);
                        // Each row is announced at its absolute index: with 10 rows and three new
                        // items, positions 10, 11 and 12.
                        mAdapter.notifyItemInserted(i + currentCount);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Cleared so the next scroll near the end retries the same offset.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from offset 0, discarding pages loaded before.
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
