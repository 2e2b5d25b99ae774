/*
 * Shows the amount of a paid order. On create it reads the order ID and a basket flag from its
 * arguments, plays the default notification sound and vibrates. For a basket payment it also drops
 * the selected products from the shared Basket and passes ACTION_UPDATE_BASKET to startIntent.
 * Each resume fetches the order from the API, shows its price, and opens an AfterPayDialog when
 * the result's jf is positive. The back action and the detail button both clear AppState.OrderID
 * and pass ACTION_BACK to startIntent, and onDestroy clears it as well.
 */
package io.almezo.order;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.util.AfterPayDialog;
import io.almezo.models.Order;
import io.almezo.models.OrderResult;
import io.almezo.models.Product;
import io.almezo.models.Shop;

import java.text.DecimalFormat;
import java.util.List;

public class OrderPaySuccessFragment extends BaseFragment implements View.OnClickListener {
    /**
     * This tag string differs from the class name, and the recharge fragment uses the same string,
     * so a lookup by tag cannot tell the two fragments apart.
     */
    public static final String TAG = "OrderFacePaySuccessFragment";
    private TextView OrderPriceTv;
    private TextView DetailBtn;

    private String mOrderID;
    private Order mOrder = new Order();
    /**
     * Prints at least one integer digit and one or two fraction digits, so 12 gives "12.0", 12.5
     * gives "12.5" and 3.456 gives "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private boolean IsBasket;

    public static OrderPaySuccessFragment newInstance(String orderID, boolean isBasket) {
        OrderPaySuccessFragment fragment = new OrderPaySuccessFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_ORDER_ID, orderID);
        // onCreate reads this back under the same literal key.
        args.putBoolean("IsBasket", isBasket);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no arguments, mOrderID stays null and IsBasket stays false.
        if (getArguments() != null) {
            mOrderID = getArguments().getString(OrderFragment.ARG_ORDER_ID);
            IsBasket = getArguments().getBoolean("IsBasket");
        }
        // The arguments are read first because successHint depends on IsBasket. It also calls
        // getActivity, so the fragment must already be attached.
        successHint();
        super.onCreate(savedInstanceState);
    }

    private void successHint() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Everything below, including the basket cleanup, runs only when the system returns a
        // default notification URI.
        if (notification != null) {
            Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
            if (r != null) r.play();
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
            // Vibrates for 500 milliseconds.
            vibrator.vibrate(500);
            if (IsBasket) {
                // drop the paid (selected) products from the basket and unselect their shops
                int len = Basket.getProducts().size();
                for (int i = 0 ; i < len ; i++) {
                    Product p = Basket.getProducts().get(i);
                    if (p.isSelect) {
                        List<Shop> list = Basket.getShops();
                        for (int j = 0 ; j < list.size() ; j++) {
                            Shop listShop = list.get(j);
                            // Only the first shop with a matching apiId is unselected, and the
                            // break stops the search there.
                            if (p.shop.apiId.equals(listShop.apiId)) {
                                listShop.isSelect = false;
                                break;
                            }
                        }
                        Basket.removeProduct(p);
                        len--;
                        i--;
                    }
                }
                // Runs once, after every selected product has been removed.
                updateTabbar();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_pay_success, container, false);
        bindView(rootView);
        attachListeners();
        return rootView;
    }

    private void attachListeners() {
        DetailBtn.setOnClickListener(this);
    }

    private void bindView(View v) {
        OrderPriceTv = (TextView) v.findViewById(R.id.order_price);
        DetailBtn = (TextView) v.findViewById(R.id.detail_btn);
    }

    @Override
    public boolean onBackClicked() {
        // Clears the shared order ID before leaving the screen.
        AppState.OrderID = null;
        Intent intent = new Intent(OrderFragment.ACTION_BACK);
        startIntent(intent);
        return true;
    }

    private void updateTabbar() {
        Intent intent = new Intent(OrderFragment.ACTION_UPDATE_BASKET);
        startIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs on every resume, so coming back to this screen fetches the order again
        // and can show the dialog again.
        getData();
    }

    private void getData() {
        AlmezoVolleyClient.with(getContext()).getMainOrder(mOrderID, new AlmezoApiHandler<OrderResult>() {
            @Override
            public void onFailure(int statusCode, String response) {
            }

            @Override
            public void onSuccess(int statusCode, OrderResult orderResult) {
                OrderPriceTv.setText(priceFormat.format(orderResult.price) + "元");
                // The dialog needs a context, which is null once the fragment is detached.
                if (orderResult.jf > 0 && getContext() != null) {
                    AfterPayDialog  dialog = new AfterPayDialog(getContext(), orderResult.jf);
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The button is matched by view ID.
        if (v.getId() == DetailBtn.getId()) {
            onBackClicked();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing here as well leaves OrderID null however the fragment ends.
        AppState.OrderID = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
