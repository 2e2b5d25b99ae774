/*
 * Holds one review row: the product name, picture, price and count, four picture slots with a
 * hint, and a text box. A click on any slot goes to the ItemClickListener with the holder's
 * adapter position, which is how RemarkFragment learns which row and slot to fill. Bind resets the
 * row, loads the bean's uploaded pictures, shows one empty slot after them, and ties the text box
 * to the bean so that typed text is stored in its content. Because holders are recycled, each Bind
 * swaps out the previous row's text watcher.
 */
package io.almezo.order.remark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.RemarkBean;
import io.almezo.order.R;

import java.text.DecimalFormat;

public class RemarksViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ItemClickListener mItemClickListener;
    private TextView mProductName;
    private ImageView mProductImg;
    public ImageView mUpImage1;
    public ImageView mUpImage2;
    public ImageView mUpImage3;
    public ImageView mUpImage4;
    public TextView mProductCount;
    public TextView mProductPrice;
    public EditText mEditText;
    public View mImgHintLayout;


    /**
     * At most two decimals and no grouping: 12.5 shows as "12.5", 12.0 as "12" and 3.456 as
     * "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.##");
    /**
     * -1 until the text box is first touched, then the bound position; the watcher writes to the
     * bean only while this matches its own position.
     */
    private int index = -1;// 记录打开软键盘的 位置
    /**
     * The watcher added by the last bind, removed on the next so that only the bound bean is
     * written.
     */
    private TextWatcher mTextWatcher;

    public RemarksViewHolder(Context context, View itemView, ItemClickListener listener) {
        super(itemView);
        this.mItemClickListener = listener;
        mProductName = (TextView) itemView.findViewById(R.id.product_name);
        mProductImg = (ImageView) itemView.findViewById(R.id.product_img);
        mUpImage1 = (ImageView) itemView.findViewById(R.id.img_0);
        mUpImage2 = (ImageView) itemView.findViewById(R.id.img_1);
        mUpImage3 = (ImageView) itemView.findViewById(R.id.img_2);
        mUpImage4 = (ImageView) itemView.findViewById(R.id.img_3);
        mProductCount = (TextView) itemView.findViewById(R.id.product_count);
        mProductPrice = (TextView) itemView.findViewById(R.id.product_price);
        mEditText = (EditText) itemView.findViewById(R.id.edit_text);
        mImgHintLayout = itemView.findViewById(R.id.img_hint_layout);
        mUpImage1.setOnClickListener(this);
        mUpImage2.setOnClickListener(this);
        mUpImage3.setOnClickListener(this);
        mUpImage4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // getAdapterPosition gives the row's current place in the adapter, not a position
            // captured at bind time.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void Bind(final RemarkBean remarksBean, Context context, final BaseFragment fragment, final int position) {
        if (remarksBean != null) {
            mProductName.setText(remarksBean.orderProduct.productName);
            if (remarksBean.orderProduct != null) {
                // A product with a main picture loads its small variant with memory and disk
                // caching off; otherwise the gray logo is shown.
                if (remarksBean.orderProduct.product.mainPicture != null) {
                    Glide.with(context).load(remarksBean.orderProduct.product.mainPicture + AppState.PICTURE_SMALL)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(mProductImg);
                } else {
                    Glide.with(context).load(R.drawable.qm_logo_gray)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(mProductImg);
                }
            }
            // The price shows as, e.g., "12.5元" and the count as "x3".
            mProductPrice.setText(priceFormat.format(remarksBean.orderProduct.price) + "元");
            mProductCount.setText("x" + remarksBean.orderProduct.num);

            // A recycled row starts from the layout's empty slots: only the first, and the hint.
            Glide.with(context).load(R.drawable.img_product_dft).into(mUpImage1);
            Glide.with(context).load(R.drawable.img_product_dft).into(mUpImage2);
            Glide.with(context).load(R.drawable.img_product_dft).into(mUpImage3);
            Glide.with(context).load(R.drawable.img_product_dft).into(mUpImage4);
            mUpImage2.setVisibility(View.GONE);
            mUpImage3.setVisibility(View.GONE);
            mUpImage4.setVisibility(View.GONE);
            mImgHintLayout.setVisibility(View.VISIBLE);
            //评论图片，依次显示下一个上传位
            switch (remarksBean.imgList.size()) {
                case 4:
                    Glide.with(context).load(remarksBean.imgList.get(3) + AppState.PICTURE_SMALL).into(mUpImage4);
                    mImgHintLayout.setVisibility(View.INVISIBLE);
                case 3:
                    Glide.with(context).load(remarksBean.imgList.get(2) + AppState.PICTURE_SMALL).into(mUpImage3);
                    if (mUpImage4.getVisibility() != View.VISIBLE) {
                        mUpImage4.setVisibility(View.VISIBLE);
                    }
                    ;
                    mImgHintLayout.setVisibility(View.INVISIBLE);
                case 2:
                    Glide.with(context).load(remarksBean.imgList.get(1) + AppState.PICTURE_SMALL).into(mUpImage2);
                    if (mUpImage3.getVisibility() != View.VISIBLE) {
                        mUpImage3.setVisibility(View.VISIBLE);
                    }
                    ;
                    mImgHintLayout.setVisibility(View.INVISIBLE);
                case 1:
                    Glide.with(context).load(remarksBean.imgList.get(0) + AppState.PICTURE_SMALL).into(mUpImage1);
                    if (mUpImage2.getVisibility() != View.VISIBLE) {
                        mUpImage2.setVisibility(View.VISIBLE);
                    }
                    ;
                    mImgHintLayout.setVisibility(View.INVISIBLE);
                default:
                    break;
            }


            // Returns false so the EditText still handles the touch itself, moving focus and the
            // cursor.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        index = position;
                    }
                    return false;
                }

            });

            if (remarksBean.content != null) {
            }
            // beforeTextChanged clears content for the touched row, and afterTextChanged stores
            // the new text when it is non-empty, so content ends null once the box is emptied.
            // Example: going from "ab" to "a" clears content and then stores "a"; going from "a"
            // to "" clears it, and because the length is 0 nothing is stored.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    if (index >= 0) {
                        if (s.length() > 0 && (index == position)) {
                            remarksBean.content = null;
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().trim() != null) {
                        if (s.toString().length() > 0 && (index >= 0) && (s.length() > 0) && (index == position)) {
                            remarksBean.content = s.toString();
                        }
                    } else {
                        remarksBean.content = null;
                    }
                }
            };

            // The previous row's watcher goes before this row's text is set, so neither reaches
            // the other's bean.
            mEditText.removeTextChangedListener(mTextWatcher);
            // Runs with no watcher attached, so loading the bean's text does not write back; a
            // null content shows an empty box.
            mEditText.setText(remarksBean.content);
            // Kept so that the next Bind can remove it.
            mTextWatcher = textWatcher;
            mEditText.addTextChangedListener(textWatcher);
        }
    }

}
