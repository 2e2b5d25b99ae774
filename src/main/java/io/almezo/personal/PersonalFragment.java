/*
 * Drives the personal-center screen: it inflates a fixed layout, binds its views, and routes each
 * tap to a screen-opening intent or a dialog. Each resume checks connectivity, then reloads the
 * full user profile and the order counts through the API client and writes the results into text
 * views. The profile is also saved to DataStore and published as the shared AppState.User. Static
 * AppState fields hold the QR and invite labels across screens, so they are fetched only while
 * missing. Picking a new avatar returns through onActivityResult, which uploads the image and then
 * records its URL on the user.
 */
package io.almezo.personal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.common.util.DialogHandler;
import io.almezo.common.util.MyAlertDialog;
import io.almezo.data.DataStore;
import io.almezo.models.AssetResult;
import io.almezo.models.OrderCount;
import io.almezo.models.PostModel;
import io.almezo.models.Result;
import io.almezo.models.SysSet;
import io.almezo.models.User;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the buttons wired in attachListeners, so onClick tells them
 * apart by view reference or view id.
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PersonalFragment";
    public static final String NAMESPACE = "io.almezo.personal";
    /**
     * Each action is the package namespace plus a suffix; onClick and the logout dialog hand
     * several of them to startIntent.
     */
    public static final String ACTION_LOGOUT = NAMESPACE + ".logout";
    public static final String ACTION_SHARE = NAMESPACE + ".share";
    public static final String ACTION_ADDRESS = NAMESPACE + ".address";
    public static final String ACTION_QR_CODE = NAMESPACE + ".qrcode";
    /**
     * Extra key for the order-list tab to open; onClick puts 0, 1 or 2 under it.
     */
    public static final String ARG_TAB_INDEX = "Index";
    public static final String ACTION_ORDER = NAMESPACE + ".order";
    /**
     * These two actions use the order package prefix rather than NAMESPACE, unlike the others.
     */
    public static final String ACTION_ALIPAY = "io.almezo.order.Alipay";
    public static final String ACTION_WEIXIN_PAY = "io.almezo.order.WxPay";
    public static final String ACTION_GO_MAIN = NAMESPACE + ".goMain";
    public static final String ACTION_E_COUPON = NAMESPACE + ".eCoupon";
    public static final String ACTION_RED_PACKET = NAMESPACE + ".redPacket";
    public static final String ARG_ORDER_ID = "OrderID";
    public static final String ACTION_SETTINGS = NAMESPACE + ".settings";
    public static final String ACTION_RULE = NAMESPACE + ".rule";
    public static final String ACTION_ABOUT = NAMESPACE + ".about";
    public static final String ACTION_INTERAL_DETAIL = NAMESPACE + ".interalDetail";
    public static final String ACTION_WEB = NAMESPACE + ".web";
    public static final String ACTION_FEEDBACK = NAMESPACE + ".feedback";
    public static final String ACTION_INVITED = NAMESPACE + ".invited";
    public static final String ACTION_SHARE_WEB =NAMESPACE+".shareWeb";
    public static final String ACTION_RECHARGE_SUCCESS = NAMESPACE + ".rechargeSuccess";
    public static final String ACTION_GALLERY = NAMESPACE + ".image";
    public static final String ARG_RECHARGE = "io.almezo.order.recharge";
    public static final String ACTION_FAV = NAMESPACE + ".fav";
    public static final String ACTION_LOGIN = NAMESPACE + ".login";
    public static final String ACTION_EARNING = NAMESPACE + ".earning";

    /**
     * Set from the "ShowTab" argument in onCreate and reported by shouldShowTabBar; it stays false
     * when the fragment was created without arguments.
     */
    private boolean mShouldShowTab;

    private NestedScrollView mScrollView;
    private ImageView mPersonImg;
    private TextView mRechargePrompt;
    private View mQrCodeButton;
    private View mServiceButton;
    private View mAddressButton;
    private View mCoverButton;
    private View mAboutButton;
    private View mFeedback;
    private View mShareButton;
    private View mRechargeButton;
    private View mCrowdButton;
    private View mPartnerButton;
    private View mQmbBtn;

    private TextView mIntegralTv;

    /**
     * Last profile loaded by getData; null until the first successful load, which is why onClick
     * guards it when reading points.
     */
    private User mUser;

    private View mActionOrder;
    private View mActionOrder1;
    private View mActionOrder2;
    private View mActionOrder3;
    private View mActionService;
    /**
     * Request code that onActivityResult matches to recognise a returned avatar pick; it is a
     * mutable static, so a change affects every instance.
     */
    public static int RC_PERSON_IMG = 13570;
    private View mRedPacketLayout;
    private TextView mRedPacketCountTv;
    private TextView mQrName;
    private TextView mShareName;
    private TextView mTextNickname;
    private TextView mTextUsername;
    private TextView mWaitSendCount;
    private TextView mWaitRecevieCount;
    private TextView mWaitRemarkeCount;

    public PersonalFragment() {
    }

    /**
     * Stores showTab in the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads it back under the same "ShowTab" key.
     */
    public static PersonalFragment newInstance(boolean showTab) {
        PersonalFragment fragment = new PersonalFragment();
        Bundle args = new Bundle();
        args.putBoolean("ShowTab", showTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "个人中心";
    }

    @Override
    public boolean shouldShowTabBar() {
        return mShouldShowTab;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShouldShowTab = getArguments().getBoolean("ShowTab");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        // Views must be bound before listeners are attached, because attachListeners calls methods
        // on the button fields set here.
        bindViews(rootView);
        attachListeners();
        setHasOptionsMenu(false);
        return rootView;
    }

    /**
     * Asks for storage read access only when it is not already granted; request code 0 is the one
     * onRequestPermissionsResult checks, and the request is asynchronous, so the caller carries on
     * at once.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //申请READ_EXTERNAL_STORAGE权限
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE
            },0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 0){
            // A denial requests the permission again, unless the user chose not to be asked
            // again (then the request would be denied at once, over and over). An empty result
            // array does not re-request.
            if(grantResults.length > 0 && grantResults[0]!=PackageManager.PERMISSION_GRANTED
                    && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                getPermission();
            }
        }

    }

    /**
     * Every id must exist in fragment_personal, since later code calls methods on these fields
     * without null checks.
     */
    private void bindViews(View rootView) {
        mScrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        mTextNickname = (TextView) rootView.findViewById(R.id.txt_nickname);
        mTextUsername = (TextView) rootView.findViewById(R.id.txt_username);
        mRechargePrompt = (TextView) rootView.findViewById(R.id.recharge_prompt);
        mQrCodeButton = rootView.findViewById(R.id.qrcode_btn);
        mServiceButton = rootView.findViewById(R.id.service_btn);
        mAddressButton = rootView.findViewById(R.id.address_btn);
        mPersonImg = (ImageView) rootView.findViewById(R.id.img_user_icon);
        mCoverButton = rootView.findViewById(R.id.cover_btn);
        mAboutButton = rootView.findViewById(R.id.about_btn);
        mFeedback = rootView.findViewById(R.id.feedback_btn);
        mShareButton = rootView.findViewById(R.id.share_btn);
        mRechargeButton = rootView.findViewById(R.id.recharge_btn);
        mCrowdButton = rootView.findViewById(R.id.action_crowd);
        mPartnerButton = rootView.findViewById(R.id.action_partner);

        mIntegralTv = (TextView) rootView.findViewById(R.id.integral_tv);

        mQmbBtn = rootView.findViewById(R.id.qmb_btn);
        mActionOrder = rootView.findViewById(R.id.action_order);
        mActionOrder1 = rootView.findViewById(R.id.action_order1);
        mActionOrder2 = rootView.findViewById(R.id.action_order2);
        mActionOrder3 = rootView.findViewById(R.id.action_order3);
        mActionService = rootView.findViewById(R.id.action_service);
        mRedPacketLayout = rootView.findViewById(R.id.red_packet_layout_btn);
        mRedPacketCountTv = (TextView) rootView.findViewById(R.id.red_packet_count_tv);

        mQrName = (TextView) rootView.findViewById(R.id.qr_name_tv);
        mShareName = (TextView) rootView.findViewById(R.id.share_name_tv);
        mWaitSendCount = (TextView) rootView.findViewById(R.id.wait_send_count);
        mWaitRecevieCount = (TextView) rootView.findViewById(R.id.wait_recevie_count);
        mWaitRemarkeCount = (TextView) rootView.findViewById(R.id.wait_remarke_count);

        // Disables the overscroll edge effect on the scroll view.
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The QR and invite labels live in static AppState fields, so they are fetched once and
        // reused; if either is still null both are fetched again, and until the reply arrives the
        // layout's own text stays.
        if(AppState.QR_NAME!=null && AppState.INVITE_NAME !=null){
            mQrName.setText(AppState.QR_NAME);
            mShareName.setText(AppState.INVITE_NAME);
        }else {
            getSysSet();
        }
    }

    /**
     * On a non-null response both labels are cached in AppState before being shown; a null
     * response or a failure changes nothing, so the next bindViews tries again.
     */
    private void getSysSet() {
        io.almezo.api.AlmezoVolleyClient.with(this).getSysSet(new AlmezoApiHandler<SysSet>() {
            @Override
            public void onSuccess(int statusCode, SysSet response) {
                if(response!=null){
                    AppState.QR_NAME = response.qrName;
                    AppState.INVITE_NAME = response.inviteName;
                    mQrName.setText(AppState.QR_NAME);
                    mShareName.setText(AppState.INVITE_NAME);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    /**
     * Routes all taps to onClick; the text views bound above are display-only and get no listener.
     */
    private void attachListeners() {
        mQrCodeButton.setOnClickListener(this);
        mActionOrder.setOnClickListener(this);
        mActionOrder1.setOnClickListener(this);
        mActionOrder2.setOnClickListener(this);
        mActionOrder3.setOnClickListener(this);
        mQmbBtn.setOnClickListener(this);
        mAddressButton.setOnClickListener(this);
        mServiceButton.setOnClickListener(this);
        mCoverButton.setOnClickListener(this);
        mAboutButton.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mRechargeButton.setOnClickListener(this);
        mRedPacketLayout.setOnClickListener(this);
        mCrowdButton.setOnClickListener(this);
        mPartnerButton.setOnClickListener(this);
        mActionService.setOnClickListener(this);
    }

    /**
     * Only warns with a short toast when no network is active or available; it does not stop
     * onResume from issuing the requests that follow.
     */
    private void checkNetworkState() {
        boolean available = false;
        ConnectivityManager manager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as unavailable.
        if (manager.getActiveNetworkInfo() != null) {
            available = manager.getActiveNetworkInfo().isAvailable();
        }

        if (!available) {
            Toast.makeText(getActivity(), "无网络连接，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Runs on every return to the screen, so profile and order counts are refreshed after coming
     * back from any screen opened here.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkNetworkState();
        getData();
        getOrderCount();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any selected item, whatever its id, opens the logout confirmation; the item is still passed
     * to the superclass, whose return value is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout_hint);
        dialog.setCancelable(true);
        final View confirm = dialog.findViewById(R.id.btn_confirm);
        final View cancel = dialog.findViewById(R.id.btn_cancel);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm fires the logout action and then dismisses; cancel only dismisses, and a
                // back press also closes the dialog because it is cancelable.
                if (v.getId() == confirm.getId()) {
                    Intent intent = new Intent(ACTION_LOGOUT);
                    startIntent(intent);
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
        return super.onOptionsItemSelected(item);
    }


    /**
     * On success the same profile object is saved to DataStore, published as AppState.User and
     * kept in mUser before the header is filled; a failure leaves the previous values on screen.
     */
    private void getData() {
        io.almezo.api.AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode, User response) {
                DataStore.from(getActivity()).StoreUser(response);
                AppState.User = response;
                mUser = response;
                // Concatenating with an empty string turns the count into text, e.g. 3 becomes
                // "3"; passing a raw int to setText would be read as a resource id.
                mRedPacketCountTv.setText(""+mUser.redBagCount);
                if (mUser.nickname!=null){
                    mTextNickname.setText(mUser.nickname);
                }else {
                    // A null nickname shows a fixed placeholder, while a null username leaves
                    // whatever the view showed before.
                    mTextNickname.setText("未填写昵称");
                }
                if (mUser.username!=null){
                    mTextUsername.setText(mUser.username);
                    Log.e(TAG, mUser.username);
                }

                mIntegralTv.setText(mUser.jf+"");
                // fillView runs last because it reads mUser, which was just assigned.
                fillView();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    /**
     * Each of the three counts drives one badge: zero or less hides it, 1 to 99 shows the number,
     * and anything above shows 99, e.g. payNum 150 displays "99" and shipNum 0 hides the receive
     * badge. A null response or a failure leaves the badges as they were.
     */
    private void getOrderCount() {
        io.almezo.api.AlmezoVolleyClient.with(getContext()).getUserOrderCount(new AlmezoApiHandler<OrderCount>() {
            @Override
            public void onSuccess(int statusCode, OrderCount response) {
                if (response!=null){
                    if (response.payNum>0){
                        mWaitSendCount.setVisibility(View.VISIBLE);
                        if (response.payNum<=99){
                            mWaitSendCount.setText(response.payNum+"");
                        }else {
                            mWaitSendCount.setText("99");
                        }
                    }else {
                        mWaitSendCount.setVisibility(View.GONE);
                    }
                    if (response.shipNum>0){
                        mWaitRecevieCount.setVisibility(View.VISIBLE);
                        if (response.shipNum<=99){
                            mWaitRecevieCount.setText(response.shipNum+"");
                        }else{
                            mWaitRecevieCount.setText("99");
                        }
                    }else {
                        mWaitRecevieCount.setVisibility(View.GONE);
                    }
                    if (response.confirmNum>0){
                        mWaitRemarkeCount.setVisibility(View.VISIBLE);
                        if (response.confirmNum<=99){
                            mWaitRemarkeCount.setText(response.confirmNum+"");
                        }else {
                            mWaitRemarkeCount.setText("99");
                        }
                    }else {
                        mWaitRemarkeCount.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Shows the recharge prompt from AppState and loads the avatar: a non-null logo gets
     * AppState.PICTURE_SMALL appended to form the URL, otherwise the bundled default user image is
     * used.
     */
    private void fillView() {
        mRechargePrompt.setText(AppState.RechargePrompt);
        String url = null;
        if (mUser.logo != null) {
            url = mUser.logo + AppState.PICTURE_SMALL;
        }

        // The network callback can arrive after the fragment is detached, when getContext is null;
        // returning here skips the image load, though the prompt text above is already set.
        if (getContext() == null) {
            return;
        }
        if (url != null) {
            Glide.with(getContext()).load(url).into(mPersonImg);
        } else {
            Glide.with(getContext()).load(R.drawable.qm_logo_user).into(mPersonImg);
        }
    }

    /**
     * Each branch is a separate if rather than else-if, so every test runs; branches compare
     * either the view reference or its id, and a tap normally matches one branch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mAboutButton.getId()) {
            Intent intent = new Intent(ACTION_ABOUT);
            startIntent(intent);
        }
        // Both the recharge and QMB entries open the e-coupon screen with the current points (0, as
        // this screen shows, until the profile has loaded).
        if (v == mRechargeButton || v == mQmbBtn) {
            Intent intent = new Intent(ACTION_E_COUPON);
            intent.putExtra("qmbNum", mUser != null ? mUser.jf : 0);
            startIntent(intent);
        }
        if(v==mRedPacketLayout){
            Intent intent = new Intent(ACTION_RED_PACKET);
            startIntent(intent);
        }
        // Records an analytics event before opening the shared web page.
        if (v.getId() == mShareButton.getId()) {
            MobclickAgent.onEvent(getContext(),"yqzq");
            Intent intent = new Intent(ACTION_SHARE_WEB);
            startIntent(intent);
        }
        // The permission request is asynchronous, so settings opens at once whether or not access
        // is granted.
        if (v.getId() == R.id.cover_btn) {
            getPermission();
            Intent intent = new Intent(ACTION_SETTINGS);
            startIntent(intent);

        }
        // The feedback button and both service views all open the feedback screen.
        if (v.getId() == R.id.feedback_btn||v==mActionService||v==mServiceButton) {
            Intent intent = new Intent(ACTION_FEEDBACK);
            startIntent(intent);
        }
        if (v.getId() == R.id.address_btn) {
            Intent intent = new Intent(ACTION_ADDRESS);
            startIntent(intent);
        }

        // The QR page URL carries AppState.Username as a query parameter and the cached QR label
        // as title; if the label was never loaded, the title extra is null.
        if (v.getId() == R.id.qrcode_btn) {
            Intent intent = new Intent(ACTION_QR_CODE);
            intent.putExtra("url", "https://www.campus-shop.example/school/myqr.html?mobile="+AppState.Username);
            intent.putExtra("title",AppState.QR_NAME);
            startIntent(intent);
        }
        if (v == mPartnerButton) {
            actionPartnerDialog();
        }
        // The general order entry and the first order shortcut both open tab 0; the second and
        // third shortcuts open tabs 1 and 2.
        if (v == mActionOrder || v == mActionOrder1) {
            Intent intent = new Intent(ACTION_ORDER);
            intent.putExtra(ARG_TAB_INDEX, 0);
            startIntent(intent);
        }
        if (v == mActionOrder2) {
            Intent intent = new Intent(ACTION_ORDER);
            intent.putExtra(ARG_TAB_INDEX, 1);
            startIntent(intent);
        }
        if (v == mActionOrder3) {
            Intent intent = new Intent(ACTION_ORDER);
            intent.putExtra(ARG_TAB_INDEX, 2);
            startIntent(intent);
        }
        if (v == mCrowdButton) {
            actionCrewdDialog();
        }
    }

    /**
     * Shows the crowd intro; confirming closes it and asks for a second confirmation, and only
     * that second confirm submits a "CreateGroup" application. No cancel button is wired, so
     * closing without applying relies on the cancelable flag.
     */
    private void actionCrewdDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_action_crowd);
        dialog.setCancelable(true);
        final View confirm = dialog.findViewById(R.id.confirm_btn);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == confirm.getId()) {
                    dialog.dismiss();
                    new MyAlertDialog(getActivity(), "是否确定申请?").show(new DialogHandler() {
                        @Override
                        public void onConfirm() {
                            actionApplication("CreateGroup");
                        }
                    });
                }

            }
        };
        confirm.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Partner flow in two steps: confirming this intro dialog closes it and opens the form dialog
     * built by setPartnerDialog.
     */
    private void actionPartnerDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_action_partner);
        dialog.setCancelable(true);
        final View confirm = dialog.findViewById(R.id.confirm_btn);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == confirm.getId()) {
                    dialog.dismiss();
                    setPartnerDialog();
                }
            }
        };
        confirm.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Shown after the partner intro is confirmed; the four input fields are looked up in
     * dialog_set_partner, so each id must exist there.
     */
    private void setPartnerDialog(){
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_set_partner);
        dialog.setCancelable(true);
        final View confirm = dialog.findViewById(R.id.confirm_btn);
        final EditText schoolEt = (EditText) dialog.findViewById(R.id.school_et);
        final EditText nameEt = (EditText) dialog.findViewById(R.id.name_et);
        final EditText phoneEt = (EditText) dialog.findViewById(R.id.phone_et);
        final EditText remarkEt = (EditText) dialog.findViewById(R.id.remark_et);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == confirm.getId()) {
                    Log.e("nbnb",schoolEt.getText().toString()+","+nameEt.getText().toString()+","+phoneEt.getText().toString()+","+remarkEt.getText().toString());
                    dialog.dismiss();

                }
            }
        };
        confirm.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Posts an application of the given type; success shows a toast only for "CompanyUser" or
     * "CreateGroup", any other type succeeds silently, and failures show nothing. type is final
     * because the callback reads it.
     */
    private void actionApplication(final String type) {
        PostModel postModel = new PostModel();
        postModel.type = type;
        AlmezoVolleyClient.with(getContext()).actionApplication(postModel, new AlmezoApiHandler<Result>() {
            @Override
            public void onSuccess(int statusCode, Result response) {
                if (type.equals("CompanyUser")) {
                    Toast.makeText(getActivity(), "您的手机已登记,我们会尽快与您联系", Toast.LENGTH_SHORT).show();
                } else if (type.equals("CreateGroup")) {
                    Toast.makeText(getActivity(), "申请成功", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }
    /**
     * Only an OK result carrying RC_PERSON_IMG and at least one entry in the "Images" extra starts
     * an upload; any other result just falls through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.e("PersonalF", requestCode + "");
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_PERSON_IMG) {
                ArrayList<String> imgs = data.getStringArrayListExtra("Images");
                if (imgs!=null&&imgs.size()>0){
                    final String path = imgs.get(0);
                    // ImgUtil converts the picked entry to a file path for the upload, while the
                    // original entry stays in path for the local preview.
                    String filePath = new ImgUtil(getActivity()).getImgPath(path);
                    UploadAssetTask uploadTask = new UploadAssetTask(AppState.BASE_URL + "/upload?fileType=Picture");
                    uploadTask.setPostExecuteListener(new AsyncTaskListener<AssetResult>() {
                        @Override
                        public void onPostExecute(AssetResult result) {
                            if (result!=null){

                                // Order matters: the local user gets the new URL first, the
                                // preview shows the local file at once, and only then is the
                                // server told; its success stores the locally changed mUser, not
                                // the response.
                                mUser.logo = result.url;
                                Glide.with(PersonalFragment.this).load("file:"+path).into(mPersonImg);
                                AlmezoVolleyClient.with(PersonalFragment.this).
                                        updateUserAsset(mUser.logo,new AlmezoApiHandler<User>() {
                                        @Override
                                        public void onSuccess(int statusCode, User response) {
                                            DataStore.from(getActivity()).StoreUser(mUser);
                                            AppState.User = mUser;
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String response) {
                                        }
                                    });
                            }
                        }
                    });
                    // Runs on the shared thread pool, so the upload does not queue behind other
                    // AsyncTasks on the default serial executor.
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
                }
            }
        }

        // Super is called for every result, including the avatar one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
