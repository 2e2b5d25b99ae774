/*
 * Shows the signed-in user's avatar and nickname, loaded from the server each time the view is
 * built, and lets the user change either one or log out. The loaded User is kept in mUser and is
 * also saved to DataStore and AppState.User. The avatar and nickname actions do nothing until that
 * user has arrived. A new avatar is picked through an image intent once the storage permission is
 * granted; it is then compressed and uploaded, and its URL is sent as the user's logo. A nickname
 * edit shows at once, is sent to the server and is reverted on failure, while logout asks for
 * confirmation in a dialog before sending a logout intent.
 */
package io.almezo.personal.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.data.DataStore;
import io.almezo.models.AssetResult;
import io.almezo.models.User;
import io.almezo.personal.PersonalFragment;
import io.almezo.personal.R;

import java.util.ArrayList;

import static android.app.Activity.RESULT_OK;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PersonalSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PersonalSettingsFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PersonalSettingsFragment";

    private ImageView mPersonImg;
    /**
     * Rows the user taps to change the avatar, change the nickname or log out; onClick compares
     * the tapped view against them.
     */
    private View mPersonLogoButton;
    private View mNickNameButton;
    private View mLogout;
    /**
     * User loaded by getData and null until that call succeeds; the nickname and avatar flows
     * change it in place before saving it again.
     */
    private User mUser;
    private TextView mTextNickname;


    @Override
    public String getTitle() {
        return "账户设置";
    }

    public PersonalSettingsFragment() {
        // Required empty public constructor
    }

    public static PersonalSettingsFragment newInstance() {
        PersonalSettingsFragment fragment = new PersonalSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_personal_set, container, false);
        mPersonImg = (ImageView) rootView.findViewById(R.id.person_logo_iv);
        mTextNickname = (TextView) rootView.findViewById(R.id.nick_name_tv);
        mNickNameButton = rootView.findViewById(R.id.nick_name_btn);
        mPersonLogoButton = rootView.findViewById(R.id.person_logo_btn);
        mLogout = rootView.findViewById(R.id.logout_btn);

        mNickNameButton.setOnClickListener(this);
        mPersonLogoButton.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        // The user is requested every time the view is created, and the labels fill in when the
        // reply arrives.
        getData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void getData() {
        AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode,User response){
                // The loaded user replaces the stored copy and the app-wide AppState.User, and
                // becomes the object that the edit flows change.
                DataStore.from(getActivity()).StoreUser(response);
                AppState.User = response;
                mUser = response;
                // A missing nickname shows placeholder text instead of an empty label.
                if (response.nickname!=null){
                    mTextNickname.setText(response.nickname);
                }else {
                    mTextNickname.setText("未填写昵称");
                }
                String logoUrl = null;
                if (response.logo != null){
                    // The small-size suffix is added to the logo URL; with no logo, the bundled
                    // default picture is loaded instead.
                    logoUrl = response.logo + AppState.PICTURE_SMALL;
                }
                // The answer can arrive after the screen was left; with no context Glide cannot load.
                if (getContext() == null) return;
                if (logoUrl != null){
                    Glide.with(getContext()).load(logoUrl).into(mPersonImg);
                }else {
                    Glide.with(getContext()).load(R.drawable.qm_logo_user).into(mPersonImg);
                }

            }

            @Override
            public void onFailure(int statusCode,String response){

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the code that getPermission uses.
        switch (requestCode){
            case 1:
                // On a grant the picker opens straight away, finishing the avatar tap that stopped
                // to wait for the permission.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent("io.almezo.personal.image");
                    startIntentForResult(intent,PersonalFragment.RC_PERSON_IMG);
                }else{
                    // Otherwise, if the permission is still not granted, the request is made again
                    // through the activity with the same code 1.
                    if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest
                            .permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(getActivity(),new String[]{android
                                .Manifest.permission.READ_EXTERNAL_STORAGE},1);
                    }
                }
                break;
        }

    }

    /**
     * Asks only when the permission is missing, using the fragment's own requestPermissions, so
     * the answer arrives in onRequestPermissionsResult under code 1.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},1);
        }
    }

    @Override
    public void onClick(View v) {
        // The avatar and nickname edits need the loaded user: before it arrives, or when it failed,
        // their taps do nothing.
        if (v == mPersonLogoButton && mUser != null){
            getPermission();
            // Without the permission the picker opens from onRequestPermissionsResult once granted.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return;
            Intent intent = new Intent("io.almezo.personal.image");
            startIntentForResult(intent,PersonalFragment.RC_PERSON_IMG);
        }

        // Logout goes through a confirmation dialog, and only its confirm button sends the logout
        // intent.
        if (v == mLogout){
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_logout_hint);
            dialog.setCancelable(true);
            final View confirm = dialog.findViewById(R.id.btn_confirm);
            final View cancel = dialog.findViewById(R.id.btn_cancel);
            View.OnClickListener listener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // One listener serves both dialog buttons and tells them apart by view id.
                    if (v.getId() == confirm.getId()){
                        Intent intent = new Intent("io.almezo.personal.logout");
                        startIntent(intent);
                        dialog.dismiss();
                    }
                    if (v.getId() == cancel.getId()){
                        dialog.dismiss();
                    }
                }
            };
            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            dialog.show();
        }

        // This row is matched by view id, while the other two rows are matched by the view object
        // itself.
        if (v.getId() == mNickNameButton.getId() && mUser != null){
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.setContentView(R.layout.dialog_personal_edit_nickname);
            dialog.setTitle("编辑昵称");
            dialog.setCancelable(true);
            dialog.show();
            final EditText editText = (EditText) dialog.findViewById(R.id.et1);
            // The field starts with the current nickname so the user edits it instead of retyping
            // it.
            editText.setText(mUser.nickname);
            View btn = dialog.findViewById(R.id.confirm_btn);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    String nickname = editText.getText().toString().trim();
                    // The input is trimmed first, so a field of only spaces counts as empty and
                    // shows the toast instead of being sent.
                    if (!nickname.equals("")){
                        // Kept so that onFailure can restore both the label and the user object.
                        final String oldNickname = mUser.nickname;
                        mTextNickname.setText(nickname);
                        // The label and the in-memory user change at once, before the server
                        // answers, and change back if it refuses.
                        mUser.nickname = mTextNickname.getText().toString();
                        AlmezoVolleyClient.with(PersonalSettingsFragment.this)
                                .updateUserNickname(mUser.nickname,new AlmezoApiHandler<User>() {
                            @Override
                            public void onSuccess(int statusCode,User result) {
                                // Only a success reply saves the changed user and closes the
                                // dialog; on failure the dialog stays open with the typed text.
                                DataStore.from(getActivity()).StoreUser(mUser);
                                AppState.User = mUser;

                                dialog.dismiss();
                            }

                            @Override
                            public void onFailure(int statusCode,String response) {
                                mUser.nickname = oldNickname;
                                // A null old nickname brings back the same placeholder that
                                // getData shows.
                                mTextNickname.setText(oldNickname != null ? oldNickname : "未填写昵称");
                            }
                        });
                    }else{
                        if (getContext() != null){
                            Toast.makeText(getContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
            View cancel = dialog.findViewById(R.id.cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a successful result for the avatar picker's code is handled here, and only the
        // first returned path is used.
        if (resultCode == RESULT_OK && requestCode == PersonalFragment.RC_PERSON_IMG){
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0){
                final String imgPath = list.get(0); //获取选择的图片路径

                ImgUtil imgUtil = new ImgUtil(getActivity());
                // The compressed copy is what gets uploaded, while the original path is used for
                // the preview.
                String compressPath = imgUtil.getImgPath(imgPath);

                final UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL +
                        "/upload?fileType=Picture");
                task.setPostExecuteListener(new AsyncTaskListener<AssetResult>() {
                    @Override
                    public void onPostExecute(AssetResult result){
                        if (result !=null){
                            // mUser.logo takes the new URL as soon as the upload returns;
                            // updateUserAsset then sends that URL, and only its success saves the
                            // user to DataStore and AppState.
                            mUser.logo = result.url;
                            // The preview shows the picked local file right away instead of
                            // waiting for the uploaded image, unless the screen was left meanwhile.
                            if (getActivity() != null)
                                Glide.with(PersonalSettingsFragment.this).load("file:" + imgPath ).into
                                        (mPersonImg);

                            AlmezoVolleyClient.with(PersonalSettingsFragment.this)
                                    .updateUserAsset(mUser.logo,new AlmezoApiHandler<User>() {
                                        @Override
                                        public void onSuccess(int statusCode,User result) {
                                            DataStore.from(getActivity()).StoreUser(mUser);
                                            AppState.User = mUser;
                                        }

                                        @Override
                                        public void onFailure(int statusCode,String response) {
                                        }
                                    });

                        }
                    }

                });
                // Uploads the compressed path on the shared thread pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
            }
        }

        // The base class is called after this handling, for every request and result code.
        super.onActivityResult(requestCode,resultCode,data);
    }
}
