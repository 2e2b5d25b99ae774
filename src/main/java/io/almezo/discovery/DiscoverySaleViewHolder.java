/*
 * Fills one product cell. bind writes the name, price, unit, unit price, sales count, sold-out
 * label, image and shop name from a Product. A click on the item view goes to the
 * ItemClickListener together with the holder's position.
 */
package io.almezo.discovery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Product;

import java.text.DecimalFormat;

/**
 * 商品列表的单项数据适配器：
 * 功能：用于获取数据显示到商品的具体显示组件上，其中包括 ：商品名、商品图片、销量、价格
 */
public class DiscoverySaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * The pattern gives at least one and at most two decimals: 12 shows as 12.0, 0.5 as 0.5 and
     * 3.456 as 3.46.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private static final QmDateFormatter dateFormatter = new QmDateFormatter();
    private TextView mName;//商品名
    private TextView mUnivalence;//商品单价
    private TextView mGroupSaleNumTv;//团购人数

    private ImageView mImage;//商品图片
    private TextView mPrice;//商品价格
    private TextView mUnitsTv;//商品单位

    private boolean mBracketShopName;//商家名称是否加括号

    private ItemClickListener mItemClickListener;//单项的点击监听
    private TextView mShopName;//商家名称
    private View mItem;//商品单项视图
    private ImageView mSoldOutLabel;//是否售空
    private TextView mSellNum;//销售数量-团购表示

    public DiscoverySaleViewHolder(View itemView, ItemClickListener listener, boolean bracketShopName) {
        super(itemView);
        mItemClickListener = listener;
        mBracketShopName = bracketShopName;

        mImage = (ImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.name_text);
        mPrice = (TextView) itemView.findViewById(R.id.price_text);
        mShopName =((TextView)itemView.findViewById(R.id.shop_name_tv));
        mUnivalence = (TextView)itemView.findViewById(R.id.univalence_tv);
        mSellNum = (TextView) itemView.findViewById(R.id.sell_num);
        mGroupSaleNumTv=(TextView) itemView.findViewById(R.id.group_sale_num);
        mItem = itemView.findViewById(R.id.product_item);
        mSoldOutLabel = (ImageView) itemView.findViewById(R.id.label_sold_out);
        mUnitsTv=(TextView)itemView.findViewById(R.id.units_text);
        mItem.setOnClickListener(this);

    }

    public void bind(Context context, Product product) {
        // A null product leaves every view as it was, so a recycled cell keeps the previous
        // product's data.
        if (product != null) {
            if (product.unitPrice != null) {
                mUnivalence.setText(product.unitPrice);
                mUnivalence.setVisibility(View.VISIBLE);
            } else {
                // Only the text is cleared; the view keeps whatever visibility the recycled cell
                // had.
                mUnivalence.setText("");
            }
            mName.setText(product.name);
            mPrice.setText(priceFormat.format(product.price));
            if (product.unit != null) {
                // The unit is appended after a slash, so a unit of kg shows as 元/kg; with no unit,
                // only 元 is shown.
                mUnitsTv.setText("元/" + product.unit);
            } else {
                mUnitsTv.setText("元");
            }

            // A num of exactly 0 marks the item as sold out; any other value hides the label.
            if (product.num == 0) {
                // 售空
                mSoldOutLabel.setVisibility(View.VISIBLE);
            } else {
                mSoldOutLabel.setVisibility(View.GONE);
            }

            // findViewById returns null when the layout lacks this id, so the sales text is only
            // set when the view exists.
            if (mSellNum != null) {
                mSellNum.setText(product.sellNum + "人付款");
                }


            if (product.mainPicture != null) {
                // The AppState size suffix is appended to the picture address, and SOURCE caching
                // keeps the downloaded original on disk.
                Glide.with(context).load(
                    product.mainPicture + AppState.PICTURE_SMALL_MID)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mImage);
            } else {
                mImage.setImageResource(R.drawable.img_product_dft);
            }

            if(mBracketShopName){
               mShopName.setText("【"+ product.shop.name +"】");
            }else {
              mShopName.setText(product.shop.name);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored; the fragments use the position passed here to
        // index their list.
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(v, getPosition());
        }
    }
}
