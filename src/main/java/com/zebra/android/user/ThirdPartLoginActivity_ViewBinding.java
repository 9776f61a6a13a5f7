/*
 * Binds the third-party login screen's views into ThirdPartLoginActivity's fields and sends clicks
 * on the bind link, the back button and the login link to its onClick(View), which tells them
 * apart by id. The constructor must run before those fields are used, and unbind() releases
 * everything and may be called only once.
 */
package com.zebra.android.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zebra.paoyou.R;

public class ThirdPartLoginActivity_ViewBinding<T extends ThirdPartLoginActivity> implements Unbinder {
  protected T target;

  private View bindView;

  private View loginThirdView;

  private View leftView;

  @UiThread
  public ThirdPartLoginActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Required lookups fail with an error naming the field when the id is absent from the layout.
    target.tv_username = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tv_username'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_bind, "field 'tv_bind' and method 'onClick'");
    target.tv_bind = Utils.castView(view, R.id.tv_bind, "field 'tv_bind'", TextView.class);
    bindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.iv_portrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'iv_portrait'", ImageView.class);
    // ll_bottom is kept as a plain View, so it needs no typed lookup.
    target.ll_bottom = Utils.findRequiredView(source, R.id.ll_bottom, "field 'll_bottom'");
    // The back button and the login link have no field on the activity; only their views are kept
    // so unbind() can remove the listeners.
    view = Utils.findRequiredView(source, R.id.bt_left, "method 'onClick'");
    leftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_login_third, "method 'onClick'");
    loginThirdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tv_username = null;
    target.tv_bind = null;
    target.iv_portrait = null;
    target.ll_bottom = null;

    // Detaching the listeners first removes the views' references to the activity before the
    // binder drops its own.
    bindView.setOnClickListener(null);
    bindView = null;
    leftView.setOnClickListener(null);
    leftView = null;
    loginThirdView.setOnClickListener(null);
    loginThirdView = null;

    // A later unbind() sees null and throws IllegalStateException.
    this.target = null;
  }
}
