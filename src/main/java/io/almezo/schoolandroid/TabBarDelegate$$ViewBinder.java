/*
 * Binds TabBarDelegate's annotated view fields to views found under a source root, and unbinds
 * them by nulling the same fields. The four tab containers also get debounced click listeners that
 * all forward to onTabClicked, which tells the tabs apart by view id. findRequiredView fails when
 * an id is missing, and its description string names the field in that error.
 */
package io.almezo.schoolandroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Generic over T, so the same binder also serves subclasses of TabBarDelegate.
 */
public class TabBarDelegate$$ViewBinder<T extends TabBarDelegate> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // view is reused for every lookup; each field is assigned before the next findRequiredView
    // replaces it.
    View view;
    view = finder.findRequiredView(source, R.id.tab_main, "field 'mTabDiscovery' and method 'onTabClicked'");
    target.mTabDiscovery = finder.castView(view, R.id.tab_main, "field 'mTabDiscovery'");
    // DebouncingOnClickListener ignores further clicks until the main thread runs its pending
    // reset, so a quick double tap calls onTabClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_order, "field 'mTabOrder' and method 'onTabClicked'");
    target.mTabOrder = finder.castView(view, R.id.tab_order, "field 'mTabOrder'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_basket, "field 'mTabBasket' and method 'onTabClicked'");
    target.mTabBasket = finder.castView(view, R.id.tab_basket, "field 'mTabBasket'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_personal, "field 'mTabPersonal' and method 'onTabClicked'");
    target.mTabPersonal = finder.castView(view, R.id.tab_personal, "field 'mTabPersonal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    // The selection indicators, the basket badge and the basket content are bound as fields only,
    // with no listeners.
    view = finder.findRequiredView(source, R.id.select_main, "field 'mMainSelect'");
    target.mMainSelect = finder.castView(view, R.id.select_main, "field 'mMainSelect'");
    view = finder.findRequiredView(source, R.id.select_basket, "field 'mMainBasket'");
    target.mMainBasket = finder.castView(view, R.id.select_basket, "field 'mMainBasket'");
    view = finder.findRequiredView(source, R.id.select_order, "field 'mMainOrder'");
    target.mMainOrder = finder.castView(view, R.id.select_order, "field 'mMainOrder'");
    view = finder.findRequiredView(source, R.id.select_personal, "field 'mMainPersonal'");
    target.mMainPersonal = finder.castView(view, R.id.select_personal, "field 'mMainPersonal'");
    view = finder.findRequiredView(source, R.id.basket_count_layout, "field 'mBasketCountLayout'");
    target.mBasketCountLayout = finder.castView(view, R.id.basket_count_layout, "field 'mBasketCountLayout'");
    view = finder.findRequiredView(source, R.id.basket_count, "field 'mBasketCountTv'");
    target.mBasketCountTv = finder.castView(view, R.id.basket_count, "field 'mBasketCountTv'");
    view = finder.findRequiredView(source, R.id.basket_content, "field 'mBasketLayout'");
    target.mBasketLayout = finder.castView(view, R.id.basket_content, "field 'mBasketLayout'");
  }

  /**
   * Clears every field that bind set, so the views can be released while the delegate lives on;
   * the click listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.mTabDiscovery = null;
    target.mTabOrder = null;
    target.mTabBasket = null;
    target.mTabPersonal = null;
    target.mMainSelect = null;
    target.mMainBasket = null;
    target.mMainOrder = null;
    target.mMainPersonal = null;
    target.mBasketCountLayout = null;
    target.mBasketCountTv = null;
    target.mBasketLayout = null;
  }
}
