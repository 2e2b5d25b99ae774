/*
 * Like ItemClickListener, with one extra ImageView argument for the clicked item.
 */
package io.almezo.common;

import android.view.View;
import android.widget.ImageView;

/**
 * An item click that also hands over the item's picture, for an add-to-basket animation.
 */
public interface ItemClickAnimationListener {
    void onItemClick(View view, ImageView image, int position);
}
