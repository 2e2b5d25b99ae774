/*
 * Binds one customer review to a list row: the reviewer's name, avatar and date, the review text,
 * an optional service reply and up to four review photos. The constructor looks up the row's views
 * once and makes the holder the click handler for the four photo views. A tap is then forwarded,
 * with the row's adapter position, to the listener given at construction. Bind runs each time the
 * row is reused: it first hides the reply and photos, then shows only what the new review carries.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.RemarkBean;
import io.almezo.search.R;

import java.text.DecimalFormat;

public class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final static DecimalFormat priceFormat = new DecimalFormat("##0.##");
    public TextView mContent;
    public TextView mReply;
    public TextView mUserNick;
    public TextView mTime;
    public ImageView mUpImage1;
    public ImageView mUpImage2;
    public ImageView mUpImage3;
    public ImageView mUpImage4;
    private ItemClickListener mItemClickListener;
    private ImageView mUserLogo;

    /**
     * itemView must contain every id looked up here, since the photo views are used right away to
     * attach the click handler.
     */
    public ReviewViewHolder(Context context, View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mItemClickListener = itemClickListener;
        mUserLogo = (ImageView) itemView.findViewById(R.id.buyer_logo);
        mUpImage1 = (ImageView) itemView.findViewById(R.id.img_0);
        mUpImage2 = (ImageView) itemView.findViewById(R.id.img_1);
        mUpImage3 = (ImageView) itemView.findViewById(R.id.img_2);
        mUpImage4 = (ImageView) itemView.findViewById(R.id.img_3);
        mTime = (TextView) itemView.findViewById(R.id.remark_time);
        mReply = (TextView) itemView.findViewById(R.id.reply_tv);
        mUserNick = (TextView) itemView.findViewById(R.id.buyer_name);
        mContent = (TextView) itemView.findViewById(R.id.remark_content);
        mUpImage1.setOnClickListener(this);//给每个图片加上监听器
        mUpImage2.setOnClickListener(this);
        mUpImage3.setOnClickListener(this);
        mUpImage4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // Passing the tapped view lets the listener tell which of the four photos was hit,
            // while getAdapterPosition gives the row. It can be RecyclerView.NO_POSITION (-1)
            // while the row is being removed.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void Bind(final RemarkBean remarksBean, final Context context, final BaseFragment fragment) {
        if (remarksBean != null) {
            // Rows are recycled, so this reset keeps a previous review's reply or photos from
            // staying visible.
            mReply.setVisibility(View.GONE);
            mUpImage1.setVisibility(View.GONE);
            mUpImage2.setVisibility(View.GONE);
            mUpImage3.setVisibility(View.GONE);
            mUpImage4.setVisibility(View.GONE);
            // A missing user gives an empty name. A user without a nickname gets a masked username
            // that keeps the first three characters and everything from index 7, e.g.
            // "abcdefghijk" becomes "abc****hijk".
            String nick = remarksBean.user != null ? remarksBean.user.nickname : "";
            if (nick == null) {
                nick = remarksBean.user.username.substring(0, 3) + "****" + remarksBean.user.username.substring(7);
            }
            mUserNick.setText(nick);
            if (remarksBean.time != null) {
                // Only the text before the first space is shown, so a value holding date and clock
                // time displays just its first part.
                mTime.setText(remarksBean.time.split(" ")[0]);
            }
            if (remarksBean.reply != null) {
                mReply.setText("客服回复：" + remarksBean.reply.content);
                mReply.setVisibility(View.VISIBLE);
            } else {
                mReply.setVisibility(View.GONE);
            }
            if (remarksBean.user != null) {
                if (remarksBean.user.logo != null) {
                    // The avatar URL gets AppState.PICTURE_SMALL appended and is cached on disk;
                    // users without a logo get a bundled default drawable.
                    Glide.with(context).load(remarksBean.user.logo + AppState.PICTURE_SMALL).diskCacheStrategy(DiskCacheStrategy.ALL).into(mUserLogo);
                } else {
                    Glide.with(context).load(R.drawable.qm_default_female).diskCacheStrategy(DiskCacheStrategy.ALL).into(mUserLogo);
                }
            }
            mContent.setText(remarksBean.content);
            // TextUtils.isEmpty is true for both null and "", so either case hides all four
            // photos.
            if (!TextUtils.isEmpty(remarksBean.pictureList)) {
                String[] imgList = remarksBean.pictureList.split(",");
                // The cases have no break, so a count of n fills slots n down to 1; for "a,b,c"
                // case 3 loads c, b and a into the third, second and first views. Counts above
                // four match no case and leave every photo hidden by the reset above.
                switch (imgList.length) {
                    case 4:
                        // Review photos skip both the memory and the disk cache, so each bind
                        // loads them again from their URL.
                        Glide.with(context).load(imgList[3] + AppState.PICTURE_SMALL)
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(mUpImage4);
                        if (mUpImage4.getVisibility() != View.VISIBLE) mUpImage4.setVisibility(View.VISIBLE);
                    case 3:
                        Glide.with(context).load(imgList[2] + AppState.PICTURE_SMALL)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).into(mUpImage3);
                        if (mUpImage3.getVisibility() != View.VISIBLE) mUpImage3.setVisibility(View.VISIBLE);
                    case 2:
                        Glide.with(context).load(imgList[1] + AppState.PICTURE_SMALL)
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(mUpImage2);
                        if (mUpImage2.getVisibility() != View.VISIBLE) mUpImage2.setVisibility(View.VISIBLE);
                    case 1:
                        Glide.with(context).load(imgList[0] + AppState.PICTURE_SMALL)
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(mUpImage1);
                        if (mUpImage1.getVisibility() != View.VISIBLE) mUpImage1.setVisibility(View.VISIBLE);
                }
            } else {
                mUpImage1.setVisibility(View.GONE);
                mUpImage2.setVisibility(View.GONE);
                mUpImage3.setVisibility(View.GONE);
                mUpImage4.setVisibility(View.GONE);
            }
        }
    }
}
