/*
 * Inflates fragment_takeout_pager as the takeout tab's screen, reports the tab title, and tells
 * the BaseFragment hooks to show the tab bar and bottom toolbar but not the top toolbar. It also
 * holds the public action strings and argument keys under the io.almezo.takeout namespace for
 * other code to use.
 */
package io.almezo.takeout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;

public class TakeOutFragment extends BaseFragment implements View.OnClickListener {
    public final static String TAG = "TakeOutFragment";
    public final static String NAMESPACE = "io.almezo.takeout";
    /**
     * Action strings carry the NAMESPACE prefix so they do not clash with other modules' actions,
     * e.g. ".shop.detail" becomes "io.almezo.takeout.shop.detail".
     */
    public final static String ACTION_SHOP_DETAIL = NAMESPACE + ".shop.detail";
    public final static String ACTION_PRODUCT_DETAIL = NAMESPACE + ".product.detail";
    public final static String ACTION_ORDER_JIESUAN = NAMESPACE+".order.jiesuan";
    public final static String ACTION_MESSAGES = NAMESPACE + ".messages";
    public final static String ACTION_GO_MAIN = NAMESPACE+".order.goMain";


    /**
     * Argument keys are plain strings with no namespace prefix, so they only need to be unique
     * within one Bundle or Intent.
     */
    public final static String ARG_ORDER_ID = "OrderID";
    public final static String ARG_SHOP_ID = "ShopID";
    public final static String ARG_PRODUCT_ID = "ProductID";

    /**
     * An empty Bundle is attached so that getArguments() returns a non-null Bundle that callers
     * can add keys to later.
     */
    public static TakeOutFragment newInstance() {
        TakeOutFragment fragment = new TakeOutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "外卖";
    }

    public TakeOutFragment() {

    }

    /**
     * Tab bar and bottom toolbar stay visible while this fragment is shown; the top toolbar is
     * hidden by shouldShowToolbar returning false.
     */
    @Override
    public boolean shouldShowTabBar() {
        return true;
    }

    @Override
    public boolean shouldShowToolbarBottom() {
        return true;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_takeout_pager, container, false);
        // attachToRoot is false because the fragment system adds the returned view to container
        // itself; attaching it here as well would add it twice.
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {

    }

}
