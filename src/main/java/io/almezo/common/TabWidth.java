/*
 * Rewrites the layout params of every tab view already inside a TabLayout, so all tabs get equal
 * weight and fixed dp margins. Tabs added afterwards keep their own params until this is called
 * again.
 */
package io.almezo.common;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;

import io.almezo.common.util.DensityUtils;

/**
 * Narrows the selection indicator of a TabLayout: the tabs share the strip equally, each with the
 * given side margins, and the indicator spans a tab without its margins.
 */
public class TabWidth {
    /**
     * Call after the tabs are laid out (e.g. in tabLayout.post).
     */
    public void setIndicator(TabLayout tabLayout, int leftDip, int rightDip) {
        // The tab strip is the TabLayout's only child.
        LinearLayout strip = (LinearLayout) tabLayout.getChildAt(0);
        Context context = tabLayout.getContext();
        // Margins are given in dp and converted for the screen density.
        int left = DensityUtils.dp2px(context, leftDip);
        int right = DensityUtils.dp2px(context, rightDip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            // Padding is cleared, so the margins alone set the gap between tabs.
            tab.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 splits the strip equally among the tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            tab.setLayoutParams(params);
            tab.invalidate();
        }
    }
}
