/*
 * Shows after a payment a transparent, full-screen dialog that tells the user how many coins were
 * granted and their cash value, with both numbers in red. The value is the coin count divided by
 * 10. Tapping the background or the cancel button closes the dialog.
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

/**
 * 方法描述: 支付成功后弹出的提示Dialog
 */
public class AfterPayDialog extends Dialog implements View.OnClickListener {
    private View mBgView;
    private View mCancel;
    private TextView mContent;

    public AfterPayDialog(Context context, int num) {
        super(context, R.style.TransparentDialog);
        setContentView(R.layout.dialog_after_pay);
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lay.x = width;
        lay.y = 0;
        setParams(lay);
        mBgView = findViewById(R.id.background);
        mCancel = findViewById(R.id.btn_cancel);
        mContent = (TextView) findViewById(R.id.content_tv);
        // "##.#" keeps at most one decimal and drops a trailing zero: num 25 gives "2.5" and num
        // 30 gives "3".
        DecimalFormat format = new DecimalFormat("##.#");
        // The same String.valueOf form as the concatenation below, so the span offsets match the
        // text, including any minus sign.
        String numStr = num + "";
        String money = format.format(num / 10.0);
        String start = "送您";
        String mid = "阡陌币,下次可抵扣";
        String end = "元";
        // For num 25 the text is "送您25阡陌币,下次可抵扣2.5元". start is 2 characters and mid is 9, so the
        // first span covers 2 to 4 ("25") and the second covers 13 to 16 ("2.5").
        SpannableStringBuilder style1 = new SpannableStringBuilder(start + num + mid + money + end);
        style1.setSpan(new ForegroundColorSpan(Color.parseColor("#e33030")), start.length(),
                start.length() + numStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style1.setSpan(new ForegroundColorSpan(Color.parseColor("#e33030")),
                start.length() + numStr.length() + mid.length(),
                start.length() + numStr.length() + mid.length() + money.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mContent.setText(style1);
        mBgView.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }


    /**
     * Sets the width to the display width and the height to the display height minus the top of
     * the visible frame, used as the status bar height.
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
        // A tap on the background and a tap on the cancel button both close the dialog.
        if (v.getId() == R.id.background || v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }
}
