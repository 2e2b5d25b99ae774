/*
 * Holds one grid cell's picture and name and fills them from a category. Taps on the cell go to a
 * listener along with the cell's adapter position. A null category shows the built-in
 * all-categories icon and label, and a category without a picture shows only that icon.
 */
package io.almezo.discovery.category;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Category;

/**
 * Category List
 */

public class DiscoveryCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView mImage;
    private TextView mName;
    private ItemClickListener mItemClickListener;

    public DiscoveryCategoryViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);

        mItemClickListener = listener;
        mImage = (ImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.name_text);

        itemView.setOnClickListener(this);
    }

    public void bind(Context context, Category category) {
        // A null entry stands for the all-categories cell.
        if(category == null) {
            mImage.setImageResource(R.drawable.ic_categoey_all);
            mName.setText("全部");
        } else {
            mName.setText(category.name);

            if(category.picture != null) {
                // Loads the small size by adding the AppState suffix to the picture URL, skipping
                // the memory cache and storing the source on disk.
                Glide.with(context)
                        .load(category.picture + AppState.PICTURE_SMALL)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mImage);
            } else {
                mImage.setImageResource(R.drawable.ic_categoey_all);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (mItemClickListener != null)
        {
            // getAdapterPosition returns NO_POSITION (-1) while an adapter update is pending, and
            // that value is passed on unchanged.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
