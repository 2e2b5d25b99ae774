/*
 * Shows one tab's red packets in a paged RecyclerView, loading pages from
 * AlmezoVolleyClient.getRedPacketList for the state code given to newInstance. onCreate builds the
 * adapter on the fragment's own mRedPackets list. onCreateView binds the views, sets up the
 * RecyclerView, adds the scroll listener and starts a forced refresh. getData either restarts from
 * offset 0 or appends from the current list size, and mIsLoadingMore keeps it to one request at a
 * time. Scrolling to the last row asks for the next page until mNoMoreItems is set.
 */
package io.almezo.personal.redpacket;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.RedPacket;
import io.almezo.models.RedPacketList;
import io.almezo.personal.R;

import java.util.ArrayList;

public class MyRedPacketListFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = MyRedPacketListFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private MyRedPacketListAdapter mAdapter;
    /**
     * Replaced in onCreate by the "State" argument; it is sent with every request and handed to
     * the adapter for row styling.
     */
    private String CurrentState="0";
    private ArrayList<RedPacket> mRedPackets=new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    /**
     * True from the moment a request is sent until its success or failure callback runs.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set when the server total is reached; it stops the scroll listener from asking for more, and
     * a forced refresh clears it.
     */
    private boolean mNoMoreItems = false;
    private ImageView mLoadMoreImg;
    private ImageView mAddLoadImg;
    private View mLoadMoreHintView;
    private View mAddLoadLayout;
    private View mNoRedPacketLayout;

    @Override
    public boolean isEmbedded() {
        return true;
    }

    /**
     * The state goes into the arguments Bundle under "State", the key onCreate reads back.
     */
    public static MyRedPacketListFragment newInstance(String state) {
        MyRedPacketListFragment fragment = new MyRedPacketListFragment();
        Bundle args = new Bundle();
        args.putString("State", state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created through
        // newInstance.
        CurrentState = getArguments().getString("State");
        // The adapter shares mRedPackets itself, so the clear and addAll in getData appear after
        // notifyDataSetChanged.
        mAdapter=new MyRedPacketListAdapter(getContext(),mRedPackets);
        mAdapter.setState(CurrentState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_red_packet_list, container, false);
        bindViews(rootView);
        attachListeners();
        // The forced refresh runs on every onCreateView, so a rebuilt view reloads from offset 0.
        getData(true);

        return rootView;
    }

    private void bindViews(View mRootLayout) {
        mNoRedPacketLayout = mRootLayout.findViewById(R.id.no_redpacket_layout);
        mRecyclerView=(RecyclerView) mRootLayout.findViewById(R.id.red_packet_list);
        mLoadMoreImg = (ImageView) mRootLayout.findViewById(R.id.loadmore_img);
        mLoadMoreHintView = mRootLayout.findViewById(R.id.loadmore_hint_layout);
        mAddLoadImg = (ImageView) mRootLayout.findViewById(R.id.add_load_img);
        mAddLoadLayout = mRootLayout.findViewById(R.id.add_img_layout);

        Glide.with(getContext())
                .load(R.drawable.ic_load_more)
                .into(mLoadMoreImg);
        Glide.with(getContext())
                .load(R.drawable.ic_load_more)
                .into(mAddLoadImg);

        setupViews();
    }

    /**
     * With forceRefresh the list is reloaded from offset 0 and replaced when the reply arrives;
     * otherwise the page after the rows already held is requested and appended.
     */
    public void getData(final boolean forceRefresh) {
        if (forceRefresh) {
            // The scroll to the top comes before the busy check, so a forced refresh while a load
            // is running jumps to the top but sends no request.
            mRecyclerView.scrollToPosition(0);

        }
        if (mIsLoadingMore) {
            return;
        }
        if (forceRefresh) {
            mNoMoreItems = false;
        }
        mIsLoadingMore = true;
        // With 20 rows held, a load-more asks from offset 20; a forced refresh resets the offset
        // to 0.
        int offset = mRedPackets.size();
        if (forceRefresh) {
            mAddLoadLayout.setVisibility(View.VISIBLE);
            offset = 0;
        } else {
            mLoadMoreHintView.setVisibility(View.VISIBLE);
        }
        AlmezoVolleyClient.with(getContext())
                .getRedPacketList(CurrentState,offset,0,new AlmezoApiHandler<RedPacketList>() {
                    @Override
                    public void onSuccess(int statusCode, RedPacketList response) {
                        mIsLoadingMore = false;
                        if (forceRefresh) {
                            // Old rows are cleared only when the reply arrives, so they stay
                            // visible during a refresh.
                            mRedPackets.clear();
                            mAddLoadLayout.setVisibility(View.GONE);
                        } else {
                            mLoadMoreHintView.setVisibility(View.GONE);
                        }
                        // The size is compared before the new items are added. With a total of 25
                        // and 20 rows held, a page of 5 leaves the flag false; the next request
                        // returns with 25 held and sets it. After a refresh the list is empty
                        // here, so only a total of 0 sets it.
                        if (response != null && mRedPackets.size() == response.total) {
                            mNoMoreItems = true;
                        }
                        if (response != null) {
                            if (response.items.size() != 0) {
                                if (mNoRedPacketLayout.getVisibility() == View.VISIBLE) {
                                    mNoRedPacketLayout.setVisibility(View.GONE);
                                }
                                mRedPackets.addAll(response.items);
                            } else if (forceRefresh) {
                                mNoRedPacketLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // mRedPackets is the adapter's own list, so this redraw is all that is
                        // needed.
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // Both loading indicators are hidden whatever the mode. mNoMoreItems is
                        // unchanged, so a later scroll can try again.
                        mIsLoadingMore = false;
                        mAddLoadLayout.setVisibility(View.GONE);
                        mLoadMoreHintView.setVisibility(View.GONE);
                        showNetworkToast();
                    }

                });
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager=new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(animator);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        }
    }

    private void attachListeners() {
        mAdapter.setItemClickListener(this);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The listener fires when the last visible position reaches the final item. With
                // 20 items, position 19 visible triggers getData(false).
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem >= totalItemCount - 1) {
                    if (!mIsLoadingMore && !mNoMoreItems) {
                        getData(false);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }

        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(View v, int position) {
        // Taps on the row body arrive here too and are told apart by view id; only the use_now
        // button sends the "goMain" intent.
        if (v.getId() == R.id.use_now) {
            Intent intent=new Intent("io.almezo.personal.goMain");
            startIntent(intent);
        }
    }
}
