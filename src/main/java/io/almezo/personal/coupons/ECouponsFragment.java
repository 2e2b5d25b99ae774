/*
 * A points top-up screen that lets the user add to the "阡陌币" balance in one of two ways: entering
 * a coupon code, or picking a recharge amount and paying with Alipay or WeChat. onCreate loads the
 * amounts into mList, which the grid adapter shows, and onResume refreshes the balance. A watcher
 * on the phone field sets mCanClick, turns the grid on or off and asks the server whether the
 * number is registered. Picking a grid item stores it in mRecharge, and the pay button opens a
 * dialog whose choice creates an order and starts the matching payment screen. For WeChat, a
 * broadcast receiver registered just before the order forwards mOrderID to the success screen once
 * the broadcast arrives.
 */
package io.almezo.personal.coupons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.common.util.ToastUtil;
import io.almezo.models.Order;
import io.almezo.models.Recharge;
import io.almezo.models.RechargeList;
import io.almezo.models.Result;
import io.almezo.models.User;
import io.almezo.personal.R;
import io.almezo.personal.integral.RechargeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for every tappable view and as the grid's item listener, so all taps
 * arrive in onClick or onItemClick.
 */
public class ECouponsFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {
    public static final String TAG = ECouponsFragment.class.getSimpleName();

    /**
     * The two type buttons and their flag views switch between the money layout and the coupon
     * layout; only one pair is selected or visible at a time.
     */
    private View mRechargeByECoupons, mActionRule, mActionBack,
            mRechargeTypeByMoneyBtn, mRechargeTypeByEcouponsBtn,
            mRechargeTypeByEcouponsFlag, mRechargeByTypeMoneyTypeFlag,
            mRechargeByMoneyBtn, mRechargeByMoneyLayout,
            mRechargeByEcouponsLayout, mDetailBtn;
    private TextView mRechargeHint, mQmbCount;
    private EditText mPhoneEt, mCodeEt;
    private RecyclerView mRecyclerView;

    /**
     * Registered with the activity only when WeChat is chosen. It is kept here so it can be
     * unregistered before being replaced and again in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The same list instance is handed to the adapter, so adding to it and calling
     * notifyDataSetChanged redraws the grid; each item's isSelect flag drives which cell looks
     * chosen.
     */
    private ArrayList<Recharge> mList;
    private RechargeListAdapter mAdapter;
    /**
     * Amount last picked in the grid; it stays null until the first pick, which makes the pay
     * button show a toast instead of the dialog.
     */
    private Recharge mRecharge;

    /**
     * Balance passed in through newInstance, shown until getUser returns the server's value.
     */
    private int mQmbNum;
    /**
     * mPhone and mCode mirror the trimmed field texts, and mCode stays null until the code field
     * is edited; mOrderID is set from the order response and read later by the WeChat receiver.
     */
    private String mPhone, mCode, mOrderID;
    /**
     * Gates both grid selection and the pay button; the phone watcher sets it to true only when
     * the trimmed text has 11 or more characters.
     */
    private boolean mCanClick;

    @Override
    public String getTitle() {
        return "阡陌币";
    }


    /**
     * onCreate reads "qmbNum" from the arguments, so the fragment must be built through this
     * factory or getArguments would be null.
     */
    public static ECouponsFragment newInstance(int qmbNum) {
        ECouponsFragment fragment = new ECouponsFragment();
        Bundle args = new Bundle();
        args.putInt("qmbNum", qmbNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQmbNum = getArguments().getInt("qmbNum");
        // The adapter and the list request are set up before any view exists; bindView later
        // attaches this adapter, so items that arrived earlier appear at once and survive the view
        // being recreated.
        mList = new ArrayList<>();
        mAdapter = new RechargeListAdapter(getActivity(), mList);
        getData();
    }

    @Override
    public boolean shouldShowToolbar() {
        // The host toolbar is hidden because the layout supplies its own back and rule views.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_e_coupons, container, false);
        bindView(rootView);
        bindListener();
        return rootView;
    }


    private void bindView(View rootView) {
        // Needed so onCreateOptionsMenu is called and the rule menu is inflated.
        setHasOptionsMenu(true);

        mRechargeByECoupons = rootView.findViewById(R.id.recharge_by_ecoupons_btn);
        mPhoneEt = (EditText) rootView.findViewById(R.id.phone_et);
        mCodeEt = (EditText) rootView.findViewById(R.id.code_tv);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recharge_list);
        mRechargeHint = (TextView) rootView.findViewById(R.id.empty_hint_tv);
        mDetailBtn = rootView.findViewById(R.id.detail_btn);
        mQmbCount = (TextView) rootView.findViewById(R.id.qmb_count_tv);

        mRechargeByMoneyBtn = rootView.findViewById(R.id.recharge_by_money_btn);
        mRechargeTypeByMoneyBtn = rootView.findViewById(R.id.recharge_type_money_btn);
        mRechargeTypeByEcouponsBtn = rootView.findViewById(R.id.recharge_type_ecoupons_btn);
        mRechargeTypeByEcouponsFlag = rootView.findViewById(R.id.recharge_type_ecoupons_flag);
        mRechargeByTypeMoneyTypeFlag = rootView.findViewById(R.id.recharge_type_money_flag);
        mRechargeByMoneyLayout = rootView.findViewById(R.id.recharge_by_money_layout);
        mRechargeByEcouponsLayout = rootView.findViewById(R.id.recharge_by_ecoupons_layout);
        mActionBack = rootView.findViewById(R.id.action_back);
        mActionRule = rootView.findViewById(R.id.action_rule);

        mRecyclerView.setHasFixedSize(true);
        // Amounts are laid out three per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRecyclerView.setAdapter(mAdapter);

        mQmbCount.setText("阡陌币:" + mQmbNum);
        // The phone is prefilled before bindListener adds the watcher, so the watcher does not run
        // here; the enabled state and mCanClick are set by hand below, whatever the stored
        // number's length.
        mPhoneEt.setText(AppState.Username);
        mPhone = AppState.Username;
        mAdapter.setEnabled(true);
        mCanClick = true;
        // Starts in money mode; the type handlers rely on isSelected to ignore a tap on the mode
        // that is already active.
        mRechargeByMoneyBtn.setSelected(true);
        mRechargeTypeByMoneyBtn.setSelected(true);
    }


    private void bindListener() {
        mAdapter.setItemClickListener(this);
        mRechargeByECoupons.setOnClickListener(this);
        mActionRule.setOnClickListener(this);
        mActionBack.setOnClickListener(this);
        mRechargeTypeByMoneyBtn.setOnClickListener(this);
        mRechargeTypeByEcouponsBtn.setOnClickListener(this);
        mRechargeByMoneyBtn.setOnClickListener(this);
        mDetailBtn.setOnClickListener(this);
        mPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Three cases: 11 or more characters enable the grid and check registration (12
                // also counts), 1 to 10 characters, such as "1380013800", disable it and show the
                // length hint, and empty disables it and hides the hint.
                if (s != null) {
                    mPhone = s.toString().trim();
                    if (mPhone.length() >= 11) {
                        mCanClick = true;
                        // Every edit that leaves 11 or more characters sends another lookup, and
                        // the hint is updated whenever each reply arrives.
                        checkPhone(mPhone);
                        mAdapter.setEnabled(true);
                        mAdapter.notifyDataSetChanged();
                    } else if (mPhone.length() > 0 && mPhone.length() < 11) {
                        mCanClick = false;
                        mRechargeHint.setText("请输入11位手机号");
                        mRechargeHint.setVisibility(View.VISIBLE);
                        mAdapter.setEnabled(false);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mCanClick = false;
                        mRechargeHint.setVisibility(View.INVISIBLE);
                        mAdapter.setEnabled(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });


        mCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    mCode = s.toString().trim();
                }
            }
        });
    }


    /**
     * Appends to the list rather than replacing it, so each call adds the server's items again; it
     * runs once per fragment instance from onCreate. On failure the grid stays empty.
     */
    private void getData() {
        AlmezoVolleyClient.with(getContext()).getRechargeList(new AlmezoApiHandler<RechargeList>() {
            @Override
            public void onSuccess(int statusCode, RechargeList response) {
                if (response.items != null) {
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Overwrites the balance label with the server's jf value; it runs on every onResume,
     * including the manual call after a coupon recharge.
     */
    private void getUser() {
        AlmezoVolleyClient.with(getContext()).getUserFull(new AlmezoApiHandler<User>() {

            @Override
            public void onSuccess(int statusCode, User response) {
                mQmbCount.setText("阡陌币:" + response.jf);
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }


    /**
     * Shows the unregistered-number hint when the server reports the phone as not existing, and
     * hides the hint otherwise.
     */
    private void checkPhone(String phone) {
        AlmezoVolleyClient.with(getContext()).existPhone(phone, new AlmezoApiHandler<Result>() {


            @Override
            public void onSuccess(int statusCode, Result response) {
                if (response.exist) {
                    mRechargeHint.setVisibility(View.INVISIBLE);
                } else {
                    mRechargeHint.setText("该账号未注册,充值成功后注册此号码自动获得充值的金额");
                    mRechargeHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onResume() {
        // Refreshing here means returning from a payment or detail screen shows the updated
        // balance.
        getUser();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The checks are independent ifs comparing view identity, so only the branch for the
        // tapped view acts.
        if (v == mRechargeByECoupons) {
            RechargeByCode(mCode);
        }

        if (v == mActionBack) {
            getFragmentManager().popBackStack();
        }

        if (v == mActionRule) {
            Intent intent = new Intent("io.almezo.personal.rule");
            intent.putExtra("url", "https://www.points-app.example/school/pointrule.html");
            intent.putExtra("title", "规则");
            startIntent(intent);
        }

        if (v == mRechargeByMoneyBtn) {
            // While the phone is too short the pay button silently does nothing.
            if (!mCanClick) {
                return;
            }

            if (mRecharge == null) {
                ToastUtil.toast(getContext(), "请先选择一个充值面额");
                return;
            }

            showDialog(mRecharge);
        }


        if (v == mRechargeTypeByMoneyBtn) {
            // Tapping the active mode again returns early, leaving the layouts untouched.
            if (mRechargeTypeByMoneyBtn.isSelected()) {
                return;
            }
            mRechargeTypeByMoneyBtn.setSelected(true);
            mRechargeTypeByEcouponsBtn.setSelected(false);
            mRechargeByEcouponsLayout.setVisibility(View.GONE);
            mRechargeByMoneyLayout.setVisibility(View.VISIBLE);

            mRechargeByTypeMoneyTypeFlag.setVisibility(View.VISIBLE);
            mRechargeTypeByEcouponsFlag.setVisibility(View.INVISIBLE);
        }

        if (v == mRechargeTypeByEcouponsBtn) {
            if (mRechargeTypeByEcouponsBtn.isSelected()) {
                return;
            }
            mRechargeTypeByMoneyBtn.setSelected(false);
            mRechargeTypeByEcouponsBtn.setSelected(true);
            mRechargeByEcouponsLayout.setVisibility(View.VISIBLE);
            mRechargeByMoneyLayout.setVisibility(View.GONE);

            mRechargeByTypeMoneyTypeFlag.setVisibility(View.INVISIBLE);
            mRechargeTypeByEcouponsFlag.setVisibility(View.VISIBLE);
        }

        if (v == mDetailBtn) {
            Intent intent = new Intent("io.almezo.personal.interalDetail");
            startIntent(intent);
        }
    }

    /**
     * Sends the current mCode to the coupon endpoint; on success it shows a toast and calls
     * onResume directly, which refetches the balance through getUser.
     */
    private void RechargeByCode(String code) {
        AlmezoVolleyClient.with(getContext()).rechargeByCoupon(code,
                new AlmezoApiHandler<Result>() {

                    @Override
                    public void onSuccess(int statusCode, Result response) {
                        // Nothing to show when the screen was left before the answer.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_SHORT).show();
                        onResume();
                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                        // A server's refusal was shown by the client; no answer is a network failure.
                        if (statusCode == 0 && getActivity() != null)
                            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });

    }


    /**
     * A titleless, cancelable dialog offering Alipay and WeChat. Either choice marks that option,
     * creates the order with that pay type and closes the dialog.
     */
    private void showDialog(final Recharge recharge) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pay_type);
        dialog.setCancelable(true);
        final View alipay = dialog.findViewById(R.id.pay_type_alipay);
        final View wx = dialog.findViewById(R.id.pay_type_wx);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == alipay.getId()) {
                    alipay.setSelected(true);
                    RechargeBySelect(recharge, AppState.PAY_TYPE_ALIPAY);
                    dialog.dismiss();
                }

                if (v.getId() == wx.getId()) {
                    // Drops any receiver from an earlier WeChat choice, so repeated choices leave
                    // only one registered.
                    if (mBroadcastReceiver != null) {
                        getActivity().unregisterReceiver(mBroadcastReceiver);
                    }
                    // mOrderID is read when the broadcast arrives, not at registration, so it
                    // forwards the id from the most recent order response.
                    mBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, android.content.Intent intent) {
                            Intent rechargeIntent = new Intent("io.almezo.personal.rechargeSuccess");
                            rechargeIntent.putExtra("OrderID", mOrderID);
                            startIntent(rechargeIntent);
                        }
                    };
                    // Only broadcasts with this action reach the receiver; any such broadcast
                    // opens the success screen.
                    IntentFilter filter = new IntentFilter("io.almezo.broadcast");
                    getActivity().registerReceiver(mBroadcastReceiver, filter);

                    wx.setSelected(true);
                    RechargeBySelect(recharge, AppState.PAY_TYPE_WEIXIN);
                    dialog.dismiss();
                }
            }
        };
        alipay.setOnClickListener(listener);
        wx.setOnClickListener(listener);

        dialog.show();
    }


    /**
     * Logs an analytics event with the price both as text and as a whole number; a price of 9.9,
     * for example, gives "9.9" and 9 after the int cast.
     */
    private void RechargeBySelect(Recharge recharge, final String payType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sum", recharge.price + "");
        int sum = (int) recharge.price;
        MobclickAgent.onEventValue(getContext(), "czje", map, sum);
        Order post = new Order();
        // The order goes to the number in the phone field, which can differ from the logged-in
        // user's.
        post.telephone = mPhone;
        post.rechargeId = recharge.apiID;
        post.payType = payType;
        AlmezoVolleyClient.with(getContext()).creatRechargeOrder(post,
                new AlmezoApiHandler<Order>() {

                    @Override
                    public void onSuccess(int statusCode, final Order response) {
                        // Stored before the payment screen starts so the WeChat receiver can pass
                        // it on later.
                        mOrderID = response.apiID;
                        // The pay type picks the payment screen, and the recharge extra marks the
                        // order as a top-up for it; any other type launches nothing.
                        if (payType.equals(AppState.PAY_TYPE_WEIXIN)) {
                            Log.e("OrderID", response.apiID);
                            Intent intent = new Intent("io.almezo.order.WxPay");
                            intent.putExtra("io.almezo.order.recharge", true);
                            intent.putExtra("OrderID", response.apiID);
                            startIntent(intent);
                        } else if (payType.equals(AppState.PAY_TYPE_ALIPAY)) {
                            Intent intent = new Intent(
                                    "io.almezo.order.Alipay");
                            intent.putExtra("io.almezo.order.recharge", true);
                            intent.putExtra("OrderID", response.apiID);
                            startIntent(intent);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, String content) {
                        // A server's refusal was shown by the client; no answer is a network failure.
                        if (statusCode == 0 && getActivity() != null)
                            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clears every flag before marking the tapped one, so at most one amount is selected; taps
        // are ignored while the phone is too short.
        if (mCanClick) {

            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).isSelect = false;
            }
            mList.get(position).isSelect = true;
            mAdapter.notifyDataSetChanged();
            mRecharge = mList.get(position);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is registered on the activity, so it is removed here when the fragment is
        // destroyed.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The fields are null until onCreateView has run, hence the checks; the keyboard is hidden
        // for whichever field had focus.
        if (mCodeEt != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCodeEt.getWindowToken(), 0);
        }

        if (mPhoneEt != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPhoneEt.getWindowToken(), 0);
        }
        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recharge_rule, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the same rule page that the on-screen rule view opens.
        if (item.getItemId() == R.id.action_rule) {
            Intent intent = new Intent("io.almezo.personal.rule");
            intent.putExtra("url", "https://www.points-app.example/school/pointrule.html");
            intent.putExtra("title", "规则");
            startIntent(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
