/*
 * Lets the user pick one red packet for a given price, or choose none, and writes the choice back
 * into the string list it was created with. onCreate reads the price and that list, and if the
 * list holds a JSON packet, that packet becomes the preselected one. onCreateView binds the views,
 * wires the adapter and sends one request. The success callback splits the packets into usable and
 * unusable, sorts each group, marks the preselected packet and fills mList, the list the adapter
 * shows. A tap on a packet, or on the no-use button, rewrites the string list (one JSON string, or
 * empty) and pops the back stack.
 */
package io.almezo.personal.redpacket;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.RedPacket;
import io.almezo.models.RedPacketList;
import io.almezo.personal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RedPacketFragment extends BaseFragment
        implements View.OnClickListener, ItemClickListener {
    public static final String TAG = RedPacketFragment.class.getSimpleName();

    @Override
    public String getTitle() {
        return "红包";
    }

    private View mNoUseHintLayout;
    private View mUsableHintLayout;
    private TextView mUsableCountTv;
    private View mNoUseBtn;
    private View mNoRedPacket;
    /**
     * Price the packets are checked against; a packet's secondValue must not exceed it for the
     * packet to be usable.
     */
    private Double mPrice;
    /**
     * Holds at most one JSON-serialized RedPacket; only index 0 is read on entry, and the list is
     * rewritten on every pick.
     */
    private ArrayList<String> mJsonList;
    /**
     * Packet preselected from the incoming list, or null when the list was empty.
     */
    private RedPacket mRedPacket;
    private Gson mGson = new Gson();

    private ImageView mLoadMore;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    /**
     * Backing list shared with the adapter; after a response it holds every usable packet followed
     * by every unusable one, so adapter positions index straight into it.
     */
    private ArrayList<RedPacket> mList;
    /**
     * Rebuilt from scratch on every successful response, together with mUnUseList.
     */
    private ArrayList<RedPacket> mUsableList;
    private ArrayList<RedPacket> mUnUseList;
    private RedPacketListAdapter mAdapter;

    /**
     * putDouble unboxes Price, so passing null throws a NullPointerException here rather than
     * later.
     */
    public static RedPacketFragment newInstance(Double Price, ArrayList<String> list) {
        RedPacketFragment fragment = new RedPacketFragment();

        Bundle args = new Bundle();
        args.putDouble("Price",Price);
        args.putStringArrayList("List",list);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<RedPacket>();
        mUsableList = new ArrayList<>() ;
        mUnUseList = new ArrayList<>() ;
        mPrice = getArguments().getDouble("Price");
        mJsonList = getArguments().getStringArrayList("List");
        // Extra entries after the first are ignored; an empty list means no packet is preselected.
        if(mJsonList.size()>0){
            mRedPacket = mGson.fromJson(mJsonList.get(0),RedPacket.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_red_packet_list, container, false);
        // Order matters: InitView uses views found by bindViews, and the request callback started
        // by DoRefesh uses both the views and mAdapter.
        bindViews(rootView);
        InitView();
        DoRefesh();
        return rootView;
    }

    private void bindViews(View rootView){
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.red_packet_list);
        mNoUseBtn = rootView.findViewById(R.id.nonuse_btn);
        mNoUseHintLayout = rootView.findViewById(R.id.no_useable_hint_layout);
        mUsableHintLayout = rootView.findViewById(R.id.usable_hint_layout);
        mUsableCountTv = (TextView) rootView.findViewById(R.id.usable_count_tv);
        mLoadMore = (ImageView) rootView.findViewById(R.id.load_img);
        mNoRedPacket = rootView.findViewById(R.id.no_use_layout);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMore);
    }

    private void InitView(){
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new RedPacketListAdapter(getContext(),mList);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mNoUseBtn.setOnClickListener(this);
        mAdapter.setItemClickListener(this);
        // Default state until the response decides whether a preselected packet exists.
        mNoUseBtn.setSelected(true);
    }

    private void DoRefesh(){
        AlmezoVolleyClient.with(this).getRedPacketList("10",0, 999, new AlmezoApiHandler<RedPacketList>() {
            @Override
            public void onSuccess(int statusCode, RedPacketList response) {
                // All three lists are cleared first, so a repeated call never duplicates entries.
                mList.clear();
                mUsableList.clear();
                mUnUseList.clear();
                if(response.items.size()!=0)
                {
                    // A packet is usable if it has no minimum spend or the price reaches it
                    for(RedPacket r : response.items){
                        // Example with mPrice 50.0: secondValue 0 (no minimum) and 30 are usable,
                        // while 60 goes to mUnUseList.
                        if(r.secondValue==0||r.secondValue<=mPrice){
                            r.usable = true ;
                            mUsableList.add(r);
                        }else{
                            r.usable = false ;
                            mUnUseList.add(r);
                        }
                    }
                    // Orders by firstValue, highest first, with ties broken by secondValue, lowest
                    // first; for example (20,50),(10,0),(20,30) becomes (20,30),(20,50),(10,0).
                    Collections.sort(mUsableList, new Comparator<RedPacket>() {
                        @Override
                        public int compare(RedPacket r1, RedPacket r2) {
                            int i = r2.firstValue-(r1.firstValue);
                            if(i==0){
                                i =  r1.secondValue-r2.secondValue;
                            }
                            return i;
                        }
                    });

                    // Same order as the usable group, so unusable packets also list the largest
                    // value first.
                    Collections.sort(mUnUseList, new Comparator<RedPacket>() {
                        @Override
                        public int compare(RedPacket r1, RedPacket r2) {
                            int i = r2.firstValue-(r1.firstValue);
                            if(i==0){
                                i = r1.secondValue-r2.secondValue ;
                            }
                            return i;
                        }
                    });

                    // Only usable packets are matched against the preselected apiID, but the
                    // no-use button is deselected whenever a packet was passed in.
                    if(mRedPacket != null){
                        for (int i = 0; i <mUsableList.size() ; i++) {
                            RedPacket r = mUsableList.get(i);
                            if(r.apiID.equals(mRedPacket.apiID)){
                                r.isSelect = true ;
                            }
                        }
                        mNoUseBtn.setSelected(false);
                    }else{
                        mNoUseBtn.setSelected(true);
                    }
                    // The count and hint layouts are chosen only from the usable group; unusable
                    // packets still appear in the list.
                    if(mUsableList.size()>0){
                        mUsableCountTv.setText(""+mUsableList.size());
                        mUsableHintLayout.setVisibility(View.VISIBLE);
                        mNoUseHintLayout.setVisibility(View.GONE);
                    }else{
                        mNoUseHintLayout.setVisibility(View.VISIBLE);
                        mUsableHintLayout.setVisibility(View.GONE);
                    }

                    // Usable packets are added before unusable ones, and onItemClick relies on
                    // this combined order because it indexes mList with adapter positions.
                    mList.addAll(mUsableList);
                    mList.addAll(mUnUseList);
                    mAdapter.notifyDataSetChanged();
                }
                else{
                    mNoUseHintLayout.setVisibility(View.VISIBLE);
                    mUsableHintLayout.setVisibility(View.GONE);
                    mNoRedPacket.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(int statusCode, String response) {
                // On failure the lists and views keep their previous contents; only a toast is
                // shown.
                showNetworkToast();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Choosing none clears every mark and empties the shared string list, which is how "no
        // packet" is reported back before the back stack is popped.
        if (v == mNoUseBtn){
            for (int i = 0; i <mList.size() ; i++) {
                mList.get(i).isSelect = false ;
            }
            mNoUseBtn.setSelected(true);
            mAdapter.notifyDataSetChanged();
            mJsonList.clear();
            getFragmentManager().popBackStack();

        }

    }

    @Override
    public void onItemClick(View view, int position) {
        RedPacket r = mList.get(position);
        if(r!=null){
            // Only clicks on the item view count; the holder disables that view for unusable
            // packets, so in practice only usable ones reach this point.
            if(view.getId()==R.id.red_packet_item){
                mNoUseBtn.setSelected(false);
                // Clears every other mark so that at most one packet is selected at a time.
                for (int i = 0; i <mList.size() ; i++) {
                    RedPacket red = mList.get(i);
                    red.isSelect = false ;
                }
                r.isSelect = true ;
                mAdapter.notifyDataSetChanged();
                Gson g = new Gson();
                // The picked packet becomes the only entry of the string list, in the same JSON
                // form onCreate reads back.
                String json = g.toJson(r);
                mJsonList.clear();
                mJsonList.add(json);
                getFragmentManager().popBackStack();
            }
        }
    }
}
