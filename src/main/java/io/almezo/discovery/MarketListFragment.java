/*
 * Shows every market in a list and lets the user pick one. onCreateView binds the adapter to mList
 * and starts the load, whose success handler refills that same list. A click reads mList at the
 * clicked position, records the market id in AppState and in the "QM" preferences, then pops the
 * back stack.
 */
package io.almezo.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.landmark.market.MarketListAdapter;
import io.almezo.models.Market;
import io.almezo.models.MarketList;

import java.util.ArrayList;

/**
 * Lists every market. A pick becomes the current market, stored as SelectMarketFragment stores
 * it, and the screen goes back.
 */
public class MarketListFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "MarketListFragment";

    /**
     * Starts empty, so the list shows no rows until the first successful load.
     */
    private ArrayList<Market> mList = new ArrayList<>();
    private MarketListAdapter mAdapter;

    public static MarketListFragment newInstance() {
        MarketListFragment fragment = new MarketListFragment();
        // Arguments are empty because the fragment takes no input.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public String getTitle() {
        return "选择市场";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_market_list, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.market_list);
        // The adapter shares mList, which each load refills in place.
        mAdapter = new MarketListAdapter(getActivity(), mList);
        mAdapter.setItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        // The load runs on every view creation, so returning to this fragment's view fetches the
        // markets again.
        getMarketAll();
        return rootView;
    }

    private void getMarketAll() {
        AlmezoVolleyClient.with(this).getMarketAll(new AlmezoApiHandler<MarketList>() {
            @Override
            public void onSuccess(int statusCode, MarketList response) {
                // A null response leaves the rows already shown in place.
                if (response != null) {
                    mList.clear();
                    // The server's order is kept, so onItemClick's position indexes the same
                    // market the row displays.
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }
            }

            // A failed load changes nothing; whatever was listed before stays.
            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        Market market = mList.get(position);
        // AppState.MarketID is static, so it lasts only for this process; the preference below
        // keeps the id across restarts.
        AppState.MarketID = market.apiID;

        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("MarketID", market.apiID);
        // commit writes synchronously, so the id is stored before the back stack is popped.
        editor.commit();

        // Back to the screen underneath, which reloads for the new market when it resumes.
        getFragmentManager().popBackStack();
    }
}
