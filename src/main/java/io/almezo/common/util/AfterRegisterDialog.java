/*
 * Shows after registration the same transparent, full-screen coin message as AfterPayDialog, with
 * wording about an order. It has no click handling of its own: the background and cancel button
 * respond only once setListener is given a listener, and that listener must close the dialog
 * itself.
 */
package io.almezo.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.almezo.common.R;

import java.text.DecimalFormat;

public class AfterRegisterDialog extends Dialog {
    private View mBgView;
    private View mCancel;
    private TextView mContent;

    public AfterRegisterDialog(Context context, int num) {
        super(context, R.style.TransparentDialog);
        setContentView(R.layout.dialog_after_register);
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lay.x = width;
        lay.y = 0;
        setParams(lay);
        mBgView = findViewById(R.id.background);
        mCancel = findViewById(R.id.btn_cancel);
        mContent = (TextView) findViewById(R.id.content_tv);
        // The coin count divided by 10 with at most one decimal, so num 100 gives "10" and num 15
        // gives "1.5".
        DecimalFormat format = new DecimalFormat("##.#");
        String numStr = num + "";
        String money = format.format(num / 10.0);
        String start = "送您";
        String mid = "阡陌币,下单可抵扣";
        String end = "元";
        // mid is 9 characters as in the payment dialog, so for num 100 the red spans cover 2 to 5
        // ("100") and 14 to 16 ("10").
        SpannableStringBuilder style1 = new SpannableStringBuilder(start + num + mid + money + end);
        style1.setSpan(new ForegroundColorSpan(Color.parseColor("#e33030")), start.length(),
                start.length() + numStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style1.setSpan(new ForegroundColorSpan(Color.parseColor("#e33030")),
                start.length() + numStr.length() + mid.length(),
                start.length() + numStr.length() + mid.length() + money.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mContent.setText(style1);
    }

    /**
     * Sets the width to the display width and the height to the display height minus the top of
     * the visible frame.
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

    /**
     * Call this after construction; until then taps on the background and the cancel button do
     * nothing.
     */
    public void setListener(View.OnClickListener listener){
        mBgView.setOnClickListener(listener);
        mCancel.setOnClickListener(listener);
    }

}
