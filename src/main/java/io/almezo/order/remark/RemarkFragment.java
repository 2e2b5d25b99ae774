/*
 * Lets the user review each product of an order: it fills a list from
 * OrderRemark.getRemarksProductList, shows it through OrderRemarksAdapter, and receives
 * picture-slot clicks back through onItemClick. A slot click records the row and slot in mPosition
 * and mIndex and opens the gallery. The chosen picture is then uploaded, and the returned URL is
 * written into that row's imgList. The submit menu item runs Check and posts every row that has
 * text. isUploadFinished allows one upload at a time, which keeps mPosition and mIndex valid for
 * the upload callback.
 */
package io.almezo.order.remark;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.common.ItemClickListener;
import io.almezo.common.PermissionUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.models.AssetResult;
import io.almezo.models.OrderRemark;
import io.almezo.models.OrderRemarkList;
import io.almezo.models.RemarkBean;
import io.almezo.models.Result;
import io.almezo.order.OrderFragment;
import io.almezo.order.R;

import java.util.ArrayList;

/**
 * 订单评论
 */

public class RemarkFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "RemarksFragment";

    private OrderRemarksAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private ArrayList<RemarkBean> RemarksList = new ArrayList<>();
    private String mOrderID;
    private ArrayList<String> resultList;

    /**
     * One request code per picture slot, so onActivityResult can tell which gallery launch
     * returned; the slot itself is read from mIndex.
     */
    private static final int RC_PIC1 = 12301;
    private static final int RC_PIC2 = 12302;
    private static final int RC_PIC3 = 12303;
    private static final int RC_PIC4 = 12304;
    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on this value.
     */
    private static int mRequestCode = 1;
    private int mPosition;//记录上传图片的位置

    /**
     * Set false while an upload runs and back to true in its callback; onItemClick rejects slot
     * clicks in between.
     */
    private boolean isUploadFinished = true;//图片是否上传完毕

    private int mIndex = -1;//记录那个上传位置变化

    /**
     * Both arguments are needed: onCreate reads them back from the Bundle, and the list comes back
     * as a string list that gets "OK" after a successful submit.
     */
    public static RemarkFragment newInstance(String orderID, ArrayList list) {
        RemarkFragment fragment = new RemarkFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_ORDER_ID, orderID);
        args.putSerializable("ResultList", list);
        fragment.setArguments(args);
        return fragment;
    }

    public RemarkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mOrderID = getArguments().getString(OrderFragment.ARG_ORDER_ID);
        this.resultList = getArguments().getStringArrayList("ResultList");

        // The adapter is given RemarksList before it is filled and keeps that same list object, so
        // the addAll below reaches it without a new adapter.
        this.mAdapter = new OrderRemarksAdapter(getContext(), this, RemarksList);
        RemarksList.addAll(OrderRemark.getRemarksProductList());
        mAdapter.notifyDataSetChanged();
        // Required for onCreateOptionsMenu to be called, which adds the submit item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public String getTitle() {
        return "评价";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remark, container, false);
        // bindViews sets the adapter and attachListeners registers this fragment as the click
        // listener, both before the view is returned and the first holders are created.
        bindViews(rootView);
        attachListeners();
        return rootView;
    }

    private void bindViews(View mRootLayout) {
        mRecyclerView = (RecyclerView) mRootLayout.findViewById(R.id.remark_list);
        setupViews();
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // 默认动画效果
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void attachListeners() {
        mAdapter.setItemClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the img_0 branch of onItemClick asks for this permission, so a grant opens the
        // gallery for slot 0 with RC_PIC1; mPosition and mIndex were set before the request.
        if (requestCode == mRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(OrderFragment.ACTION_GALLERY);
                startIntentForResult(intent, RC_PIC1);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Each branch refuses the click while an upload runs, then stores the row and slot for
        // uploadAndSet and starts the gallery with that slot's request code. The img_0 branch
        // returns early when PermissionUtil.checkPermissions reports false, which leaves the
        // launch to onRequestPermissionsResult.
        if (view.getId() == R.id.img_0) {
            if (!isUploadFinished) {
                Toast.makeText(getContext(), "图片正在上传，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            mPosition = position;
            mIndex = 0;
            if (!PermissionUtil.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,mRequestCode,this)){return;}
            Intent intent = new Intent(OrderFragment.ACTION_GALLERY);
            startIntentForResult(intent, RC_PIC1);
        }
        if (view.getId() == R.id.img_1) {
            if (!isUploadFinished) {
                Toast.makeText(getContext(), "图片正在上传，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            mPosition = position;
            mIndex = 1;
            Intent intent = new Intent(OrderFragment.ACTION_GALLERY);
            startIntentForResult(intent, RC_PIC2);
        }
        if (view.getId() == R.id.img_2) {
            if (!isUploadFinished) {
                Toast.makeText(getContext(), "图片正在上传，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            mPosition = position;
            mIndex = 2;
            Intent intent = new Intent(OrderFragment.ACTION_GALLERY);
            startIntentForResult(intent, RC_PIC3);
        }
        if (view.getId() == R.id.img_3) {
            if (!isUploadFinished) {
                Toast.makeText(getContext(), "图片正在上传，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            mPosition = position;
            mIndex = 3;
            Intent intent = new Intent(OrderFragment.ACTION_GALLERY);
            startIntentForResult(intent, RC_PIC4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four request codes take the same path: only the first path in the "Images" extra is
        // used, and it goes to the slot in mIndex; cancelled or empty picks change nothing.
        if (requestCode == RC_PIC1 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);

                uploadAndSet(filePath, mIndex);
            }
        }
        if (requestCode == RC_PIC2 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mIndex);
            }
        }
        if (requestCode == RC_PIC3 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mIndex);
            }
        }
        if (requestCode == RC_PIC4 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mIndex);
            }
        }
    }

    /**
     * 上传图片并且设置显示
     */
    private void uploadAndSet(final String file, final int index) {
        // The path returned by ImgUtil.getImgPath is what the task uploads, not the picked file.
        ImgUtil imgUtil = new ImgUtil(getActivity());
        String compressPath = imgUtil.getImgPath(file);
        // Cleared before the task starts, so no other slot click can change mPosition or mIndex
        // until onPostExecute runs.
        isUploadFinished = false;
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "/upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<AssetResult>() {
            @Override
            public void onPostExecute(AssetResult result) {
                if (result != null) {
                    // mPosition still names the row that was clicked, because onItemClick refuses
                    // clicks while isUploadFinished is false.
                    final RemarkBean rb = RemarksList.get(mPosition);
                    Log.e("评价内容", rb.content + "," + rb.orderProduct.productName);
                    Log.e("位置", "," + index);
                    // A slot that already holds a URL is replaced: the old entry at that index is
                    // removed and the new URL is inserted at the same index. Example: with imgList
                    // [a, b] and slot 1, size 2 >= 2, so the remove gives [a] and add(1) gives [a,
                    // url]. With slot 2 and [a, b], nothing is removed and the URL is appended,
                    // giving [a, b, url]. Bind shows at most one slot past the filled ones, so a
                    // clicked slot index is at most the list size.
                    if (index == 0) {
                        if (rb.imgList.size() >= 1) {
                            rb.imgList.remove(0);
                        }
                        rb.imgList.add(mIndex, result.url);
                        mAdapter.notifyDataSetChanged();
                    }
                    if (index == 1) {
                        if (rb.imgList.size() >= 2) {
                            rb.imgList.remove(1);
                        }
                        rb.imgList.add(mIndex, result.url);
                        mAdapter.notifyDataSetChanged();
                    }
                    if (index == 2) {
                        if (rb.imgList.size() >= 3) {
                            rb.imgList.remove(2);
                        }
                        rb.imgList.add(mIndex, result.url);
                        mAdapter.notifyDataSetChanged();
                    }
                    if (index == 3) {
                        if (rb.imgList.size() >= 4) {
                            rb.imgList.remove(3);
                        }
                        rb.imgList.add(mIndex, result.url);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Reset whether or not the upload returned a result, so a failed upload does not
                // lock the slots.
                isUploadFinished = true;
            }
        });
        // Runs on the thread pool executor rather than the default serial one, so it does not wait
        // behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }

    //图片上传检测
    private boolean Check() {
        // Validates all rows and, as a side effect, writes each row's imgList into pictureList as
        // a comma-joined string: [u1, u2] becomes "u1,u2" and an empty list becomes "". A row with
        // pictures but no text fails first; otherwise at least one row must have text.
        boolean isRight = false;
        boolean hasText = false;//是否 有文字
        boolean picturesHaveText = true;//图片上传检测,有图片就要有字
        for (RemarkBean rb : RemarksList) {
            if (!TextUtils.isEmpty(rb.content)) {
                hasText = true;
            }
            if ((rb.imgList.size() > 0) && TextUtils.isEmpty(rb.content)) {
                picturesHaveText = false;
            }

            String s = "";
            for (int i = 0; i < rb.imgList.size(); i++) {
                if (i == 0) {
                    s = s + rb.imgList.get(i);
                } else {
                    s = s + "," + rb.imgList.get(i);
                }
            }
            rb.pictureList = s;
        }

        // The picture rule is reported before the missing-text rule, so only one toast shows.
        if (!picturesHaveText) {
            Toast.makeText(getActivity(), "图片要配上文字说明", Toast.LENGTH_SHORT).show();
            isRight = false;
        } else if (!hasText) {
            Toast.makeText(getActivity(), "请先评价一条商品", Toast.LENGTH_SHORT).show();
            isRight = false;
        } else if (hasText && picturesHaveText) {
            isRight = true;
        }
        return isRight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Check()) {
            // Only rows with text are sent, and Check filled their pictureList just above.
            OrderRemarkList upList = new OrderRemarkList();
            for (RemarkBean rb : RemarksList) {
                if (!TextUtils.isEmpty(rb.content)) {
                    upList.items.add(rb);
                }
            }

            AlmezoVolleyClient.with(this).postRemark(this.mOrderID, upList, new AlmezoApiHandler<Result>() {
                @Override
                public void onSuccess(int statusCode, Result response) {
                    //上传成功回调
                    if (RemarkFragment.this.resultList != null) {
                        // resultList is null when the arguments held no list; otherwise "OK" is
                        // appended before the fragment leaves.
                        RemarkFragment.this.resultList.add("OK");
                    }
                    Toast toast = Toast.makeText(getActivity(), "提交成功! +" + response.jf + "阡陌币", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    OrderRemark.Reset();
                    RemarkFragment.this.getFragmentManager().popBackStack();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // getActivity is null once the fragment is detached, and the toast is skipped
                    // then.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "提交失败，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The super result is returned whether or not a submit was started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This menu's item is the submit action; onOptionsItemSelected treats any selected item as
        // submit.
        inflater.inflate(R.menu.menu_remark_submit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
