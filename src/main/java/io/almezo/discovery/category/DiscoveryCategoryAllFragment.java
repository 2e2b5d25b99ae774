/*
 * Shows every category of the current market in a four-column grid that loads more entries as the
 * user nears its end. onCreateView builds the grid around the list made in onCreate and starts a
 * refresh that asks for the first 30 entries. Scrolling to within two positions of the end asks
 * for the entries that follow the current list size. Two flags, shared by the scroll listener and
 * the response callbacks, allow one load-more request at a time and stop further requests once a
 * page comes back empty. Tapping an entry starts a screen by action name, passing that category's
 * name and id.
 */
package io.almezo.discovery.category;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Category;
import io.almezo.models.CategoryList;

import java.util.ArrayList;

/**
 * All Categories
 */
public class DiscoveryCategoryAllFragment extends BaseFragment implements ItemClickListener
{
    public final static String TAG = "DiscoveryCategoryAllFragment";

    private DiscoveryCategoryAllAdapter mAdapter;

    private ImageView mAddLoadImg;

    private View mAddLoadLayout;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    /**
     * The adapter holds this same list instance, so every change to it must be followed by a
     * notify call on mAdapter.
     */
    private ArrayList<Category> mList;

    /**
     * Set before a load-more request is sent and cleared in both its callbacks, so scroll events
     * that arrive in between don't send a second request.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set when a load-more page is empty; only DoRefesh clears it again.
     */
    private boolean mNoMoreItems = false;

    public DiscoveryCategoryAllFragment()
    {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DiscoveryCategoryAllFragment.
     */
    public static DiscoveryCategoryAllFragment newInstance()
    {
        DiscoveryCategoryAllFragment fragment = new DiscoveryCategoryAllFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "全部";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so a rebuilt view gets a new adapter over the
        // same list.
        mList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView");
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_category_all, container, false);

        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.category_all_list);
        mRecyclerView.setHasFixedSize(true);

        // Create category grid adapter
        mAdapter= new DiscoveryCategoryAllAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);

        // Four columns per row.
        mLayoutManager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);
                // Example: with 30 items, the last visible position reaching 28 or 29 triggers a
                // load, unless one is already running or the end was reached.
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }
                super.onScrolled(recyclerView, dx, dy);
            }

        });

        mAddLoadLayout = rootView.findViewById(R.id.add_img_layout);
        mAddLoadImg = (ImageView) rootView.findViewById(R.id.add_load_img);

        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        mAdapter.setItemClickListener(this);

        // Runs every time the view is created, which resets the end flag and fetches the first 30
        // entries again.
        DoRefesh();

        return rootView;
    }

    private void DoRefesh()
    {
        mNoMoreItems = false;

        // The loading indicator is hidden when the answer comes, whether it succeeds or fails.
        mAddLoadLayout.setVisibility(View.VISIBLE);
        // Refresh Data
        AlmezoVolleyClient.with(this).getCategories(
                AppState.MarketID,
                0,
                30,
                new AlmezoApiHandler<CategoryList>() {
                    @Override
                    public void onSuccess(int statusCode, CategoryList response) {
                        mAddLoadLayout.setVisibility(View.GONE);
                        // An empty answer leaves the list already shown untouched.
                        if (response.items.size() > 0) {
                            mList.clear();
                            mList.addAll(response.items);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        mAddLoadLayout.setVisibility(View.GONE);
                        showNetworkToast();
                    }
                }
        );
    }


    private void LoadMoreFromApi()
    {
        // Asks for entries starting at the current list size, so each page continues where the
        // list ends.
        AlmezoVolleyClient.with(this).getCategories(
                AppState.MarketID,
                mList.size(),
                0,
                new AlmezoApiHandler<CategoryList>()
                {
                    @Override
                    public void onSuccess(int statusCode, CategoryList response) {
                        mIsLoadingMore = false;
                        int currentCount = mList.size();
                        if (response.items.size() == 0) {
                            mNoMoreItems = true;
                        } else {
                            for (int i = 0; i < response.items.size(); i++) {
                                Category category = response.items.get(i);
                                mList.add(category);
                                // Each new item is announced at its final position; for example,
                                // with 30 items already present, the third new one is inserted at
                                // 32.
                                mAdapter.notifyItemInserted(i + currentCount);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        mIsLoadingMore = false;
                        showNetworkToast();
                    }
                }
        );
    }

    @Override
    public void onItemClick(View view, int position)
    {
        // Position comes from the view holder's adapter position and indexes the same list the
        // adapter shows.
        Category c = mList.get(position);
        Intent intent = new Intent("io.almezo.discovery.more");
        intent.putExtra("Title", c.name);
        intent.putExtra("ChannelID", c.apiId);
        // Passed as an empty string with no place chosen.
        intent.putExtra("Place", "");
        startIntent(intent);
    }
}
