/*
 * Shows a transparent dialog built from the dialog_personal_qmb_guide layout, which closes when
 * its background view is tapped. The constructor sets the window's x offset to the display width
 * and y to 0, then sizes the window to the full screen width and to the height below the visible
 * frame's top.
 */
package io.almezo.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class PersonalQmbGuideDialog extends Dialog implements View.OnClickListener{

    private View mBgView;

    public PersonalQmbGuideDialog(Context context) {
        super(context, R.style.TransparentDialog);
        setContentView(R.layout.dialog_personal_qmb_guide);
        WindowManager.LayoutParams lay = getWindow().getAttributes();

        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lay.x = width;
        lay.y = 0;
        setParams(lay);
        mBgView = findViewById(R.id.background);
        mBgView.setOnClickListener(this);
    }
    private void setParams(WindowManager.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        // Height is the display height minus the visible frame's top, e.g. 1920 - 72 = 1848
        // pixels.
        lay.height = dm.heightPixels - rect.top;
        lay.width = dm.widthPixels;
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.background) {
            dismiss();
        }
    }
}
