/*
 * Binds the register-and-bind screen's views into the fields of a RegisterBindActivity and sends
 * clicks on five views to its single onClick(View), which tells them apart by id. The constructor
 * looks each view up in the source view and stores typed references in the activity's fields. It
 * also keeps a private reference to every view it gave a listener, so that unbind() can detach
 * them. unbind() may be called only once per instance, after the constructor; a second call throws
 * IllegalStateException.
 */
package com.zebra.android.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zebra.paoyou.R;

public class RegisterBindActivity_ViewBinding<T extends RegisterBindActivity> implements Unbinder {
  /**
   * Set by the constructor and cleared to null by unbind(), which uses the null to detect a
   * repeated call.
   */
  protected T target;

  private View loginView;

  private View getCodeView;

  private View leftView;

  private View internationalCodeView;

  private View protocolView;

  @UiThread
  public RegisterBindActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Required lookup: Butterknife's Utils throws if the id is missing from the layout, and the
    // description string goes into that error message.
    view = Utils.findRequiredView(source, R.id.bt_get_code, "field 'bt_get_code' and method 'onClick'");
    target.bt_get_code = Utils.castView(view, R.id.bt_get_code, "field 'bt_get_code'", Button.class);
    getCodeView = view;
    // The debounced listener passes the click on to the activity; the shared onClick distinguishes
    // buttons by v.getId().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.et_phone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'et_phone'", EditText.class);
    target.et_code = Utils.findRequiredViewAsType(source, R.id.et_code, "field 'et_code'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bt_login, "field 'bt_login' and method 'onClick'");
    target.bt_login = Utils.castView(view, R.id.bt_login, "field 'bt_login'", Button.class);
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_international_code, "field 'tv_international_code' and method 'onClick'");
    target.tv_international_code = Utils.castView(view, R.id.tv_international_code, "field 'tv_international_code'", TextView.class);
    internationalCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The back button and the protocol link get only a click listener, not a field on the
    // activity, so unbind() clears their listeners but nulls no activity field for them.
    view = Utils.findRequiredView(source, R.id.bt_left, "method 'onClick'");
    leftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_protocol, "method 'onClick'");
    protocolView = view;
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

    target.bt_get_code = null;
    target.et_phone = null;
    target.et_code = null;
    target.bt_login = null;
    target.tv_international_code = null;

    // Listeners are removed before the references are dropped, so the views no longer hold
    // anonymous listeners that point at the activity.
    getCodeView.setOnClickListener(null);
    getCodeView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    internationalCodeView.setOnClickListener(null);
    internationalCodeView = null;
    leftView.setOnClickListener(null);
    leftView = null;
    protocolView.setOnClickListener(null);
    protocolView = null;

    // Cleared last; after this, any further unbind() call throws.
    this.target = null;
  }
}
