/*
 * Holds one recommended-product row. The constructor finds the image, the sold-out label and the
 * add-to-cart button, and sizes the image to the full display width at half that height. It also
 * sends clicks on both the row and the add button to one ItemClickListener. bind loads the product
 * picture with Glide or a placeholder, and shows either the add button or the sold-out label
 * depending on stock.
 */
package io.almezo.discovery.market;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Product;

/** 推荐爆款的 ViewHolder */
public class DiscoveryRecommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * 内部的 ItemView
     */
    private View mItem;

    /**
     * 产品图片
     */
    private ImageView mImage;

    /**
     * 缺货标签
     */
    private View SoldOutLabel;

    /**
     * 点击项目之后的回调接口
     */
    private ItemClickListener mItemClickListener;


    /**
     * Add-to-cart button. It shares onClick with the row, so the listener tells the two apart by
     * view id, and bind hides it when stock runs out.
     */
    private View mActionAdd;
    /**
     * 构造函数
     * @param itemView  ViewHolder 所引用的 View
     * @param listener  点击项目之后的回调接口
     */
    public DiscoveryRecommentViewHolder(View itemView,
                                        ItemClickListener listener,
                                        Activity activity) {

        super(itemView);

        mItemClickListener = listener;

        // 拿到产品图片 View
        mImage = (ImageView) itemView.findViewById(R.id.recommend_img);

        mItem = itemView.findViewById(R.id.recommend_item);

        SoldOutLabel = itemView.findViewById(R.id.label_sold_out);

        mActionAdd = itemView.findViewById(R.id.action_add);

        // 为整个 item 绑定点击监听事件
        mItem.setOnClickListener(this);

        // 调整海报大小
        ViewGroup.LayoutParams params = mImage.getLayoutParams();
        int width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // Integer math, multiply first: a 1080-pixel-wide display gives 1080 * 8 / 16 = 540 pixels
        // high.
        int height = (width * 8 / 16);        // 设定尺寸比例为 8:16
        params.height = height;
        params.width = width;
        mImage.setLayoutParams(params);

        // 为加入购物车按钮绑定点击事件
        mActionAdd.setOnClickListener(this);
    }

    /**
     * 绑定推荐产品数据
     * @param product   推荐产品数据
     */
    public void bind(Activity context, Product product) {
        // A null product leaves the image and labels as the last bind set them.
        if (product != null) {

            // 若推荐图片不为空，载入图片
            if (product.recommendPicture != null) {
                Glide
                        .with(context)
                        .load(product.recommendPicture + AppState.PICTURE_MID)     // 设定推荐图片路径
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)                // 设定缓存策略
                        .into(mImage);
            } else {
                // Cancelling any pending Glide request first keeps a late load from an earlier
                // binding from replacing the placeholder on this recycled view.
                Glide.clear(mImage);
                mImage.setImageResource(R.drawable.img_product_dft);
            }

            // Zero or negative stock counts as sold out.
            if (product.num <= 0) {
                mActionAdd.setVisibility(View.GONE);
                SoldOutLabel.setVisibility(View.VISIBLE);
            } else {
                SoldOutLabel.setVisibility(View.GONE);
                mActionAdd.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 为窗体绑定点击事件监听接口
     * @param view  被点击的 View
     */
    @Override
    public void onClick(View view) {
        if (mItemClickListener != null) {
            // Passes the clicked view itself, either the row or the add button, together with the
            // holder's current adapter position.
            mItemClickListener.onItemClick(view, this.getAdapterPosition());
        }
    }

}
