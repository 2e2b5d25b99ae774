/*
 * Shows all reviews of one product in a paged list. The product ID comes from the arguments set by
 * newInstance. Each resume reloads from offset 0, and scrolling near the end fetches the next page
 * at an offset equal to the number of reviews already held. mIsLoadingMore keeps a single request
 * in flight, and mNoMoreItems stops scroll paging once a page comes back empty. Tapping one of a
 * review's four picture slots opens an image viewer on that review's pictures, starting at the
 * tapped slot.
 */
package io.almezo.product.market;

import android.content.Intent;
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
import android.support.v7.widget.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.models.OrderRemarkList;
import io.almezo.models.RemarkBean;
import io.almezo.search.R;

import java.util.ArrayList;

public class ReviewAllFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "RemarksFragment";
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private View mAddLoadLayout;
    private ImageView mAddLoadImg;
    private View mLoadMoreHintView;
    private ImageView mLoadMoreImg;
    private ReviewAllAdapter mAdapter;
    /**
     * The adapter shares this list by reference, so it is changed only in the response handler,
     * which then notifies the adapter.
     */
    private ArrayList<RemarkBean> RemarksList = new ArrayList<>();
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;
    private String mProductID;

    /**
     * onCreate reads the ProductID argument, so the fragment must be created here; getArguments
     * would return null without it.
     */
    public static ReviewAllFragment newInstance(String productID) {

        ReviewAllFragment fragment = new ReviewAllFragment();
        Bundle args = new Bundle();
        args.putString("ProductID", productID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductID = getArguments().getString("ProductID");
        // The adapter exists before the views do, so setupViews and attachListeners can use it
        // during onCreateView.
        mAdapter = new ReviewAllAdapter<RemarkBean>(this.getContext(), RemarksList);

    }

    @Override
    public String getTitle() {
        return "全部评论";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads the first page, unless a request is already running,
        // in which case this call does nothing.
        getData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_review_all, container, false);

        // bindViews must run before attachListeners, because the scroll listener reads
        // mLayoutManager, which setupViews assigns.
        bindViews(rootView);
        attachListeners();

        return rootView;
    }

    private void bindViews(View mRootLayout) {
        // 绑定recyclerview
        mRecyclerView = (RecyclerView) mRootLayout.findViewById(R.id.review_list);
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

    private void setupViews() {
        // Declares that the list's own size does not depend on its contents, so data changes need
        // no relayout of the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        // 设置Item增加、移除动画
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(animator);
    }

    private void attachListeners() {
        mAdapter.setItemClickListener(this);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                // Loads when the last visible row is within two of the end. For example, with 20
                // rows a last visible index of 18 or 19 asks for more. The flags stop repeat
                // requests until the response arrives, and stop all requests after an empty page.
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    getData(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void getData(boolean forceRefresh) {
        if (!mIsLoadingMore) {
            if (forceRefresh) {
                // A refresh turns paging back on even if an earlier empty page had stopped it.
                mNoMoreItems = false;
            }
            mIsLoadingMore = true;
            int offset = RemarksList.size();
            if (forceRefresh) {
                mAddLoadLayout.setVisibility(View.VISIBLE);
                // A refresh asks from offset 0 and shows the top loading layout, while paging
                // shows the bottom hint instead.
                offset = 0;
            } else {
                mLoadMoreHintView.setVisibility(View.VISIBLE);
            }

            AlmezoVolleyClient.with(getContext()).getProductReviews(mProductID, offset,
                    new AlmezoApiHandler<OrderRemarkList>() {
                        @Override
                        public void onSuccess(int statusCode, OrderRemarkList response) {
                            mIsLoadingMore = false;
                            if (forceRefresh) {
                                mAddLoadLayout.setVisibility(View.GONE);
                                // Old reviews are cleared only when the new first page arrives, so
                                // they stay on screen while the reload runs.
                                RemarksList.clear();
                            } else {
                                mLoadMoreHintView.setVisibility(View.GONE);
                            }

                            // A null or empty page is the end: scrolling asks for no more pages.
                            mNoMoreItems = response == null || response.items.size() == 0;
                            if (response != null && response.items.size() != 0) {
                                RemarksList.addAll(response.items);
                            }

                            mAdapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            // Only the loading flag is cleared, so a later scroll or resume can
                            // retry. The list and mNoMoreItems stay as they were.
                            mIsLoadingMore = false;
                        }
                    });
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The tapped view's id names one of four picture slots, and its number 0 to 3 becomes the
        // starting index in the viewer. The review's pictureList must be non-null.
        if (view.getId() == R.id.img_0) {
            ImageClicked(RemarksList.get(position).pictureList, 0);
        }
        if (view.getId() == R.id.img_1) {
            ImageClicked(RemarksList.get(position).pictureList, 1);
        }
        if (view.getId() == R.id.img_2) {
            ImageClicked(RemarksList.get(position).pictureList, 2);
        }
        if (view.getId() == R.id.img_3) {
            ImageClicked(RemarksList.get(position).pictureList, 3);
        }
    }

    /**
     * 评论图片查看
     *
     * @param urlStr 以逗号分隔的图片地址
     * @param order  选中图片的序号
     */
    public void ImageClicked(String urlStr, int order) {
        // Splits the comma-separated addresses into a list, for example "a.jpg,b.jpg" gives two
        // entries. The list and the chosen index go to startIntent in an intent matched by its
        // action string.
        String[] list = urlStr.split(",");
        ArrayList<String> urls = new ArrayList<String>();
        for (String s : list) {
            urls.add(s);
        }
        Intent intent = new Intent("io.almezo.search.image.show");
        intent.putStringArrayListExtra("UrlList", urls);
        intent.putExtra("Index", order);
        startIntent(intent);
    }
}
