/*
 * Builds a title-less dialog in onCreateDialog and routes both of its buttons to onClick. That
 * method always dismisses the dialog and, for login, opens the login screen sliding up from the
 * bottom.
 */
package io.almezo.schoolandroid.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.Window;

import io.almezo.schoolandroid.R;

/**
 * Login prompt added by the delegates: cancel closes it, login closes it and starts LoginActivity
 * from the Activity, so the result reaches MainActivity under REQUEST_CODE_LOGIN.
 */
public class LoginDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chat_login);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        dialog.findViewById(R.id.login_btn).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The activity is read before dismiss(), since getActivity() may return null once the
        // fragment is removed.
        Activity activity = getActivity();
        dismiss();
        if (v.getId() == R.id.login_btn) {
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), LoginActivity.REQUEST_CODE_LOGIN);
            // Slides in from the bottom, matching LoginActivity's slide-out to the bottom when it
            // closes.
            activity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
        }
    }
}
