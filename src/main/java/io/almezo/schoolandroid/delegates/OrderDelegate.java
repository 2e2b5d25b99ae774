/*
 * Routes fragment intents whose action starts with "io.almezo.order" to new screens pushed into
 * R.id.container, to back-stack unwinding, or to payment flows. For Alipay, a sign is fetched from
 * the server, passed to pay, run on a background thread, and the result is posted to mHandler. On
 * success, mHandler polls the order through afterPay and tryAfterPay until it reports paid, then
 * pushes a success screen. For WeChat Pay, a PayReq is built from the server sign and handed to
 * the WeChat app. The flag mIsRecharge is written on each order intent and read when a payment is
 * confirmed, so intents that arrive later change which success screen appears.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.TransitionHelper;
import io.almezo.gallery.GalleryActivity;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.map.WebFragment;
import io.almezo.models.AlipaySign;
import io.almezo.models.OrderResult;
import io.almezo.models.WeiXinPaySign;
import io.almezo.order.OrderPaySuccessFragment;
import io.almezo.order.OrderRechargeSuccessFragment;
import io.almezo.order.basket.PrePayFragment;
import io.almezo.order.logistics.OrderLogisticsListFragment;
import io.almezo.order.remark.RemarkFragment;
import io.almezo.personal.address.PersonalAddressFragment;
import io.almezo.personal.coupons.ECouponsFragment;
import io.almezo.personal.redpacket.RedPacketFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.alipay.PayResult;
import io.almezo.shop.market.NewMarketShopDetailFragment;
import io.almezo.takeout.basket.BasketFragment;

import java.util.ArrayList;

public class OrderDelegate implements FragmentListener {

    /**
     * Host activity, used to push screens and to reach mToolbar and mTabDelegate. It is also the
     * context for toasts, API calls and PayTask.
     */
    private MainActivity mActivity;
    /**
     * Captured once in the constructor; the two back branches read and pop its back stack.
     */
    private FragmentManager mManager;
    /**
     * Set only in the WeChat branch, to the order of the latest WeChat payment request.
     */
    private String mOrderID;
    /**
     * Recreated on each WeChat pay intent and kept in a field so the asynchronous sign callback
     * can send the request through it.
     */
    private IWXAPI iwxapi;
    /**
     * Taken from the "PayType" extra, default false, each time the Alipay branch runs.
     */
    private boolean mIsBasket;
    /**
     * Overwritten from the "io.almezo.order.recharge" extra, default false, on every order intent
     * before the switch. tryAfterPay reads it when the payment is confirmed, so it holds the value
     * from the most recent order intent, not necessarily from the one that started the payment.
     */
    private boolean mIsRecharge;

    /**
     * The fragment manager is taken here, so the activity must already be able to return it when
     * the delegate is built.
     */
    public OrderDelegate(MainActivity activity) {
        this.mActivity = activity;
        this.mManager = activity.getSupportFragmentManager();
    }

    /**
     * This and the next four listener callbacks are empty; the delegate acts only through the two
     * onFragmentIntent overloads.
     */
    @Override
    public void onFragmentAttached(String payType) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String action, Intent data) {

    }

    @Override
    public void onFragmentInteraction(String action, Fragment fragment, Intent data) {

    }

    /**
     * Returns true only in some branches: Alipay, WeChat Pay and prepaid with an order id, goMain,
     * help, a non-blank phone, product detail with an id, remark with an order id, and the two
     * back branches when their success screen is on top. Many branches push a screen and still
     * return false, so false does not mean nothing happened. Non-order actions return false after
     * the keyboard is hidden.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent data) {
        String action = data.getAction();
        // Runs before the action check, so the keyboard is hidden for every intent, including ones
        // this delegate ignores.
        KeyboardUtil.hideKeyboard(mActivity);
        if (action.startsWith("io.almezo.order")) {
            String address;

            // Read for every order action, not only recharge ones, so a plain order intent resets
            // it to false.
            mIsRecharge = data.getBooleanExtra("io.almezo.order.recharge", false);
            // All extras are read up front; a missing string is null and a missing OrderTAG is 0.
            // The payment callbacks capture orderID and orderTAG as effectively final locals.
            String orderID = data.getStringExtra("OrderID");
            String cName = data.getStringExtra("CompanyName");
            String lNumber = data.getStringExtra("LogisticsNumber");
            String shopID = data.getStringExtra("ShopID");
            int orderTAG = data.getIntExtra("OrderTAG", 0);
            String productID = data.getStringExtra("ProductID");

            switch (action) {
                case "io.almezo.order.redPacket":
                    // A missing "Price" extra becomes 0.0.
                    Double price = data.getDoubleExtra("Price", 0);
                    ArrayList<String> jsonList = data.getStringArrayListExtra("RedPacketJsonList");
                    RedPacketFragment redPacketFragment = RedPacketFragment.newInstance(price, jsonList);
                    TransitionHelper.with(mActivity).push(redPacketFragment).into(R.id.container);
                    break;
                case "io.almezo.order.pay.success":
                    // Without the extra the success screen is told the order came from the basket.
                    // "io.almezo.order.paysuccess" always passes false.
                    boolean isBath = data.getBooleanExtra("isBasket", true);
                    // With the default of true, a pay.success intent without "isBasket" opens the
                    // success screen in basket mode.
                    BaseFragment successFragment = OrderPaySuccessFragment.newInstance(orderID, isBath);
                    TransitionHelper.with(mActivity).push(successFragment).into(R.id.container);
                    break;
                case "io.almezo.order.paysuccess":
                    BaseFragment paysuccess =  OrderPaySuccessFragment.newInstance(orderID, false);
                    TransitionHelper.with(mActivity).push(paysuccess)
                            .into(R.id.container);
                    break;
                case "io.almezo.order.address":
                    ArrayList<String> list = data.getStringArrayListExtra("list");
                    BaseFragment addressFragment = PersonalAddressFragment.newInstance(list, false);
                    TransitionHelper.with(mActivity).push(addressFragment).into(R.id.container);
                    break;
                case "io.almezo.order.basket":
                    BaseFragment basketFragment = BasketFragment.newInstance();
                    TransitionHelper.with(mActivity).push(basketFragment).into(R.id.container);
                    break;
                case "io.almezo.order.goshop":
                    // Passes the toolbar's height as measured at the moment the intent arrives.
                    BaseFragment shopFragment = NewMarketShopDetailFragment.newInstance(shopID,mActivity.mToolbar.getHeight());
                    TransitionHelper.with(mActivity).push(shopFragment).into(R.id.container);
                    break;
                case "io.almezo.order.animation":
                    mActivity.mTabDelegate.AddAnimation();
                    break;
                case "io.almezo.order.Alipay":
                    // Only this Alipay branch sets mIsBasket; the prepaid branch leaves it
                    // unchanged.
                    this.mIsBasket = data.getBooleanExtra("PayType",false);
                    // With a null order id nothing is requested and the method falls through to
                    // return false.
                    if (orderID != null) {
                        // The server signs the order; onSuccess hands the sign to pay with
                        // SDK_PAY_FLAG, so mHandler later runs the success check and afterPay.
                        AlmezoVolleyClient.with(mActivity).getAlipayOrderSign(orderID, new AlmezoApiHandler<AlipaySign>() {
                            @Override
                            public void onSuccess(int statusCode, AlipaySign response) {
                                Log.i("TAG", "Response: " + response.sign);
                                pay(response.sign, orderID, orderTAG, SDK_PAY_FLAG);
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
                        // Returns true as soon as the request is queued, before the sign arrives.
                        return true;
                    }
                    break;
                    case "io.almezo.order.WxPay":
                        if(orderID!=null){
                            this.mOrderID = orderID;
                            // Created with AppState.WX_APP_ID before the install check, so the
                            // check uses this fresh instance.
                            iwxapi = WXAPIFactory.createWXAPI(mActivity, AppState.WX_APP_ID);
                            if (!iwxapi.isWXAppInstalled()) {
                                Toast.makeText(mActivity, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                                // When the WeChat app is missing, a toast is shown and no sign
                                // request is made.
                                return false;
                            }
                            AlmezoVolleyClient.with(mActivity).getWeiXinOrderSign(orderID, new AlmezoApiHandler<WeiXinPaySign>() {
                                @Override
                                public void onSuccess(int statusCode, WeiXinPaySign response) {
                                    Log.e("wx_sign", response.sign);
                                    // Each PayReq field is copied from the server response,
                                    // including the sign, so nothing is computed locally.
                                    PayReq request = new PayReq();
                                    request.appId = response.appid;
                                    request.partnerId = response.partnerid;
                                    request.prepayId= response.prepayid;
                                    request.nonceStr= response.noncestr;
                                    request.timeStamp= response.timestamp;
                                    request.packageValue = response.packageID;
                                    request.sign= response.sign;
                                    // The request is sent to the WeChat app; this class receives
                                    // no result for it.
                                    iwxapi.sendReq(request);
                                    // Stored in shared AppState after sending; the Alipay failure
                                    // path in mHandler clears the same field.
                                    AppState.OrderID = orderID;
                                }

                                @Override
                                public void onFailure(int statusCode, String response) {
                                    Log.e("WeiXinPay", "Failure: "+ response);
                                }
                            });
                            return true;
                    }
                    break;
                // Same sign request as the Alipay branch, but with SDK_PREPAID_FLAG; mHandler only
                // parses and logs that result, so no order check or success screen follows.
                case "io.almezo.order.actionPrepaid":
                    if (orderID != null) {
                        AlmezoVolleyClient.with(mActivity).getAlipayOrderSign(orderID, new AlmezoApiHandler<AlipaySign>() {
                            @Override
                            public void onSuccess(int statusCode, AlipaySign response) {
                                Log.i("TAG", "Response: " + response.sign);
                                pay(response.sign, orderID, orderTAG, SDK_PREPAID_FLAG);
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
                        return true;
                    }
                    break;
                case "io.almezo.order.update":
                    // Delegates to the tab delegate; returns false after refreshing.
                    mActivity.mTabDelegate.updateBasketCount();
                    break;
                case "io.almezo.order.goMain":
                    // Switches to the first tab and reports the intent as handled.
                    mActivity.mTabDelegate.selectTab(0);
                    return true;
                case "io.almezo.order.logistics":
                    // cName and lNumber come from the CompanyName and LogisticsNumber extras and
                    // may be null.
                    BaseFragment logisticsLisFrag = OrderLogisticsListFragment.newInstance(orderID, cName, lNumber);
                    TransitionHelper.with(mActivity).push(logisticsLisFrag).into(R.id.container);
                    break;
                case "io.almezo.order.recharge":
                    // Opens the coupons screen with the current user's jf value from AppState.
                    BaseFragment rechargeF = ECouponsFragment.newInstance(AppState.User.jf);
                    TransitionHelper.with(mActivity).push(rechargeF).into(R.id.container);
                    break;
                case "io.almezo.order.back":
                    String name = null;
                    Log.e("DEBUG", "---------------");
                    // Unwinding applies only when the top back-stack entry is named after
                    // OrderPaySuccessFragment. Entries are scanned from the top down for the
                    // nearest basket or coupons entry, and the stack is popped back to it with
                    // flag 0, so that entry stays on top. Example: [BasketFragment,
                    // PrePayFragment, OrderPaySuccessFragment] pops two entries and leaves
                    // BasketFragment visible.
                    if (mManager.getBackStackEntryAt(mManager.getBackStackEntryCount() - 1).getName().equals(OrderPaySuccessFragment.class.getSimpleName())) {
                        for (int i = mManager.getBackStackEntryCount() - 1; i >= 0; --i) {
                            FragmentManager.BackStackEntry backStackEntry = mManager.getBackStackEntryAt(i);
                            if (backStackEntry.getName() != null) {
                                if (backStackEntry.getName().equals(BasketFragment.class.getSimpleName())) {
                                    name = BasketFragment.class.getSimpleName();
                                    mManager.popBackStack(name, 0);
                                    return true;
                                } else if (backStackEntry.getName().equals(ECouponsFragment.class.getSimpleName())){
                                    name = ECouponsFragment.class.getSimpleName();
                                    mManager.popBackStack(name, 0);
                                    return true;
                                }
                            }
                        }
                        // Neither target was found, so the whole back stack is popped.
                        mManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mManager.popBackStack();
                        return true;
                    }

                    // name is only assigned inside the branch that returns, so reaching here with
                    // a different top entry pops a single entry.
                    if (name != null)
                        mManager.popBackStack(name, 0);
                    else mManager.popBackStack();
                    break;
                case "io.almezo.order.rechargeBback":
                    Log.e("DEBUG", "---------------");
                    // Same unwinding as the back branch, keyed on OrderRechargeSuccessFragment on
                    // top, with PrePayFragment as the only target. It reuses the name variable
                    // declared in the earlier case.
                    if (mManager.getBackStackEntryAt(mManager.getBackStackEntryCount() - 1).getName().equals(OrderRechargeSuccessFragment.class.getSimpleName())) {
                        for (int i = mManager.getBackStackEntryCount() - 1; i >= 0; --i) {
                            FragmentManager.BackStackEntry backStackEntry = mManager.getBackStackEntryAt(i);
                            if (backStackEntry.getName() != null) {
                                if (backStackEntry.getName().equals(PrePayFragment.class.getSimpleName())) {
                                    name = PrePayFragment.class.getSimpleName();
                                    mManager.popBackStack(name, 0);
                                    return true;
                                }
                            }
                        }
                        mManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mManager.popBackStack();
                        return true;
                    }

                    // Any other top entry: a single pop.
                    mManager.popBackStack();
                    break;
                case "io.almezo.order.product.detail":
                    if(productID!=null) {
                        // FromOrder defaults to false; the detail screen is opened with an empty
                        // third argument.
                        boolean FromOrder = data.getBooleanExtra("FromOrder",false);
                        BaseFragment orderProductDetailFragment = MarketProductDetailFragment.newInstance(productID, FromOrder,"");
                        TransitionHelper.with(mActivity).push(orderProductDetailFragment).into(R.id.container);
                        return true;
                    }
                    break;
                case "io.almezo.order.remark":
                    if(orderID!=null) {
                        // Unchecked cast of the serialized list, which is why the method
                        // suppresses unchecked warnings; a missing extra gives null.
                        ArrayList<String> result = (ArrayList<String>) data.getSerializableExtra("ResultList");
                        BaseFragment orderQrFrag = RemarkFragment.newInstance(orderID, result);
                        TransitionHelper.with(mActivity).push(orderQrFrag).into(R.id.container);
                        return true;
                    }
                    break;
                case "io.almezo.order.help":
                    BaseFragment orderSelFrag = WebAfterSaleFragment.newInstance();
                    // Uses the fragment-manager form of TransitionHelper instead of the activity
                    // form used elsewhere.
                    TransitionHelper.with(mManager).push(orderSelFrag).into(R.id.container);
                    return true;
                case "io.almezo.order.phone":
                    String phone = data.getStringExtra("Phone");
                    if (phone != null) {
                        // A null or whitespace-only number breaks out and returns false; otherwise
                        // the number, untrimmed, goes into a dial intent that opens the dialer
                        // without placing the call.
                        if (TextUtils.isEmpty(phone.trim()))
                            break;
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        mActivity.startActivity(intent);
                        return true;
                    }
                    break;
                case "io.almezo.order.web":
                    // href may be null when the extra is missing; it is passed through unchanged.
                    address = data.getStringExtra("href");
                    WebFragment webFragment = WebFragment.newInstance(address);
                    TransitionHelper.with(mActivity).push(webFragment).into(R.id.container);
                    break;
                default:
                    break;
            }
            // Reached by every branch that breaks instead of returning.
            return false;
        } else return false;
    }

    /**
     * Handles only "io.almezo.order.gallery", and only with a non-zero request code. The activity
     * is started from the fragment, so the fragment receives the result. Limit defaults to 1, and
     * the gallery slides in from the bottom.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent data, int requestCode) {
        boolean isExecute = false;
        final String action = data.getAction();
        if (action.startsWith("io.almezo.order")) {
            if (requestCode != 0) {
                switch (action) {
                    case "io.almezo.order.gallery":
                        int limit = data.getIntExtra("Limit", 1);
                        Intent intent = new Intent(mActivity, GalleryActivity.class);
                        intent.putExtra("Limit", limit);
                        fragment.startActivityForResult(intent, requestCode);
                        mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                        isExecute = true;
                        break;
                }
            }
        }

        return isExecute;
    }

    /**
     * Codes passed to pay and returned as msg.what, so mHandler can tell which flow produced a
     * result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private static final int SDK_PREPAID_FLAG = 3;

    /**
     * The Handler is created while the delegate is constructed, so it runs on that thread's
     * looper, not on the pay thread that posts to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // The raw string from PayTask is parsed into a status and an info string; only
                    // the status decides the branch.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    Log.e("TAG", "ResultInfo: " + resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The analytics event is recorded before the toast and before the order is
                        // checked.
                        MobclickAgent.onEvent(mActivity, "zfcg");
                        if(mActivity!=null) {
                            Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                        }
                        // The order id and tag come back in the message bundle that pay attaches;
                        // if the id is missing or empty, afterPay does nothing.
                        String orderID = null;
                        int orderTAG = 0;
                        Bundle bundle = msg.getData();
                        if(bundle!=null) {
                            orderID = bundle.getString("OrderID");
                            orderTAG = bundle.getInt("OrderTAG");
                        }
                        afterPay(orderID, orderTAG);
                    } else {
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            if(mActivity!=null)
                                Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            if(mActivity!=null) {
                                // 其他值判断为支付失败
                                AppState.OrderID = null;
                                Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case SDK_PREPAID_FLAG:
                    // Prepaid results are parsed and logged; none of the status branches that
                    // follow changes the screen or checks the order.
                    PayResult prepaidResult = new PayResult((String) msg.obj);
                    String prepaidResultInfo = prepaidResult.getResult();
                    Log.e("TAG", "ResultInfo: " + prepaidResultInfo);
                    String prepaidResultStatus = prepaidResult.getResultStatus();
                    if (TextUtils.equals(prepaidResultStatus, "9000")) {
                        if(mActivity!=null) {
                        }
                    } else {
                        if (TextUtils.equals(prepaidResultStatus, "8000")) {
                            if(mActivity!=null) {
                            }
                        } else {
                            if(mActivity!=null) {
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * PayTask.pay blocks until the user leaves the Alipay flow, so it runs on a new thread. The
     * raw result, the flag and a bundle with orderID and orderTAG are packed into one Message for
     * mHandler. One thread is started per call and no reference to it is kept.
     */
    private void pay(final String payInfo, final String orderID, final int orderTAG, final int flag) {
        Log.e("TAG", ">>>ALIPAY<<<: " + payInfo);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(mActivity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);
                Log.i("TAG", "Result: " + result);
                Message msg = new Message();
                msg.what = flag;
                msg.obj = result;

                Bundle bundle = new Bundle();
                bundle.putString("OrderID", orderID);
                bundle.putInt("OrderTAG", orderTAG);
                msg.setData(bundle);

                // Delivers the result to mHandler's looper, where the toasts and further requests
                // are made.
                mHandler.sendMessage(msg);
            }
        };

        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Shared by all payments; afterPay resets it before each new check chain.
     */
    private int payRetryCount = 0;
    /**
     * An empty or null order id skips the check entirely, so no success screen appears even after
     * a paid result.
     */
    private void afterPay(String orderID, int orderTAG) {
        if (!TextUtils.isEmpty(orderID)) {
            payRetryCount = 0;
            tryAfterPay(orderID, orderTAG);
        }
    }
    /**
     * Each call fetches the order once. An unpaid response increments the counter and retries
     * immediately, with no delay. Example: 0 gives a request; unpaid makes it 1 and another
     * request; then 2 and a third request; unpaid makes it 3, and the next call only shows the
     * timeout toast. A failed request ends the chain without any toast.
     */
    private void tryAfterPay(final String orderID, final int orderTAG) {
        if (payRetryCount >= 3) {
            if(mActivity!=null)
                Toast.makeText(mActivity, "请求超时或者支付失败，请刷新重试", Toast.LENGTH_SHORT).show();
        }
        else {
            if(mActivity!=null) {
                AlmezoVolleyClient.with(mActivity)
                        .getMainOrder(orderID, new AlmezoApiHandler<OrderResult>() {
                            @Override
                            public void onSuccess(int statusCode, OrderResult response) {
                                // Only a paid response pushes a screen; mIsRecharge is read here,
                                // at confirmation time.
                                if (response.isPay) {
                                    if (orderTAG == 0) {
                                    }
                                    // A recharge payment ends on the recharge success screen and
                                    // any other payment on the order success screen. The
                                    // "io.almezo.order.rechargeBback" branch unwinds to the first
                                    // of these.
                                    if (mIsRecharge) {
                                        BaseFragment rechargeSuccessFragment = OrderRechargeSuccessFragment
                                                .newInstance(orderID);
                                        TransitionHelper.with(mActivity).push(rechargeSuccessFragment).into(R.id.container);
                                    } else {
                                        BaseFragment successFragment = OrderPaySuccessFragment
                                                .newInstance(orderID, false);
                                        TransitionHelper.with(mActivity).push(successFragment).into(R.id.container);
                                    }
                                } else  {
                                    // The counter is incremented before the recursive call, so the
                                    // limit check at the top sees the new value.
                                    payRetryCount ++;
                                    tryAfterPay(orderID, orderTAG);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
            }
        }
    }

}
