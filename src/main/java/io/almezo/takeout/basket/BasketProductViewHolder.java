/*
 * Holds one basket product row and fills it from a Product plus its quantity in Basket. The row
 * has a default sub-view and an edit sub-view, chosen by the isEdit flag the adapter passes to
 * Bind. Products whose state is false show a failure label in place of the selection checkbox.
 * Every clickable child (row, checkbox, both delete buttons, minus, count, plus) goes to the same
 * onClick, which passes the clicked view and adapter position to the ItemClickListener, so the
 * listener tells the actions apart by view id.
 */
package io.almezo.takeout.basket;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.takeout.R;

import java.text.DecimalFormat;

public class BasketProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ItemClickListener mItemClickListener;
    /**
     * Prints one or two decimal digits, e.g. 12 becomes "12.0"; Bind appends " 元".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private View ProductItem;
    private ImageView ProductImg;
    private TextView ProductName;
    private TextView ProductName2;
    private TextView ProductPrice;
    private TextView ProductOldPrice;
    private TextView ProductSum;
    private View mDelectBtn;
    private View mEditDelectBtn;
    private View mEditProductView;
    private View mDefaultProductView;

    private View mChangeView;
    private TextView SkuName;
    private TextView SkuName2;
    private View mRemove;
    private View mAdd;
    private TextView mEditProductCount;
    private View mSelectChecbox;
    private View mFailurLabel;

    public BasketProductViewHolder(View view, ItemClickListener listener) {
        super(view);

        mItemClickListener = listener;

        // click_container is the same view BasketItemTouchListener disables while this row is
        // swiped open.
        ProductItem = view.findViewById(R.id.click_container);
        ProductImg = (ImageView) view.findViewById(R.id.product_img);
        ProductName = (TextView) view.findViewById(R.id.product_name);
        ProductName2 = (TextView) view.findViewById(R.id.product_name2);
        ProductPrice = (TextView) view.findViewById(R.id.product_price);
        ProductOldPrice = (TextView) view.findViewById(R.id.shop_old_price);
        ProductSum = (TextView) view.findViewById(R.id.product_num);

        mDelectBtn = view.findViewById(R.id.item_delete);
        mEditDelectBtn = view.findViewById(R.id.edit_delete);
        mEditProductView = view.findViewById(R.id.product_edit_view);
        mDefaultProductView = view.findViewById(R.id.product_default_view);
        mChangeView = view.findViewById(R.id.change_view);
        SkuName = (TextView) view.findViewById(R.id.sku_name);
        SkuName2 = (TextView) view.findViewById(R.id.sku_name2);

        mRemove = view.findViewById(R.id.order_product_count_cut_down);
        mAdd = view.findViewById(R.id.order_product_count_cut_up);
        mEditProductCount = (TextView) view.findViewById(R.id.basket_edit_product_count);
        mSelectChecbox = view.findViewById(R.id.product_checkbox);
        mFailurLabel = view.findViewById(R.id.failure_label);

        ProductItem.setOnClickListener(this);
        mSelectChecbox.setOnClickListener(this);
        mDelectBtn.setOnClickListener(this);
        mEditDelectBtn.setOnClickListener(this);
        mRemove.setOnClickListener(this);
        mEditProductCount.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        // Draws the old price with strike-through text.
        ProductOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while adapter updates are
            // pending, so the listener can receive -1.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void Bind(Product product, Context context, boolean isEdit) {
        if (product != null) {
            // In edit mode change_view is shown only when product.state is true.
            if (isEdit) {
                mEditProductView.setVisibility(View.VISIBLE);
                mDefaultProductView.setVisibility(View.GONE);
                if (product.state) {
                    mChangeView.setVisibility(View.VISIBLE);
                } else {
                    mChangeView.setVisibility(View.GONE);
                }
            } else {
                mEditProductView.setVisibility(View.GONE);
                mDefaultProductView.setVisibility(View.VISIBLE);
            }
            // When state is false the checkbox is hidden, so such a product cannot be selected
            // from this row.
            if(product.state){
                mSelectChecbox.setVisibility(View.VISIBLE);
                mFailurLabel.setVisibility(View.GONE);
            }else {
                mSelectChecbox.setVisibility(View.GONE);
                mFailurLabel.setVisibility(View.VISIBLE);
            }
            // The selected state is set on every bind so a recycled row does not keep another
            // product's selection.
            if (product.isSelect) {
                mSelectChecbox.setSelected(true);
            } else {
                mSelectChecbox.setSelected(false);
            }
            // The SKU name is shown in parentheses next to both name labels, e.g. SKU "L" becomes
            // "(L)".
            String name = product.name;
            if (product.sku != null) {
                SkuName.setText("(" + product.sku.name + ")");
                SkuName2.setText("(" + product.sku.name + ")");
                SkuName.setVisibility(View.VISIBLE);
                SkuName2.setVisibility(View.VISIBLE);
            } else {
                SkuName.setVisibility(View.GONE);
                SkuName2.setVisibility(View.GONE);
            }
            ProductName.setText(name);
            ProductName2.setText(name);

            // The SKU price takes precedence over the product price, e.g. sku.price 12.5 shows
            // "12.5 元".
            ProductPrice.setText(priceFormat.format(product.sku != null ? product.sku.price : product.price) + " 元");

            // Quantity comes from Basket rather than the Product, shown as "x3" in the default
            // view and "3" in the edit view.
            ProductSum.setText("x" + Basket.getCount(product));
            mEditProductCount.setText(""+Basket.getCount(product));


            // When mainPicture is null, the image view shows the default picture.
            if (product.mainPicture != null) {
                String asset = product.mainPicture;
                String url = null;

                url = asset != null ? asset + AppState.PICTURE_SMALL : null;

                if (url != null) {

                    // Uses the PICTURE_SMALL suffix variant of the picture URL and keeps the
                    // source data in Glide's disk cache.
                    Glide.with(context)
                            .load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(ProductImg);
                } else {

                    ProductImg.setImageResource(R.drawable.img_product_dft);
                }
            } else {
                // Glide.clear cancels any load still pending for this recycled ImageView, so an
                // earlier product's image cannot arrive over the default picture.
                Glide.clear(ProductImg);
                ProductImg.setImageResource(R.drawable.img_product_dft);
            }
        }
    }
}
