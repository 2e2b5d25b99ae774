/*
 * Binds the products of one order into rows of a nested list, each showing the product picture,
 * name, quantity, unit price and an optional SKU label. The list passed to the constructor is read
 * by reference, so changes to it appear after a notify call. A row tap goes to the
 * ItemClickListener set through setItemClickListener, with the row's adapter position. The
 * listener is read when a holder is created, so it must be set before the list lays out its rows.
 */
package io.almezo.order.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.models.OrderProduct;
import io.almezo.order.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OrderProductListAdapter extends RecyclerView.Adapter<OrderProductListAdapter.MyViewHolder> {

    /**
     * Holds the row views. Only the view with id product_item2 is made clickable, so a layout
     * without it gives rows that ignore taps.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mProductName;
        public TextView mProductCount;
        public TextView mProductPrice;
        public ImageView mProductImg;
        public View mItem;
        private TextView mSkuName;

        public ItemClickListener mListener;


        public MyViewHolder(View itemView, ItemClickListener listener)
        {
            super(itemView);
            this.mListener = listener;
            mProductName=(TextView) itemView.findViewById(R.id.product_name2);
            mProductCount = (TextView) itemView.findViewById(R.id.product_count2);
            mProductPrice = (TextView) itemView.findViewById(R.id.product_price2);
            mProductImg = (ImageView) itemView.findViewById(R.id.product_img2);
            mItem = itemView.findViewById(R.id.product_item2);
            mSkuName = (TextView) itemView.findViewById(R.id.sku_name);

            if (mItem != null) {
                mItem.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
                // pending updates, so the listener has to cope with that value.
                mListener.onItemClick(v,getAdapterPosition());
            }
        }
    }

    private ItemClickListener mItemClickListener;

    private ArrayList<OrderProduct> mList;
    private Context context;
    private SimpleDateFormat sdf;
    /**
     * Prints at least one integer digit and one or two decimals: 12 prints "12.0", 3.5 prints
     * "3.5" and 0.256 prints "0.26".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public OrderProductListAdapter(Context context, ArrayList<OrderProduct> products) {
        this.context = context;
        mList = products;

        sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
    }

    /* (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_product2, parent, false);
        return new MyViewHolder(view,mItemClickListener);
    }


    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }


	/* (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder,final int position) {
        OrderProduct op = mList.get(position);
        if (op != null) {
            // When the item has no product the image view is not touched, so a recycled row keeps
            // the picture it showed before.
            if(op.product!=null) {
                // A remote picture gets the small-size suffix appended and bypasses both Glide
                // caches. The placeholder drawable used for a missing picture is cached fully.
                if (!TextUtils.isEmpty(op.product.mainPicture))
                    Glide.with(context).load(op.product.mainPicture+AppState.PICTURE_SMALL)
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.mProductImg);
                else
                    Glide.with(context).load(R.drawable.qm_logo_gray)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.mProductImg);
            }
            holder.mProductName.setText(op.productName);
            // The quantity shows as "x" plus the count, so 3 gives "x3".
            holder.mProductCount.setText("x" + op.num);
            holder.mProductPrice.setText(priceFormat.format(op.price)+"元");
            // The SKU label is hidden rather than emptied when absent. It is shown again when a
            // recycled row gets an item that has one.
            if (op.skuName != null) {
                holder.mSkuName.setText("("+op.skuName+")");
                holder.mSkuName.setVisibility(View.VISIBLE);
            } else {
                holder.mSkuName.setVisibility(View.GONE);
            }


        }
    }

    /* (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
     */
    @Override
    public int getItemCount() {
        return mList.size();
    }

}
