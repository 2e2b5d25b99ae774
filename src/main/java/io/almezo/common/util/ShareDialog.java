/*
 * Full-screen share dialog with a title and four clickable views. The constructor inflates the
 * layout and sizes the window. It then wires each of the four views to this dialog's onClick,
 * which dismisses the dialog for the background or close view. Every click, including those two,
 * is then passed on to an optional outside listener.
 */
package io.almezo.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.almezo.common.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private View.OnClickListener mListener;
    private View mBgView;
    private View mCancel;
    private View mSession;
    private View mTimeline;
    private TextView mTitle;

    public ShareDialog(Context activity, String title){
        // The TransparentDialog style supplies the dialog's look; the sizing below only sets
        // position and dimensions.
        super(activity,R.style.TransparentDialog);
        setContentView(R.layout.dialog_share);
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // x is set to the screen width and y to 0 before setParams fills in the width and height.
        lay.x = width;
        lay.y = 0;
        setParams(lay);

        mBgView = findViewById(R.id.background);
        mCancel = findViewById(R.id.action_close);
        mSession = findViewById(R.id.session_bt);
        mTimeline = findViewById(R.id.time_line_bt);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(title);

        mBgView.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mSession.setOnClickListener(this);
        mTimeline.setOnClickListener(this);
    }

    private void setParams(WindowManager.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        Rect rect = new Rect();
        View view = getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);

        // Height is the screen height minus the top of the window's visible display frame as read
        // at this moment, so the dialog stops at that offset from the top of the screen.
        lay.height = dm.heightPixels - rect.top; //此处用来设置dialog高度
        lay.width = dm.widthPixels;
    }

    @Override
    public void onClick(View v) {

        // Only the background and close views dismiss; the two share buttons leave the dialog open
        // unless the listener closes it.
        if(v.getId() == R.id.background || v == mCancel){
            dismiss();
        }
        // Until SetOnClickListener is called, clicks only trigger the dismiss above.
        if(mListener != null){
            mListener.onClick(v);
        }
    }

    public void SetOnClickListener(View.OnClickListener listener){
        this.mListener = listener;
    }
}
