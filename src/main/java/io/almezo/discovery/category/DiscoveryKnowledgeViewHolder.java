/*
 * Holds one article row with a wide header picture, a title and a time, and fills them from a
 * knowledge item. The constructor sizes the picture once from the display width, so every recycled
 * row keeps that size. Taps go to a listener with the row's adapter position.
 */
package io.almezo.discovery.category;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Knowledge;

/**
 * Knowledge List
 */

public class DiscoveryKnowledgeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView mImage;
    private TextView mTitle;
    private TextView mTime;
    private Activity mContext;

    private ItemClickListener mItemClickListener;

    public DiscoveryKnowledgeViewHolder(Activity context, View itemView, ItemClickListener listener) {
        super(itemView);
        mItemClickListener = listener;
        mContext = context;
        mImage = (ImageView) itemView.findViewById(R.id.knowledge_image);
        mTitle = (TextView) itemView.findViewById(R.id.knowledge_title);
        mTime = (TextView) itemView.findViewById(R.id.knowledge_time);

        //头图5:12
        ViewGroup.LayoutParams params = mImage.getLayoutParams();
        // The width comes from the whole display rather than the parent view, which is why this
        // holder needs an Activity.
        int width = mContext.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // Keeps a 5:12 height-to-width ratio; for example, a width of 1080 gives 5400 / 12 = 450.
        int height = width * 5 / 12;
        params.height = height;
        params.width = width;
        mImage.setLayoutParams(params);

        itemView.setOnClickListener(this);
    }

    public void bind(Context context, Knowledge knowledge) {
        if(knowledge != null) {
            // Keeps the text before the first space; for example, "x y" shows "x". String.split
            // drops trailing empty strings, so a time made only of spaces gives zero parts, and
            // the empty fallback is used.
            String s = (knowledge.time.split(" ").length >= 1) ? knowledge.time.split(" ")[0] : "";
            mTitle.setText(knowledge.title);
            mTime.setText(s);

            if(knowledge.picture != null) {
                Glide.with(context)
                        .load(knowledge.picture + AppState.PICTURE_MID)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mImage);
            } else {
                // Cancels any picture request still pending for this recycled view, so it can't
                // replace the placeholder when it finishes.
                Glide.clear(mImage);
                mImage.setImageResource(R.drawable.img_product_dft);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (mItemClickListener != null)
        {
            // Passes NO_POSITION (-1) unchanged if the row is tapped while an adapter update is
            // pending.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
