/*
 * Shows a shop's image, name and description, fetched by shop ID, and opens an image viewer when
 * the image is tapped. newInstance stores the ID in the arguments, and onCreate reads it back.
 * onCreateView binds the views and starts the request. The success callback fills the views and
 * records the image URL that onClick needs, so until that answer arrives a tap on the image does
 * nothing.
 */
package io.almezo.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.models.Shop;

import java.util.ArrayList;

public class ShopIntroductionFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = ShopIntroductionFragment.class.getSimpleName();

    private ImageView mShopLogo;
    private TextView mShopName;
    private TextView mShopIntroduction;

    private String mShopID;
    private String mShopLogoUrl;

    /**
     * The key "shopID" must match the one onCreate reads. getArguments() there returns null if the
     * fragment was not built through this factory.
     */
    public static ShopIntroductionFragment newInstance(String shopID) {
        ShopIntroductionFragment fragment = new ShopIntroductionFragment();
        Bundle args = new Bundle();
        args.putString("shopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString("shopID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_introduction, container, false);
        mShopLogo = (ImageView) rootView.findViewById(R.id.shop_logo);
        mShopName = (TextView) rootView.findViewById(R.id.shop_name);
        mShopIntroduction = (TextView) rootView.findViewById(R.id.shop_introduction);

        mShopLogo.setOnClickListener(this);
        // This runs on every view creation, so a rebuilt view sends a fresh request. The views
        // must be found first, because the callback writes into them.
        updataView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updataView() {
        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // The image comes from the banner field with the small-picture suffix appended.
                // Both the memory and the disk cache are skipped.
                if(response.banner != null) {
                    Glide.with(getActivity())
                            .load(response.banner + AppState.PICTURE_SMALL)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(mShopLogo);
                    // The URL is kept without the suffix, so the viewer opened by onClick gets the
                    // plain banner URL. It stays null when there is no banner, which leaves the
                    // tap inactive.
                    mShopLogoUrl = response.banner;
                }
                else {
                    mShopLogo.setImageResource(R.drawable.qm_logo_gray);
                }
                mShopName.setText(response.name);
                mShopIntroduction.setText(response.description);
            }
            // On failure the views keep their inflated contents and mShopLogoUrl stays null.
            @Override
            public void onFailure(int statusCode, String response) {}
        });
    }

    @Override
    public String getTitle() {
        return "店铺简介";
    }

    @Override
    public void onClick(View v) {
        // The null check covers both a request still pending and a shop without a banner.
        if(v.getId() == mShopLogo.getId() && mShopLogoUrl != null) {
            ArrayList<String> list = new ArrayList<>();
            list.add(mShopLogoUrl);

            // The viewer takes a list plus a starting index. Here the list holds the single banner
            // URL, and index 0 selects it.
            Intent intent = new Intent("io.almezo.shop.image.show");
            intent.putStringArrayListExtra("UrlList", list);
            intent.putExtra("Index", 0);
            startIntent(intent);
        }
    }
}
