/*
 * Binds the views of a movement-detail fragment's layout to fields of the target fragment with
 * ButterKnife's helpers, and sends clicks on twelve of those views to the fragment's single
 * onClick(View). The constructor looks up each required view by id in the source view, casts it
 * where a typed field needs it and stores it on the target. Each clickable view is also kept in a
 * private field of this class and gets a DebouncingOnClickListener. unbind nulls every target
 * field, detaches the listeners through the kept views and drops the target, so it must run after
 * construction and at most once, because a second call throws IllegalStateException.
 */
package com.zebra.android.movement;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jude.rollviewpager.RollPagerView;
import com.zebra.android.view.SlideDetailsLayout;
import com.zebra.paoyou.R;

/**
 * T is bounded by the fragment type, so the same binding code also serves subclasses that reuse
 * these fields and the onClick method.
 */
public class MovementDetailMainTabFragment_ViewBinding<T extends MovementDetailMainTabFragment> implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value is how unbind recognises bindings
   * that were already cleared.
   */
  protected T target;

  /**
   * The clickable views are held here apart from the target's fields, so unbind can still remove
   * their listeners; tv_more and ll_pull_up have no target field at all and are reachable only
   * through these.
   */
  private View tvLocationView;

  private View tvLocationDetailedView;

  private View ivPublisherView;

  private View rlJoinedView;

  private View llSignPortraitView;

  private View rlCircleView;

  private View llPhotoView;

  private View llPhotoNoneView;

  private View rlAlbumView;

  private View btnContactView;

  private View tvMoreView;

  private View llPullUpView;

  @UiThread
  public MovementDetailMainTabFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Temporary holder reused for every view that needs both a field assignment and a click
    // listener.
    View view;
    // findRequiredViewAsType throws IllegalStateException if the id is missing from source or the
    // view has another type; the quoted text names the field in that error.
    target.tv_subject = Utils.findRequiredViewAsType(source, R.id.tv_subject, "field 'tv_subject'", TextView.class);
    target.tv_date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tv_date'", TextView.class);
    target.tv_end_date = Utils.findRequiredViewAsType(source, R.id.tv_end_date, "field 'tv_end_date'", TextView.class);
    // Lookup and cast are split here because the untyped View is needed again for the private
    // field and for setOnClickListener.
    view = Utils.findRequiredView(source, R.id.tv_location, "field 'tv_location' and method 'onClick'");
    target.tv_location = Utils.castView(view, R.id.tv_location, "field 'tv_location'", TextView.class);
    tvLocationView = view;
    // Each listener captures the final target, and all of them call the same onClick(View), which
    // must tell the views apart by the View passed in; the debouncing base class keeps a rapid
    // double tap from reaching onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_location_detailed, "field 'tv_location_detailed' and method 'onClick'");
    target.tv_location_detailed = Utils.castView(view, R.id.tv_location_detailed, "field 'tv_location_detailed'", TextView.class);
    tvLocationDetailedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_publisher, "field 'iv_publisher' and method 'onClick'");
    // No cast is applied, so the iv_publisher field holds the view as a plain View.
    target.iv_publisher = view;
    ivPublisherView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tv_publisher_des = Utils.findRequiredViewAsType(source, R.id.tv_publisher_des, "field 'tv_publisher_des'", TextView.class);
    target.tv_publisher_name = Utils.findRequiredViewAsType(source, R.id.tv_publisher_name, "field 'tv_publisher_name'", TextView.class);
    target.tv_sign = Utils.findRequiredViewAsType(source, R.id.tv_sign, "field 'tv_sign'", TextView.class);
    target.tv_sign_number = Utils.findRequiredViewAsType(source, R.id.tv_sign_number, "field 'tv_sign_number'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_joined, "field 'rl_joined' and method 'onClick'");
    target.rl_joined = Utils.castView(view, R.id.rl_joined, "field 'rl_joined'", RelativeLayout.class);
    rlJoinedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tv_type = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tv_type'", TextView.class);
    // The field name differs from the layout id ll_gallery_view; the error text names the field,
    // not the id.
    target.mRollPagerView = Utils.findRequiredViewAsType(source, R.id.ll_gallery_view, "field 'mRollPagerView'", RollPagerView.class);
    target.iv_right = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'iv_right'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_sign_portrait, "field 'll_sign_portrait' and method 'onClick'");
    target.ll_sign_portrait = Utils.castView(view, R.id.ll_sign_portrait, "field 'll_sign_portrait'", LinearLayout.class);
    llSignPortraitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tv_album_tip = Utils.findRequiredViewAsType(source, R.id.tv_album_tip, "field 'tv_album_tip'", TextView.class);
    target.tv_album_more = Utils.findRequiredViewAsType(source, R.id.tv_album_more, "field 'tv_album_more'", TextView.class);
    // Untyped lookup: rl_circle_top is stored as a plain View and only has to exist.
    target.rl_circle_top = Utils.findRequiredView(source, R.id.rl_circle_top, "field 'rl_circle_top'");
    view = Utils.findRequiredView(source, R.id.rl_circle, "field 'rl_circle' and method 'onClick'");
    target.rl_circle = view;
    rlCircleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tv_circle_name = Utils.findRequiredViewAsType(source, R.id.tv_circle_name, "field 'tv_circle_name'", TextView.class);
    target.tv_circle_number = Utils.findRequiredViewAsType(source, R.id.tv_circle_number, "field 'tv_circle_number'", TextView.class);
    target.ll_movement = Utils.findRequiredView(source, R.id.ll_movement, "field 'll_movement'");
    // The layout id is the generic recyclerview, but the view is stored as mRecyclerViewMovement.
    target.mRecyclerViewMovement = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerViewMovement'", RecyclerView.class);
    target.tv_circle_des = Utils.findRequiredViewAsType(source, R.id.tv_circle_des, "field 'tv_circle_des'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_photo, "field 'll_photo' and method 'onClick'");
    target.ll_photo = Utils.castView(view, R.id.ll_photo, "field 'll_photo'", LinearLayout.class);
    llPhotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_photo_none, "field 'll_photo_none' and method 'onClick'");
    target.ll_photo_none = Utils.castView(view, R.id.ll_photo_none, "field 'll_photo_none'", LinearLayout.class);
    llPhotoNoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_album, "field 'rl_album' and method 'onClick'");
    target.rl_album = Utils.castView(view, R.id.rl_album, "field 'rl_album'", RelativeLayout.class);
    rlAlbumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_contact, "field 'btn_contact' and method 'onClick'");
    target.btn_contact = Utils.castView(view, R.id.btn_contact, "field 'btn_contact'", Button.class);
    btnContactView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.portrait_signUpNumber = Utils.findRequiredViewAsType(source, R.id.tv_portrait_signup_number, "field 'portrait_signUpNumber'", TextView.class);
    // SlideDetailsLayout comes from the app's own view package; any view registered under
    // sv_switch with another type makes this lookup throw.
    target.sv_switch = Utils.findRequiredViewAsType(source, R.id.sv_switch, "field 'sv_switch'", SlideDetailsLayout.class);
    target.mListDescPics = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListDescPics'", ListView.class);
    target.rl_movement_host = Utils.findRequiredView(source, R.id.rl_movement_host, "field 'rl_movement_host'");
    target.ll_detail = Utils.findRequiredView(source, R.id.ll_detail, "field 'll_detail'");
    // tv_more has no field on the target; the only binding is the click handler, so the error text
    // mentions only the method.
    view = Utils.findRequiredView(source, R.id.tv_more, "method 'onClick'");
    tvMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // ll_pull_up, like tv_more, is bound only for clicks.
    view = Utils.findRequiredView(source, R.id.ll_pull_up, "method 'onClick'");
    llPullUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so every target field below is reached through one checked reference.
    T target = this.target;
    // A second unbind, or an unbind after a failed clear, stops here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the target's view fields drops its references to the old view tree, so the views can
    // be collected after the fragment's view is destroyed.
    target.tv_subject = null;
    target.tv_date = null;
    target.tv_end_date = null;
    target.tv_location = null;
    target.tv_location_detailed = null;
    target.iv_publisher = null;
    target.tv_publisher_des = null;
    target.tv_publisher_name = null;
    target.tv_sign = null;
    target.tv_sign_number = null;
    target.rl_joined = null;
    target.tv_type = null;
    target.mRollPagerView = null;
    target.iv_right = null;
    target.ll_sign_portrait = null;
    target.tv_album_tip = null;
    target.tv_album_more = null;
    target.rl_circle_top = null;
    target.rl_circle = null;
    target.tv_circle_name = null;
    target.tv_circle_number = null;
    target.ll_movement = null;
    target.mRecyclerViewMovement = null;
    target.tv_circle_des = null;
    target.ll_photo = null;
    target.ll_photo_none = null;
    target.rl_album = null;
    target.btn_contact = null;
    target.portrait_signUpNumber = null;
    target.sv_switch = null;
    target.mListDescPics = null;
    target.rl_movement_host = null;
    target.ll_detail = null;

    // Each listener holds the target, so a view kept alive elsewhere would otherwise keep the
    // fragment reachable and could still call its onClick.
    tvLocationView.setOnClickListener(null);
    tvLocationView = null;
    tvLocationDetailedView.setOnClickListener(null);
    tvLocationDetailedView = null;
    ivPublisherView.setOnClickListener(null);
    ivPublisherView = null;
    rlJoinedView.setOnClickListener(null);
    rlJoinedView = null;
    llSignPortraitView.setOnClickListener(null);
    llSignPortraitView = null;
    rlCircleView.setOnClickListener(null);
    rlCircleView = null;
    llPhotoView.setOnClickListener(null);
    llPhotoView = null;
    llPhotoNoneView.setOnClickListener(null);
    llPhotoNoneView = null;
    rlAlbumView.setOnClickListener(null);
    rlAlbumView = null;
    btnContactView.setOnClickListener(null);
    btnContactView = null;
    tvMoreView.setOnClickListener(null);
    tvMoreView = null;
    llPullUpView.setOnClickListener(null);
    llPullUpView = null;

    // Cleared last so that a later unbind call fails the check above.
    this.target = null;
  }
}
