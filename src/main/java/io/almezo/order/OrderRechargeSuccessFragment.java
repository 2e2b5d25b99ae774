/*
 * Shows the amount of a recharge order. It reads only an order ID from its arguments, and on each
 * resume it fetches that order and writes its price into the view. There is no sound, vibration,
 * basket change or dialog. The back action and the detail button clear AppState.OrderID and pass
 * ACTION_RECHARGE_BACK to startIntent, and onDestroy clears the ID too.
 */
package io.almezo.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.models.Order;
import io.almezo.models.OrderResult;

import java.text.DecimalFormat;

public class OrderRechargeSuccessFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The pay-success fragment uses the same tag string.
     */
    public static final String TAG = "OrderFacePaySuccessFragment";
    private TextView OrderPriceTv;
    private TextView DetailBtn;

    private String mOrderID;
    private Order mOrder = new Order();
    /**
     * For example, 50 prints as "50.0" and 9.999 as "10.0".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public static OrderRechargeSuccessFragment newInstance(String orderID) {
        OrderRechargeSuccessFragment fragment = new OrderRechargeSuccessFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_ORDER_ID, orderID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no arguments, mOrderID stays null and the fetch is made with a null ID.
        if (getArguments() != null) {
            mOrderID = getArguments().getString(OrderFragment.ARG_ORDER_ID);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_recharge_success, container, false);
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
        AppState.OrderID = null;
        Intent intent = new Intent(OrderFragment.ACTION_RECHARGE_BACK);
        startIntent(intent);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs again on every resume, so the price is refreshed each time the screen
        // returns.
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
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == DetailBtn.getId()) {
            onBackClicked();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared order ID however the fragment ends.
        AppState.OrderID = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
