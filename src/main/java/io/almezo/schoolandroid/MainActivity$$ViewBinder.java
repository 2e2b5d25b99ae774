/*
 * Binds MainActivity's toolbar and tab bar fields to the views with ids toolbar and tab_bar,
 * failing if either view is missing from the source. unbind nulls both fields so the target no
 * longer holds those views.
 */
package io.almezo.schoolandroid;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.tab_bar, "field 'mTabBar'");
    target.mTabBar = finder.castView(view, R.id.tab_bar, "field 'mTabBar'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mTabBar = null;
  }
}
