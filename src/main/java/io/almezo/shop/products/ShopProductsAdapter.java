/*
 * Lists products in a RecyclerView with its own inner holder. onBindViewHolder loads the small
 * picture or a default, writes the name, and shows a price range, a price beside a struck-through
 * original price, or a plain price. The holder passes taps on the row, with its position, to the
 * listener it was created with.
 */
package io.almezo.shop.products;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.shop.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShopProductsAdapter extends RecyclerView.Adapter<ShopProductsAdapter.CommViewHolder> {

    public ItemClickListener mItemClickListener;
    public ArrayList<Product> commodities;
    /**
     * Used for every price; 8 formats as "8.0" and 9.99 as "9.99".
     */
    private DecimalFormat df = new DecimalFormat("##0.0#");
    private Context context;

    public ShopProductsAdapter(ArrayList<Product> data, Context context) {
        commodities = data;
        this.context = context;
    }


    @Override
    public CommViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_show_commodity, parent, false);
        // The listener is read here, so SetItemClickListener must run before holders are created;
        // holders made earlier keep the value they got.
        CommViewHolder mHolder = new CommViewHolder(view, mItemClickListener);
        return mHolder;
    }

    @Override
    public void onBindViewHolder(CommViewHolder holder, int position) {
        Product product = commodities.get(position);
        // With no picture, the recycled image view shows the default picture.
        if (product.mainPicture != null) {
            Glide.with(context).load(product.mainPicture + AppState.PICTURE_SMALL)
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.commodity_image);
        } else {
            // Clearing first cancels any load still pending for this recycled view.
            Glide.clear(holder.commodity_image);
            holder.commodity_image.setImageResource(R.drawable.img_product_dft);
        }

        holder.commodity_name.setText(String.valueOf(product.name));
        // A range hides the original price; otherwise a positive originPrice shows it, e.g. price
        // 8 and originPrice 10 show "8.0 元" beside a struck-through "10.0 元".
        if (product.maxPrice > 0) {
            holder.original_price.setVisibility(View.GONE);
            holder.commodity_price.setText(df.format(product.price) + " ~ " + df.format(product.maxPrice) + " 元");
        } else if (product.originPrice > 0) {
            holder.commodity_price.setText(df.format(product.price) + " 元");
            holder.original_price.setVisibility(View.VISIBLE);
            holder.original_price.setText(df.format(product.originPrice) + " 元");
        } else {
            // With neither a range nor an original price, a zero price still shows as "0.0 元".
            holder.commodity_price.setText(df.format(product.price) + " 元");
            holder.original_price.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        // Reads the live list, so the caller must notify the adapter after changing it.
        return commodities.size();
    }

    public void SetItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }


    /**
     * Non-static inner class, so each holder keeps a reference to the adapter that made it.
     */
    class CommViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView commodity_image;
        private TextView commodity_name;
        private TextView commodity_price;
        public View shelfItem;
        private TextView original_price;
        public ItemClickListener mListener;

        public CommViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            mListener = listener;
            commodity_image = (ImageView) itemView.findViewById(R.id.commodity_image);
            commodity_name = (TextView) itemView.findViewById(R.id.commodity_name_tv);
            commodity_price = (TextView) itemView.findViewById(R.id.commodity_price_tv);
            original_price = (TextView) itemView.findViewById(R.id.origin_price_tv);
            // The strike-through flag is added once per holder and stays through recycling, so
            // binds only change visibility and text.
            original_price.setPaintFlags(original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            shelfItem = itemView.findViewById(R.id.commodity_item);
            shelfItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a null listener the tap is ignored.
            if (mListener != null) {
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
