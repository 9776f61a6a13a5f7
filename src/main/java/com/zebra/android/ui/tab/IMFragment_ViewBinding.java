/*
 * Binds IMFragment's list view, no-login ViewStub and title bar from an inflated layout into the
 * fragment's fields, and clears them again in unbind. Each lookup throws if the id is missing or
 * the view has the wrong type.
 */
package com.zebra.android.ui.tab;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import butterknife.Unbinder;

import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import butterknife.internal.Utils;

public class IMFragment_ViewBinding<T extends IMFragment> implements Unbinder {
  protected T target;

  @UiThread
  public IMFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    target.mNoLoginViewStub = Utils.findRequiredViewAsType(source, R.id.vs_nologin, "field 'mNoLoginViewStub'", ViewStub.class);
    target.mTopTitleView = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTopTitleView'", TopTitleView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, so each binding can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mNoLoginViewStub = null;
    target.mTopTitleView = null;
  }
}
