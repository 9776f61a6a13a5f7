/*
 * Assigns the activity's strip and pager fields from views found by id under the given root, and
 * clears them again on unbind.
 */
package com.zebra.android.movement;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zebra.paoyou.R;

public class RecommendMovementListActivity_ViewBinding<T extends RecommendMovementListActivity> implements Unbinder {
  protected T target;

  @UiThread
  public RecommendMovementListActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Fails at once, naming the field, if either view is missing or has another type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.mViewPager = null;

    this.target = null;
  }
}
