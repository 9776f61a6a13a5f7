/*
 * Binds the views of a MovementActivity layout to its fields and routes clicks on seven of them to
 * the activity's single onClick method. The constructor looks up each required view in the source
 * hierarchy and casts it where a typed field is needed. It also keeps a private reference to every
 * clickable view so that unbind can later detach its listener. unbind clears the activity's
 * fields, removes those listeners and drops the target, after which this binding cannot be used
 * again.
 */
package com.zebra.android.movement;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import butterknife.Unbinder;

import com.zebra.android.view.NoScrollViewPager;
import com.zebra.paoyou.R;

public class MovementActivity_ViewBinding<T extends MovementActivity> implements Unbinder {
  /**
   * Activity whose fields are filled in; unbind sets it to null, which is how a second unbind call
   * is detected.
   */
  protected T target;

  /**
   * Clickable views are kept only so unbind can remove their listeners; bt_left has no field on
   * the target, so btLeftView is its only reference.
   */
  private View tvFirstView;

  private View tvSecondView;

  private View ivCollectView;

  private View ivShareView;

  private View btActionView;

  private View btCancelView;

  private View btLeftView;

  @UiThread
  public MovementActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_first, "field 'tv_first' and method 'onClick'");
    target.tv_first = Utils.castView(view, R.id.tv_first, "field 'tv_first'", TextView.class);
    tvFirstView = view;
    // ButterKnife's debouncing listener suppresses a rapid repeat click, so one double tap does
    // not call onClick twice. Every clickable view shares onClick, which must tell them apart by
    // the view it is passed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_second, "field 'tv_second' and method 'onClick'");
    target.tv_second = Utils.castView(view, R.id.tv_second, "field 'tv_second'", TextView.class);
    tvSecondView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Display-only view: it is bound to a field but gets no click listener, like ll_title,
    // tv_title and mViewPager below.
    target.tv_fee = Utils.findRequiredViewAsType(source, R.id.tv_fee, "field 'tv_fee'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_collect, "field 'iv_collect' and method 'onClick'");
    target.iv_collect = Utils.castView(view, R.id.iv_collect, "field 'iv_collect'", ImageView.class);
    ivCollectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_share, "field 'iv_share' and method 'onClick'");
    target.iv_share = Utils.castView(view, R.id.iv_share, "field 'iv_share'", ImageView.class);
    ivShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_action, "field 'bt_action' and method 'onClick'");
    target.bt_action = Utils.castView(view, R.id.bt_action, "field 'bt_action'", Button.class);
    btActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_cancel, "field 'bt_cancel' and method 'onClick'");
    target.bt_cancel = Utils.castView(view, R.id.bt_cancel, "field 'bt_cancel'", Button.class);
    btCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ll_title = Utils.findRequiredView(source, R.id.ll_title, "field 'll_title'");
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", NoScrollViewPager.class);
    // The left button is wired for clicks only and is not stored on the activity.
    view = Utils.findRequiredView(source, R.id.bt_left, "method 'onClick'");
    btLeftView = view;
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
    // A second unbind fails fast here instead of writing through a null target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tv_first = null;
    target.tv_second = null;
    target.tv_fee = null;
    target.iv_collect = null;
    target.iv_share = null;
    target.bt_action = null;
    target.bt_cancel = null;
    target.ll_title = null;
    target.tv_title = null;
    target.mViewPager = null;

    // Listeners are removed before the references are dropped, so the views no longer hold the
    // anonymous listeners that reference the activity.
    tvFirstView.setOnClickListener(null);
    tvFirstView = null;
    tvSecondView.setOnClickListener(null);
    tvSecondView = null;
    ivCollectView.setOnClickListener(null);
    ivCollectView = null;
    ivShareView.setOnClickListener(null);
    ivShareView = null;
    btActionView.setOnClickListener(null);
    btActionView = null;
    btCancelView.setOnClickListener(null);
    btCancelView = null;
    btLeftView.setOnClickListener(null);
    btLeftView = null;

    // Clearing target last marks this binding as spent.
    this.target = null;
  }
}
