/*
 * Shows the order confirmation screen for the items selected in the Basket: it loads the delivery
 * address, shipping fare, coupon, full-reduction tiers and the user's coin balance from the
 * server, works out the payable amount, and submits the order. getData starts the coupon-count and
 * user requests when the view is built, and the user response leads into getSysSet, which may load
 * the reduction tiers. Address loading leads into getFareByAddress, and several responses end in
 * DoCalculate, which rebuilds the price texts from the shared fields mPrice, mFulldown, mFare,
 * mRedPacket and mJfMoney. onClick builds an Order from those fields and the Basket and stores the
 * created order's ID in AppState.OrderID; onResume later uses that ID to ask whether the order was
 * paid.
 */
package io.almezo.order.basket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.common.util.ToastUtil;
import io.almezo.models.Address;
import io.almezo.models.City;
import io.almezo.models.Fare;
import io.almezo.models.FullDown;
import io.almezo.models.FullDownList;
import io.almezo.models.Market;
import io.almezo.models.NewOrderProduct;
import io.almezo.models.Order;
import io.almezo.models.OrderResult;
import io.almezo.models.OrderShop;
import io.almezo.models.Product;
import io.almezo.models.ProductSku;
import io.almezo.models.RedPacket;
import io.almezo.models.RedPacketCount;
import io.almezo.models.Result;
import io.almezo.models.Shop;
import io.almezo.models.SysSet;
import io.almezo.models.User;
import io.almezo.order.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own item and click listener: the adapter, the address, fare, coupon, recharge and
 * pay-type views, and the pay button all report to this fragment.
 */
public class PrePayFragment extends BaseFragment implements
        ItemClickListener, View.OnClickListener {
    public static final String TAG = "PrePayFragment";

    /**
     * 上个fragment生成页面的标志 true为bastket false 为market
     */
    private boolean isBasket;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    private View mPayBtn;

    public View mHaveAddress, mHaveNoAddress;
    private TextView mReceiver;
    private TextView mAddress;
    public TextView mPhone;
    private TextView mTotalJfTv;
    private TextView mFareTv;
    private View mFareLayout;
    private TextView mFareHintTv;
    private TextView mTotalPriceTv;
    private TextView mFinalPriceTv;
    private TextView mFullDownContentTv;
    private TextView mFullDownNumTv;
    private View mFullDownLayout;
    private View mActionRecharge;
    private View mRemarkLayout;
    private View mRedPacketBtn;
    private TextView mRedPacketCountTv;
    private TextView mRedPacketNumTv;
    private TextView mSumPrice;
    private View mDiscountAndFulldownLayout;
    private View mAddressBtn;
    private View mAliPayView;
    private View mWXPayView;
    private ToggleButton mToggleBtn;
    private View mJfLayout;
    private EditText mRemarksEt;
    private TextView mJfTv;
    private TextView mJfMoneyTv;
    /**
     * Pay method index: 0 selects the first pay view and AppState.PAY_TYPE_ALIPAY, 1 selects the
     * second view and AppState.PAY_TYPE_WEIXIN; it is read from and written back to the "PayType"
     * preference.
     */
    private int
            mPayType;
    /**
     * Coupon applied in DoCalculate and sent with the order by its apiID only; null means no
     * coupon is used.
     */
    private RedPacket mRedPacket;
    /**
     * Last fare answer for the current address; DoCalculate adds its fare only when this is
     * non-null, and getSysSet waits for it before recalculating.
     */
    private Fare mFare;
    /**
     * Payable amount after reductions, fare and coupon but before coins; the toggle listener and
     * the coin texts read it.
     */
    private BigDecimal mFinalBd;
    /**
     * Reduction tier chosen by DoCalculate; it keeps its old value when the tier list is empty.
     */
    private FullDown mFulldown;
    /**
     * Coin balance from the last user response; getJf compares against it to skip unchanged
     * balances.
     */
    private int mJf;
    /**
     * Working price that DoCalculate rebuilds from the basket sum each time; between calls it
     * holds the last computed payable amount, which getJf and getData use for the coin texts.
     */
    private double mPrice;
    private boolean isSend = true;
    /**
     * Basket sum captured in getData; it decides whether the fare applies and is passed to the
     * coupon screen as "Price".
     */
    private double mTotalPrice;
    private SharedPreferences sp;
    private PrePayAdapter mAdapter;
    private ArrayList<Object> mList = new ArrayList<>();
    /**
     * JSON of the chosen coupon; onResume replaces it with the first entry of mRedPacketJsonList
     * or with an empty string.
     */
    private String mRedPacketJson = "";
    /**
     * Coupon JSON list passed to the coupon screen; getData fills it with the server's suggested
     * coupon, and onResume treats its first entry as the chosen coupon.
     */
    private ArrayList<String> mRedPacketJsonList = new ArrayList<>();
    /**
     * Display format with one decimal place, so 0 prints as "0.0" and 12.34 prints as "12.3".
     */
    DecimalFormat df = new DecimalFormat("##0.0");
    private Address mMyAddress;
    /**
     * Stays null until the address picker is opened; onClick then creates it with the current
     * address ID, and upDateAddress loads its first entry instead of the default address.
     */
    private ArrayList<String> addressList;
    private boolean mIsOpenFullDown = true;
    private ArrayList<FullDown> mFullDownList = new ArrayList<>();
    /**
     * True only after a fare answer with state 0; the fare row opens the address picker while it
     * is false.
     */
    private boolean mCanBuy = false;

    /**
     * Whether the coupon-count request reported any usable coupon; onResume uses it to choose
     * between the "未使用" and "无可用" labels.
     */
    private boolean mUsable = true;
    private double mJfMoney;
    /**
     * Mirrors the coin toggle and is copied into Order.isUseJf when paying.
     */
    private boolean isUseJf;



    /**
     * Stores the flag under "IsBasket"; onCreate reads it back from the arguments, so the fragment
     * must be built through this method or given the same Bundle.
     */
    public static PrePayFragment newInstance(boolean isBasket) {
        PrePayFragment fragment = new PrePayFragment();
        Bundle argv = new Bundle();
        argv.putBoolean("IsBasket", isBasket);
        fragment.setArguments(argv);
        return fragment;
    }


    @Override
    public String getTitle() {
        return "确认订单";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so a fragment created without arguments fails
        // here.
        isBasket = getArguments().getBoolean("IsBasket");
        // The adapter is created once and bound to mList, which getData later clears and refills.
        mAdapter = new PrePayAdapter(this, mList, isBasket);
        mAdapter.setItemClickListener(this);
        // Shared preference file "QM" holds only the last chosen pay type here.
        sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each view lookup below must succeed before initListener and getData run, since both
        // write to these views without null checks.
        View rootview = inflater.inflate(R.layout.fragment_prepay, container,
                false);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) rootview.findViewById(R.id.basket_list);
        mPayBtn = rootview.findViewById(R.id.pay_btn);
        // 配置用户信息
        mHaveAddress = rootview.findViewById(R.id.prepay_have_address);
        mHaveNoAddress = rootview.findViewById(R.id.prepay_haveno_address);
        mReceiver = (TextView) rootview.findViewById(R.id.receiver_txt);
        mPhone = (TextView) rootview.findViewById(R.id.phone_txt);
        mAddress = (TextView) rootview.findViewById(R.id.address_txt);
        mTotalJfTv = (TextView) rootview.findViewById(R.id.total_jf_tv);
        mSumPrice = (TextView) rootview.findViewById(R.id.sum_price);
        mDiscountAndFulldownLayout = rootview.findViewById(R.id.
                discont_and_fulldown_layout);
        // 运费

        mFareLayout = rootview.findViewById(R.id.fare_layout);
        mFareTv = (TextView) rootview.findViewById(R.id.fare_num_tv);
        mFareHintTv = (TextView) rootview.findViewById(R.id.fare_hint_tv);

        // 总价
        mTotalPriceTv = (TextView) rootview.findViewById(R.id.total_price_tv);

        // 实付款
        mFinalPriceTv = (TextView) rootview.findViewById(R.id.final_price_tv);

        // 满减
        mFullDownContentTv = (TextView) rootview
                .findViewById(R.id.full_down_content_tv);
        mFullDownNumTv = (TextView) rootview.findViewById(R.id.down_num_tv);
        // 满减框
        mFullDownLayout = rootview.findViewById(R.id.full_down_layout);

        // 充值框
        mActionRecharge = rootview.findViewById(R.id.action_recharge);

        // 留言框
        mRemarkLayout = rootview.findViewById(R.id.remark_layout);

        // 红包(优惠券)
        mRedPacketBtn = rootview.findViewById(R.id.red_packet_layout);
        mRedPacketCountTv = (TextView) rootview
                .findViewById(R.id.can_use_count);
        mRedPacketNumTv = (TextView) rootview
                .findViewById(R.id.red_packet_num_tv);

        // 地址
        mAddressBtn = rootview.findViewById(R.id.address_btn);

        mAliPayView = rootview.findViewById(R.id.pay_type_alipay);

        mWXPayView = rootview.findViewById(R.id.pay_type_wx);


        // 积分抵用

        mToggleBtn = (ToggleButton) rootview.findViewById(R.id.toggle_bt);
        mJfLayout = rootview.findViewById(R.id.jf_layout);
        // 用户可用阡陌币
        mJfTv = (TextView) rootview.findViewById(R.id.jf_tv);
        // 阡陌币兑换
        mJfMoneyTv = (TextView) rootview.findViewById(R.id.jf_money_tv);

        // 留言
        mRemarksEt = (EditText) rootview.findViewById(R.id.remark_et);

        // The adapter is attached before getData so that its notifyDataSetChanged reaches a bound
        // list.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Listeners are set before getData starts its requests, so the coin toggle already reads
        // mFinalBd, which getData sets synchronously before any callback arrives.
        initListener();

        // Any stored value other than 1, including the default 0, preselects the first pay view.
        mPayType = sp.getInt("PayType", 0);
        if (mPayType == 1) {
            mAliPayView.setSelected(false);
            mWXPayView.setSelected(true);
        } else {
            mAliPayView.setSelected(true);
            mWXPayView.setSelected(false);
        }

        // Starts the coupon-count and user requests and fills the item list; address and fare
        // loading start from onResume instead.
        getData();

        // Making the container focusable in touch mode gives focus a place to go when onResume
        // calls clearFocus on the remark field.
        mRemarkLayout.setFocusable(true);
        mRemarkLayout.setFocusableInTouchMode(true);
        return rootview;
    }

    /**
     * Also disables the fare row; getFareByAddress re-enables it only for states -1 and -2, when
     * tapping it should open the address picker.
     */
    private void initListener() {
        mFareLayout.setOnClickListener(this);
        mRedPacketBtn.setOnClickListener(this);
        mActionRecharge.setOnClickListener(this);
        mFareLayout.setEnabled(false);
        mToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                isUseJf = isChecked;
                // The toggle shows the payable amount minus the coin value, clamped at zero. For
                // example, with mFinalBd 20.0 and mJfMoney 5.0, checking the toggle shows "15.0元"
                // and unchecking it shows "20.0元".
                double price = mFinalBd.doubleValue();

                // When the computed amount is zero or below, the basket sum is used instead, or 0
                // when the screen was not opened from the basket.
                if (price > 0) {

                    if (isChecked) {
                        // A coin value larger than the price would give a negative amount, so 0 is
                        // shown and the subtraction is skipped.
                        if (price < mJfMoney) {
                            mSumPrice.setText(df.format(0) + "元");
                            return;
                        }
                        price = price - mJfMoney;
                    }
                    mSumPrice.setText(df.format(price) + "元");
                } else {

                    String sum = "0";
                    if (isBasket) {
                        sum = Basket.getAllSelectedSumPrice();
                    }
                    double sumDouble = Double.parseDouble(sum);
                    if (isChecked) {
                        if (sumDouble < mJfMoney) {
                            mSumPrice.setText(df.format(0) + "元");
                            return;
                        }
                        sumDouble = sumDouble - mJfMoney;
                    }
                    mSumPrice.setText(df.format(sumDouble) + "元");

                }
            }
        });
        mPayBtn.setOnClickListener(this);
        mAddressBtn.setOnClickListener(this);
        mAliPayView.setOnClickListener(this);
        mWXPayView.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        // The pay button is disabled while an order is being created; enabling it here lets the
        // user try again after returning from a payment screen.
        super.onResume();
        mRemarksEt.clearFocus();

        if (mPayBtn != null) {
            mPayBtn.setEnabled(true);
        }
        // 第一次进入不执行
        if (AppState.OrderID != null && (mPayType == 1 || mPayType == 0)) {
            // AppState.OrderID is set only after an order is created in onClick and is cleared in
            // onDestroy, so this branch runs on returning from payment rather than on first
            // display.
            AlmezoVolleyClient.with(this).getMainOrder(AppState.OrderID,
                    new AlmezoApiHandler<OrderResult>() {

                        @Override
                        public void onSuccess(int statusCode,
                                              OrderResult response) {
                            OrderResult result = response;

                            // A paid order records the analytics event and moves to the success
                            // screen, carrying the basket flag and order ID.
                            if (result.isPay) {
                                MobclickAgent.onEvent(getActivity(), "zfcg");
                                Intent intent = new Intent(
                                        "io.almezo.order.pay.success");
                                intent.putExtra("isBasket", isBasket);
                                intent.putExtra("OrderID", AppState.OrderID);
                                startIntent(intent);
                            } else {
                                // Only pay type 1 clears the order ID and reports failure; for
                                // type 0 the ID stays set, so the next onResume checks the same
                                // order again.
                                if (getContext() != null) {
                                    if (mPayType == 1) {
                                        AppState.OrderID = null;
                                        Toast.makeText(getContext(), "支付失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {

                        }
                    });

        } else {
            // 获得阡陌币
            getJf();
            // 获取地址
            upDateAddress();
            // 计算红包分
            if (mRedPacketJsonList.size() > 0) {
                // The first JSON entry is treated as the chosen coupon and shown as its reduction,
                // for example "-5元" for a firstValue of 5.
                mRedPacketJson = mRedPacketJsonList.get(0);
                Gson gson = new Gson();
                mRedPacket = gson.fromJson(mRedPacketJson, RedPacket.class);
                mRedPacketNumTv.setText("-" + mRedPacket.firstValue + "元");
                DoCalculate();
            } else {
                // With no coupon in the list the reduction is cleared; mUsable decides whether the
                // label reads unused or none available.
                mRedPacketJson = "";
                mRedPacket = null;
                if (mUsable) {
                    mRedPacketNumTv.setText("未使用");
                } else {
                    mRedPacketNumTv.setText("无可用");
                }
                // Both branches recalculate so that the coupon change is reflected in the totals.
                DoCalculate();
            }

        }

    }

    /**
     * Rebuilds the payable amount in a fixed order: basket sum, minus the reduction tier, plus the
     * fare when the basket total is below the free-shipping line, minus the coupon clamped at
     * zero. It then refreshes the coin texts and the final sum. For example, a 120 basket with
     * tier 100/10, a fare of 6 below a freeMax of 150, and a 5 coupon gives 120 - 10 + 6 - 5 =
     * 111.
     */
    private void DoCalculate() {

        // Starts from the current basket sum each time, so repeated calls do not stack reductions.
        mPrice = Double.parseDouble(Basket.getAllSelectedSumPrice());
        DecimalFormat priceFormat = new DecimalFormat("#0.0");
        // 计算满减优惠
        FullDown fulldown;
        // Picks the tier just before the first threshold above the price, which is the highest
        // tier met only if the list is ordered by ascending full. With tiers 50, 100 and 200 and a
        // price of 120, index 2 fails and index 1 (100) is chosen; a price of 30 gives null, and
        // 250 gives the last tier.
        for (int i = 0; i < mFullDownList.size(); i++) {
            fulldown = mFullDownList.get(i);
            if (mPrice - fulldown.full >= 0) {
                if (i == mFullDownList.size() - 1) {
                    mFulldown = mFullDownList.get(i);
                }
                continue;
            } else {
                if (i == 0) {
                    mFulldown = null;
                } else {
                    mFulldown = mFullDownList.get(i - 1);
                }
                break;
            }
        }
        if (mFulldown != null) {
            mPrice = mPrice - mFulldown.down;
            mDiscountAndFulldownLayout.setVisibility(View.VISIBLE);
            mFullDownLayout.setVisibility(View.VISIBLE);
            mFullDownContentTv.setText("实付满" + mFulldown.full + "减"
                    + mFulldown.down + "元");
            mFullDownNumTv.setText("-" + mFulldown.down + "元");
        } else {
            mFullDownLayout.setVisibility(View.GONE);
        }
        // 计算运费
        if (mFare != null) {
            // The fare threshold uses mTotalPrice, the sum captured in getData, not the reduced
            // mPrice.
            if (mTotalPrice < mFare.freeMax) {
                mPrice = mPrice + mFare.fare;
            }
        }

        // 计算红包抵扣
        if (mRedPacket != null) {
            mPrice = mPrice - mRedPacket.firstValue;
            // A coupon that covers the whole price leaves nothing to pay with coins, so the coin
            // row is hidden.
            if (mPrice <= 0) {
                mPrice = 0;
                mJfLayout.setVisibility(View.GONE);
            } else if (mJf > 0) {
                mJfLayout.setVisibility(View.VISIBLE);
            }
        } else if (mJf > 0) {
            mJfLayout.setVisibility(View.VISIBLE);
        }

        // Built from the double, so mFinalBd keeps the double's binary value; df rounds it to one
        // decimal place for display.
        mFinalBd = new BigDecimal(mPrice);
        mFinalPriceTv.setText(df.format(mFinalBd) + "元");

        // When the amount is below the coin value, only enough coins to cover it are offered, at
        // ten coins per unit of money: an amount of 3.5 shows 35.0 coins worth 3.5元.
        if (mFinalBd.doubleValue() < mJfMoney) {
            mJfTv.setText("可使用" + priceFormat.format(mFinalBd.doubleValue() * 10) + "阡陌币抵扣");
            mJfMoneyTv.setText(priceFormat.format(mFinalBd.doubleValue()) + "元");
        } else {
            mJfTv.setText("可使用" + mJf + "阡陌币抵扣");
            mJfMoneyTv.setText(priceFormat.format(mJfMoney) + "元");
        }

        //计算积分抵用
        if (mToggleBtn.isChecked()) {
            if (mFinalBd.doubleValue() < mJfMoney) {
                mSumPrice.setText(df.format(0) + "元");
            } else {
                mSumPrice.setText(df.format(mFinalBd.doubleValue() - mJfMoney) + "元");
            }
        } else {
            mSumPrice.setText(df.format(mFinalBd.doubleValue()) + "元");
        }


    }

    /**
     * The settings answer turns the reduction tiers on or off. Either way DoCalculate runs only
     * once mFare has arrived; otherwise the fare callback's own DoCalculate picks up the tiers
     * later.
     */
    private void getSysSet() {
        AlmezoVolleyClient.with(this).getSysSet(new AlmezoApiHandler<SysSet>() {
            @Override
            public void onSuccess(int statusCode, SysSet response) {
                if (response != null) {
                    // When full reduction is off, the tier list stays empty and DoCalculate leaves
                    // mFulldown unchanged.
                    mIsOpenFullDown = response.isOpenFullDown;
                    if (mIsOpenFullDown) {
                        AlmezoVolleyClient.with(getContext()).getFullDownList(new AlmezoApiHandler<FullDownList>() {
                            @Override
                            public void onSuccess(int statusCode, FullDownList response) {

                                if (response.items != null) {
                                    // Tiers are appended to the existing list rather than
                                    // replacing it.
                                    mFullDownList.addAll(response.items);
                                }

                                if (mFare != null) {
                                    DoCalculate();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
                    } else {

                        if (mFare != null) {
                            DoCalculate();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });


    }

    /**
     * An empty address ID is sent when no address has loaded yet; the answer's state decides
     * whether the order can be placed: 0 allows it, while -1 and -2 block it and enable the fare
     * row.
     */
    private void getFareByAddress() {
        String addressID = "";
        if (mMyAddress != null) {
            addressID = mMyAddress.apiID;
        }
        AlmezoVolleyClient.with(getContext()).getFareByAddress(AppState.MarketID, addressID, new AlmezoApiHandler<Fare>() {
            @Override
            public void onSuccess(int statusCode, Fare response) {
                mFare = response;
                String sum = Basket.getAllSelectedSumPrice();
                if (mFare.state == 0) {
                    mCanBuy = true;
                    // For example, with freeMax 49 and a basket sum of 30.5, the hint reads
                    // "满49.0包邮，还差18.5元" and the fare itself is shown.
                    if (Double.parseDouble(sum) >= mFare.freeMax) {
                        mFareHintTv.setText("运费");
                        mFareTv.setText("免邮");
                    } else {
                        mFareHintTv.setText("运费(满" + mFare.freeMax + "包邮，还差" + df.format(mFare.freeMax - Double.parseDouble(sum)) + "元)");
                        mFareTv.setText(mFare.fare + "元");

                    }
                } else if (mFare.state == -1) {
                    mFareHintTv.setText("运费");
                    mFareTv.setText("请先添加收货地址");
                    mFareLayout.setEnabled(true);
                    mCanBuy = false;
                } else if (mFare.state == -2) {
                    mFareHintTv.setText("运费");
                    mFareTv.setText("配送范围限制，请重新选择收货地址");
                    mFareLayout.setEnabled(true);
                    mCanBuy = false;
                }

                // Runs for every state, including states other than 0, -1 and -2, which leave
                // mCanBuy and the fare texts as they were.
                DoCalculate();

            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Refreshes the coin balance on each resume, but only acts when the balance is positive and
     * differs from the cached mJf, so an unchanged balance triggers no recalculation.
     */
    private void getJf() {
        AlmezoVolleyClient.with(getContext()).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode, User response) {
                if (response.jf > 0 && response.jf != mJf) {
                    mJf = response.jf;
                    mJfMoney = response.jfMoney;
                    // Uses mPrice from the last calculation to cap the offered coins, in the same
                    // way as DoCalculate.
                    if (mPrice < mJfMoney) {
                        DecimalFormat df2 = new DecimalFormat("#0.0");
                        mJfTv.setText("可使用" + df2.format(mPrice * 10) + "阡陌币抵扣");
                        mJfMoneyTv.setText(df2.format(mPrice) + "元");
                    } else {

                        mJfTv.setText("可使用" + mJf + "阡陌币抵扣");
                        mJfMoneyTv.setText(response.jfMoney + "元");
                    }
                    mTotalJfTv.setText("(余" + response.jf + ")");
                    mJfLayout.setVisibility(View.VISIBLE);
                    DoCalculate();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Sets the starting prices from the basket sum, then requests the coupon count and the user's
     * coins, and fills the item list synchronously.
     */
    private void getData() {
        double price = 0;
        String sum = Basket.getAllSelectedSumPrice();
        // Basket.getAllSelectedSumPrice must return a parseable number; Double.parseDouble throws
        // on an empty or non-numeric string.
        price = Double.parseDouble(sum);
        // 总价
        mPrice = price;
        mTotalPrice = price;
        mFinalBd = new BigDecimal(price);
        mTotalPriceTv.setText(df.format(price) + "元");

        // 计算红包数量
        AlmezoVolleyClient.with(getContext()).getPrePayRedPacketCount(price, new AlmezoApiHandler<RedPacketCount>() {
            @Override
            public void onSuccess(int statusCode, RedPacketCount response) {
                // A positive count shows how many coupons are usable; when the server also
                // suggests a coupon with a price and ID, it becomes the chosen coupon.
                if (response.count > 0) {
                    mUsable = true;
                    mRedPacketCountTv.setText(response.count + "张可用");
                    mRedPacketCountTv.setVisibility(View.VISIBLE);
                    // 显示优惠额度
                    if (response.redBagPrice > 0 && response.redBagId != null) {
                        mRedPacketNumTv.setText("-" + response.redBagPrice + "元");

                        mRedPacket = new RedPacket();
                        mRedPacket.apiID = response.redBagId;
                        // The cast drops the fraction, so a suggested price of 5.9 is applied as a
                        // reduction of 5.
                        mRedPacket.firstValue = (int) response.redBagPrice;
                        // The list is rebuilt with the suggested coupon as its only entry, and
                        // onResume reads that entry back as the chosen coupon.
                        mRedPacketJsonList.clear();
                        Gson gson = new Gson();
                        mRedPacketJson = gson.toJson(mRedPacket);
                        mRedPacketJsonList.add(mRedPacketJson);
                    }
                } else {
                    mUsable = false;
                    mRedPacketCountTv.setVisibility(View.GONE);
                    mRedPacketNumTv.setText("无可用");
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });


        AlmezoVolleyClient.with(getContext()).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode, User response) {

                // Both branches end in getSysSet, so the reduction tiers are requested only after
                // the user answer arrives.
                if (response.jf > 0) {
                    mJf = response.jf;

                    mJfMoney = response.jfMoney;
                    if (true) {
                        if (mPrice < mJfMoney) {
                            DecimalFormat df2 = new DecimalFormat("#0.0");
                            mJfTv.setText("可使用" + df2.format(mPrice * 10) + "阡陌币抵扣");
                            mJfMoneyTv.setText(df2.format(mPrice) + "元");
                        } else {

                            mJfTv.setText("可使用" + response.jf + "阡陌币抵扣");
                            mJfMoneyTv.setText(response.jfMoney + "元");
                        }
                        mTotalJfTv.setText("(余" + response.jf + ")");
                        getSysSet();
                    } else {
                        String sum = "";
                        if (isBasket) {
                            sum = Basket.getAllSelectedSumPrice();
                        }
                        double sumDouble = Double.parseDouble(sum);
                        if (sumDouble < mJfMoney) {
                            DecimalFormat df2 = new DecimalFormat("#");
                            mJfTv.setText("可使用" + df2.format(sumDouble * 10) + "阡陌币抵扣");
                            mJfMoneyTv.setText(sumDouble + "元");
                        } else {

                            mJfTv.setText("可使用" + response.jf + "阡陌币抵扣");
                            mJfMoneyTv.setText(response.jfMoney + "元");
                        }
                        mTotalJfTv.setText("(余" + response.jf + ")");
                        mJfLayout.setVisibility(View.VISIBLE);
                    }


                } else {
                    // With no coins, the coin row is hidden and only the settings request
                    // continues.
                    getSysSet();
                    mJfLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });

        // The item list is filled only from the basket; when opened otherwise the adapter gets an
        // empty list.
        mList.clear();
        if (isBasket) {

            mList.addAll(Basket.getAllSelectedList());

        }
        // The adapter's view types are rebuilt from the new list before it is told to redraw.
        mAdapter.initViewType();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Loads the address the picker was opened with, or falls back to the server's default address
     * when no picker list exists or it is empty.
     */
    private void upDateAddress() {
        if (addressList != null) {
            if (addressList.size() == 0) {
                getDefaultAddress();
            } else {
                String addressID = addressList.get(0);
                AlmezoVolleyClient.with(getContext()).getAddressByID(addressID, new AlmezoApiHandler<Address>() {
                    @Override
                    public void onSuccess(int statusCode, Address response) {
                        mMyAddress = response;
                        // Ordering is blocked until the fare answer for this address sets mCanBuy
                        // again.
                        mCanBuy = false;
                        getFareByAddress();
                        // The address card is shown only when receiver, telephone and address are
                        // all present; otherwise the no-address prompt is shown.
                        if (mMyAddress.receiver != null && mMyAddress.telephone != null
                                && mMyAddress.address != null) {
                            mHaveAddress.setVisibility(View.VISIBLE);
                            mHaveNoAddress.setVisibility(View.GONE);

                            if (response.receiver != null)
                                mReceiver.setText("联系人：" + response.receiver);
                            if (response.telephone != null)
                                mPhone.setText("" + response.telephone);
                            if (response.address != null)
                                mAddress.setText("收货地址：" + response.address);

                        } else {
                            mHaveAddress.setVisibility(View.GONE);
                            mHaveNoAddress.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });
            }
        } else {
            getDefaultAddress();
        }
    }

    /**
     * Same flow as upDateAddress for the default address: it stores the address, requests its
     * fare, and shows the card only when all three fields are present.
     */
    private void getDefaultAddress() {
        AlmezoVolleyClient.with(getContext()).getDefaultAddress(new AlmezoApiHandler<Address>() {
            @Override
            public void onSuccess(int statusCode, Address response) {
                mMyAddress = response;
                getFareByAddress();
                if (mMyAddress.receiver != null && mMyAddress.telephone != null
                        && mMyAddress.address != null) {
                    mHaveAddress.setVisibility(View.VISIBLE);
                    mHaveNoAddress.setVisibility(View.GONE);

                    if (response.receiver != null)
                        mReceiver.setText("联系人：" + response.receiver);
                    if (response.telephone != null)
                        mPhone.setText("" + response.telephone);
                    if (response.address != null)
                        mAddress.setText("收货地址：" + response.address);

                } else {
                    mHaveAddress.setVisibility(View.GONE);
                    mHaveNoAddress.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {

    }


    /**
     * Sends the update intent through startIntent after removed items change the basket contents.
     */
    private void updateTabbar() {
        Intent intent = new Intent("io.almezo.order.update");
        startIntent(intent);

    }

    @Override
    public void onClick(View v) {
        // Selecting the already active pay view returns early, so the preference is written only
        // on a real change; commit writes it synchronously.
        if (v == mAliPayView) {
            if (mPayType == 0) {
                return;
            }
            mPayType = 0;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("PayType", mPayType);
            editor.commit();
            mAliPayView.setSelected(true);
            mWXPayView.setSelected(false);
        }
        if (v == mWXPayView) {
            if (mPayType == 1) {
                return;
            }
            mPayType = 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("PayType", mPayType);
            editor.commit();
            mWXPayView.setSelected(true);
            mAliPayView.setSelected(false);
        }
        // Placing an order needs a loaded address with an apiID; the button is then disabled so
        // that repeat taps do not create more than one order.
        if (v.getId() == mPayBtn.getId()) {
            if (mMyAddress == null || mMyAddress.apiID == null) {
                ToastUtil.toast(getContext(), "请先选择地址");
                return;
            }
            mPayBtn.setEnabled(false);
            // The analytics value is the basket sum cast to int, so 59.8 is recorded as 59.
            double db = 0;
            if (isBasket) {
                db = Double.parseDouble(Basket.getAllSelectedSumPrice());
            } else {
                db = Basket.getSum();

            }


            Map<String, String> map2 = new HashMap<>();

            MobclickAgent.onEventValue(getContext(), "zfje", map2, (int) db);

            // The order carries only IDs for the address, market, city and coupon, together with
            // the address text copied from mMyAddress.
            Order pay = new Order();

            pay.isUseJf = isUseJf;

            Address address = new Address();
            address.apiID = mMyAddress.apiID;

            Market market = new Market();
            market.apiID = AppState.MarketID;
            pay.userAddress = address;
            pay.market = market;

            City city = new City();
            city.apiID = AppState.CityID;
            pay.openCity = city;
            pay.receiver = mMyAddress.receiver;
            pay.telephone = mMyAddress.telephone;
            pay.address = mMyAddress.address;


            if (mRedPacket != null) {
                RedPacket redPacket = new RedPacket();
                redPacket.apiID = mRedPacket.apiID;
                pay.redBag = redPacket;
            }
            switch (mPayType) {
                case 0:
                    Log.e("mPayType", mPayType + "");
                    pay.payType = AppState.PAY_TYPE_ALIPAY;
                    break;
                case 1:
                    Log.e("mPayType", mPayType + "");
                    pay.payType = AppState.PAY_TYPE_WEIXIN;
                    break;
                default:
                    break;
            }
            // An empty remark is left unset rather than sent as an empty string.
            if (!TextUtils.isEmpty(mRemarksEt.getText().toString())) {
                pay.remark = mRemarksEt.getText().toString();
            }

            if (isBasket) {
                ArrayList<Shop> shops = Basket.getSelectedShops();
                // Each selected shop becomes an OrderShop holding its products that are both
                // available (state) and selected, with their counts and SKU IDs. A shop with none
                // of them is left out, and a shop without a product list stops the submission with
                // a toast.
                for (int i = 0; i < shops.size(); i++) {
                    Shop shop = shops.get(i);
                    OrderShop os = new OrderShop();
                    os.shop = new Shop();
                    os.shop.apiId = shop.apiId;

                    ArrayList<Product> list = Basket.getProductsByShopID(shop.apiId);
                    if (list != null && list.size() > 0) {
                        for (int k = 0; k < list.size(); k++) {
                            Product p = list.get(k);
                            if (p.state && p.isSelect) {
                                NewOrderProduct nop = new NewOrderProduct();
                                nop.product = new Product();
                                nop.product.apiID = p.OriginalID;
                                nop.productName = p.name;
                                nop.num = Basket.getCount(p);
                                nop.sku = new ProductSku();
                                nop.sku.apiID = p.sku.apiID;
                                os.orderProducts.items.add(nop);
                            }
                        }
                        if (os.orderProducts.items.size() > 0) {
                            pay.orders.items.add(os);
                        }
                    } else {
                        ToastUtil.toast(getContext(), "数据异常，请尝试重新生成订单");
                        return;
                    }
                }
            }

            mPayBtn.setEnabled(false);
            Log.e("payload", pay.payType + "");
            // The order is sent by creatMarketOrder; its answer sets AppState.OrderID so onResume
            // can check payment when the user returns.
            AlmezoVolleyClient.with(getContext()).creatMarketOrder(pay, new AlmezoApiHandler<Order>() {
                @Override
                public void onSuccess(int statusCode, Order response) {

                    AppState.OrderID = response.apiID;
                    // A price of zero or below needs no payment: the success screen opens directly
                    // and the purchased items leave the basket.
                    if (response.price <= 0) {
                        // 免付款
                        Intent intent = new Intent("io.almezo.order.pay.success");
                        intent.putExtra("isBasket", isBasket);
                        intent.putExtra("OrderID", AppState.OrderID);
                        startIntent(intent);
                        if (isBasket) {
                            int len = Basket.getProducts().size();
                            // After each removal, len and i are decremented so the element shifted
                            // into slot i is checked next. This holds as long as removeProduct
                            // drops p from the list getProducts returns: with [A selected, B], A
                            // is removed and B is then examined at index 0.
                            for (int i = 0; i < len; i++) {
                                Product p = Basket.getProducts().get(i);
                                if (p.isSelect) {

                                    ArrayList<Shop> s_list = Basket.getShops();
                                    for (Shop s : s_list) {
                                        // Clears the selection flag of the removed product's shop;
                                        // only the first matching shop is updated.
                                        if (p.shop.apiId.equals(s.apiId)) {
                                            s.isSelect = false;
                                            break;
                                        }
                                    }
                                    Basket.removeProduct(p);
                                    len--;
                                    i--;
                                }
                            }
                            updateTabbar();
                        }

                    } else {
                        // Opens the payment screen matching the pay type with the new order ID;
                        // any other type leaves the order unpaid with no screen opened.
                        switch (mPayType) {
                            case 0: {
                                Intent intent = new Intent(
                                        "io.almezo.order.Alipay");
                                intent.putExtra("OrderID", response.apiID);
                                startIntent(intent);
                                break;
                            }
                            case 1: {
                                Intent intent = new Intent(
                                        "io.almezo.order.WxPay");
                                intent.putExtra("OrderID", response.apiID);
                                startIntent(intent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    mPayBtn.setEnabled(true);
                    Gson gson = new Gson();
                    // The error body is parsed as a Result, and only the first model-state error
                    // is shown. Nothing is shown when the fragment is detached, or when no answer
                    // came (status 0: the text is the client's error message, not a body).
                    Result result = statusCode == 0 ? null : gson.fromJson(response, Result.class);
                    if (result != null && result.modelState != null)
                        if (result.modelState.error != null) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), result.modelState.error.get(0).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                }
            });
        }

        // The picker gets a fresh list holding the current address ID, if any, and upDateAddress
        // later loads that list's first entry.
        if (v.getId() == mAddressBtn.getId()) {
            Intent intent = new Intent("io.almezo.order.address");
            addressList = new ArrayList<>();
            if (mMyAddress != null && mMyAddress.apiID != null)
                addressList.add(mMyAddress.apiID);
            intent.putStringArrayListExtra("list", addressList);
            startIntent(intent);
        }

        if (v == mActionRecharge) {
            Intent intent = new Intent("io.almezo.order.recharge");
            startIntent(intent);
        }
        if (v == mRedPacketBtn) {
            Intent intent = new Intent("io.almezo.order.redPacket");
            // Passes the coupon list and the basket total; onResume takes the list's first entry
            // as the chosen coupon when the user comes back.
            intent.putExtra("RedPacketJsonList", mRedPacketJsonList);
            intent.putExtra("Price", mTotalPrice);
            startIntent(intent);
        }

        if (v == mFareLayout) {
            // The fare row acts only while ordering is blocked, that is after a fare state of -1
            // or -2, and then opens the address picker.
            if (!mCanBuy) {
                Intent intent = new Intent("io.almezo.order.address");
                addressList = new ArrayList<>();
                if (mMyAddress != null && mMyAddress.apiID != null)
                    addressList.add(mMyAddress.apiID);
                intent.putStringArrayListExtra("list", addressList);
                startIntent(intent);
            }
        }


    }

    @Override
    public void onDestroy() {
        // Clearing the order ID keeps a later instance's onResume from checking the payment of
        // this screen's order.
        AppState.OrderID = null;
        super.onDestroy();

    }
}
