/*
 * Update prompt dialog that shows a version title and release notes, and offers to dismiss or to
 * download. In forced mode, the bottom layout is hidden and dismiss clicks are ignored. Download
 * then also finishes the host activity. Outside forced mode, dismissing records the current
 * version in the "QM" preferences under NotHintVersion.
 */
package io.almezo.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.almezo.common.R;
import io.almezo.models.Version;

public class UpdateDialog extends Dialog implements View.OnClickListener{

    public static final String DOWNLOAD_URL = "https://downloads.example/download/app.apk";
    private View mBgView;
    private View mCancel;
    private View mDown;
    private TextView mTitle;
    private TextView mContent;
    private boolean mForce;
    private String mCurrentVersion ;
    private View mBottomLayout;
    /**
     * The activity is kept for preferences, for starting the download intent and, in forced mode,
     * for finishing it.
     */
    private Activity context;

    public UpdateDialog(Activity activity,Version version,String currentVersion,boolean force){
        super(activity, R.style.TransparentDialog);
        setContentView(R.layout.dialog_gengxin_new);
        context = activity;
        mForce = force;
        mCurrentVersion = currentVersion;
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lay.x = width;
        lay.y = 0;
        setParams(lay);

        mBgView = findViewById(R.id.background);
        mCancel = findViewById(R.id.btn_cancel);
        mDown = findViewById(R.id.action_down);
        mBottomLayout = findViewById(R.id.bottom_layout);

        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.version_content);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("V"+ version.currentVersion + " 更新提示");
        // A null introduction is replaced by a fixed three-line placeholder text.
        mContent.setText(version.introduction == null ? "1.\n2.\n3." : version.introduction);
        // Hiding the bottom layout is the only visual change for a forced update; the click
        // handling below enforces the rest.
        if(mForce){
            mBottomLayout.setVisibility(View.GONE);
        }

        mBgView.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mDown.setOnClickListener(this);
    }

    private void setParams(WindowManager.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        Rect rect = new Rect();
        View view = getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);

        // Same sizing as the share dialog: full screen width, and the height reduced by the top of
        // the visible display frame.
        lay.height = dm.heightPixels - rect.top; //此处用来设置dialog高度
        lay.width = dm.widthPixels;
    }

    @Override
    public void onClick(View v) {

        // In forced mode, the background and cancel views do nothing, so the dialog cannot be
        // closed this way.
        if(v.getId() == R.id.background || v.getId() == R.id.btn_cancel){
            if(mForce){
                return;
            }
            SharedPreferences sp = context.getSharedPreferences("QM", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("NotHintVersion",mCurrentVersion);
            // commit writes synchronously before the dialog is dismissed.
            editor.commit();
            dismiss();
        }
        // Checked separately from the cancel branch, but a view id can match only one of the two
        // branches.
        if(v.getId() == R.id.action_down){

            Uri uri = Uri.parse(DOWNLOAD_URL );
            Intent intent = new Intent(Intent.ACTION_VIEW,uri );
            context.startActivity(intent);
            dismiss();
            // In forced mode, the host activity is finished after the download page is opened.
            if(mForce){
                context.finish();
            }
        }
    }

}
