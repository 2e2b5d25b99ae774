/*
 * Builds and shows a simple hint dialog from dialog_default_hint, showing the stored message with
 * confirm and cancel buttons. Each show call creates a new AppCompatDialog, so calling it twice
 * opens two dialogs. Confirm calls handler.onConfirm and then closes the dialog, cancel only
 * closes it, and the back key also closes it because the dialog is cancelable.
 */
package io.almezo.common.util;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.almezo.common.R;

public class MyAlertDialog {
    private Context mContext;
    private String mHintStr;

    public MyAlertDialog(Context context, String hint) {
        mContext = context;
        mHintStr = hint;
    }

    public void show(final DialogHandler handler) {
        final AppCompatDialog dialog = new AppCompatDialog(mContext);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_hint);
        dialog.setCancelable(true);
        TextView textView = (TextView) dialog.findViewById(R.id.hint_content);
        textView.setText(mHintStr);
        final View confirm = dialog.findViewById(R.id.btn_confirm);
        final View cancel = dialog.findViewById(R.id.btn_cancel);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler runs before the dismiss, and a null handler fails only when confirm
                // is tapped.
                if (v.getId() == confirm.getId()) {
                    handler.onConfirm();
                    dialog.dismiss();
                }
                if (v.getId() == cancel.getId()) {
                    dialog.dismiss();
                }
            }
        };
        confirm.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        dialog.show();
    }
}
