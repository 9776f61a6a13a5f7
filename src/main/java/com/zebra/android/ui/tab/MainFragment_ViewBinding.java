/*
 * Binds MainFragment's list, location-failure hint, search area, city button, search text and
 * pull-to-refresh layout from its inflated view, and routes clicks on the search area, city button
 * and scan icon to the fragment's onClick. Each lookup throws if the id is missing or the view has
 * the wrong type. unbind clears the fields and the three click listeners, and runs only once.
 */
package com.zebra.android.ui.tab;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zebra.paoyou.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainFragment_ViewBinding<T extends MainFragment> implements Unbinder {
  protected T target;

  private View searchView;

  private View cityView;

  private View scanView;

  @UiThread
  public MainFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    target.tv_location_fail = Utils.findRequiredView(source, R.id.tv_location_fail, "field 'tv_location_fail'");
    View view;
    view = Utils.findRequiredView(source, R.id.ll_search, "field 'll_search' and method 'onClick'");
    target.ll_search = view;
    searchView = view;
    // DebouncingOnClickListener drops further clicks until it re-enables on the main thread, so a
    // quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_city, "field 'bt_city' and method 'onClick'");
    // The same view is cast to TextView for the field while the untyped view keeps the listener.
    target.bt_city = Utils.castView(view, R.id.bt_city, "field 'bt_city'", TextView.class);
    cityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tv_search = Utils.findRequiredViewAsType(source, R.id.tv_search, "field 'tv_search'", TextView.class);
    target.mPtrFrame = Utils.findRequiredViewAsType(source, R.id.pulltorefresh_layout, "field 'mPtrFrame'", PtrClassicFrameLayout.class);
    // The scan icon has no field; its view is kept only so unbind can remove the listener.
    view = Utils.findRequiredView(source, R.id.iv_scan, "method 'onClick'");
    scanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.tv_location_fail = null;
    target.ll_search = null;
    target.bt_city = null;
    target.tv_search = null;
    target.mPtrFrame = null;

    // Removing the listeners stops the views from keeping a reference to the fragment.
    searchView.setOnClickListener(null);
    searchView = null;
    cityView.setOnClickListener(null);
    cityView = null;
    scanView.setOnClickListener(null);
    scanView = null;
  }
}
