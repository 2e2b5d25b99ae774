/*
 * Shows a transparent, full-screen dialog that lists red packets in a RecyclerView. After the
 * first layout pass, the list is held at its measured width and its height is capped at 200dp. The
 * "get now" button hands an Intent with ACTION_MY_REDPACKET to the owning fragment and closes the
 * dialog, while the cancel button only closes it. The window size is worked out in setParams while
 * the dialog is being built.
 */
package io.almezo.common.redpacket;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.tencent.mm.opensdk.utils.Log;

import io.almezo.common.BaseFragment;
import io.almezo.common.R;
import io.almezo.common.util.DensityUtils;

import java.util.ArrayList;

/**
 * 领取红包Dialog
 */
public class NewRedPacketDialog extends Dialog implements View.OnClickListener {

    /**
     * Action of the Intent passed to the fragment's startIntent when "get now" is tapped.
     */
    public static final String ACTION_MY_REDPACKET = "io.almezo.discovery.myRedpacket";
    private RecyclerView mRecyclerView;
    private NewRedPacketListAdapter mAdapter;
    private BaseFragment mFragment;
    private View mCancel;
    private View mGetNowBtn;
    private View mListParentLayout;
    /**
     * Makes the global-layout callback resize the list only once; setting new layout params starts
     * another layout pass, which fires the callback again.
     */
    private boolean mIsSet;

    /**
     * The raw list is handed to an adapter that reads its elements as RedPacket, so any other
     * element type fails with a ClassCastException when its row is bound.
     */
    public NewRedPacketDialog(Context context, ArrayList list, BaseFragment fragment) {
        super(context, R.style.TransparentDialog);
        mFragment = fragment;
        setContentView(R.layout.dialog_new_red_packet);
        mRecyclerView = (RecyclerView) findViewById(R.id.dialog_red_packet_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // 去除过度滑动效果
            mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        mListParentLayout = findViewById(R.id.list_parent_layout);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new NewRedPacketListAdapter(context, list);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mListParentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (!mIsSet) {
                            // Measured sizes are used here because they exist only after a layout
                            // pass, which is why the sizing runs in this callback and not in the
                            // constructor.
                            int listWidth = mRecyclerView.getMeasuredWidth();
                            // At a density of 3, 200dp is 600px: a list measured at 900px is cut
                            // to 600px, and one measured at 400px stays at 400px.
                            int height = Math.min(mRecyclerView.getMeasuredHeight(),
                                    DensityUtils.dp2px(context, 200));
                            ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
                            params.width = listWidth;
                            params.height = height;
                            mRecyclerView.setLayoutParams(params);
                            Log.e("aaaaaa2", listWidth + "," + height);
                            mIsSet = true;
                        }
                    }
                });
        // setParams fills in this window's width and height after x and y are set.
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lay.x = width;
        lay.y = 0;
        setParams(lay);
        mCancel = findViewById(R.id.btn_cancel);
        mGetNowBtn = findViewById(R.id.get_now_btn);
        mCancel.setOnClickListener(this);
        mGetNowBtn.setOnClickListener(this);
    }

    /**
     * Sets the width to the full display width and the height to the display height minus the top
     * of the visible frame; a 1920px display with a frame top of 72 gives 1848px.
     */
    private void setParams(WindowManager.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = this.getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        lay.height = dm.heightPixels - statusBarHeight;
        lay.width = dm.widthPixels;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
        if (v.getId() == R.id.get_now_btn) {
            Intent in = new Intent(ACTION_MY_REDPACKET);
            // The dialog depends on the fragment given at construction; a null fragment fails here
            // when the button is tapped.
            mFragment.startIntent(in);
            dismiss();
        }
    }
}
