/*
 * ButterKnife view binding for SharePlatformActivity: the constructor assigns the three page-dot
 * views into the activity's fields and routes clicks from four views to its onClick. unbind undoes
 * each step and may run only once.
 */
package com.zebra.android.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zebra.paoyou.R;

public class SharePlatformActivity_ViewBinding<T extends SharePlatformActivity> implements Unbinder {

	/**
	 * Null after unbind; unbind uses this to detect a second call.
	 */
	protected T target;

	private View giftButton;
	private View cancelButton;
	private View mainLayoutView;
	private View logoView;

	@UiThread
	public SharePlatformActivity_ViewBinding(final T target, View source) {
		this.target = target;

		// A missing view or one of the wrong type fails binding at once; the quoted string names
		// the field in that error.
		target.page0_select = Utils.findRequiredViewAsType(source, R.id.page0_select, "field 'page0_select'", ImageView.class);
		target.page1_select = Utils.findRequiredViewAsType(source, R.id.page1_select, "field 'page1_select'", ImageView.class);
		target.page_select = Utils.findRequiredViewAsType(source, R.id.page_select, "field 'page_select'", LinearLayout.class);

		// These views are kept in fields only so unbind can detach their listeners later.
		giftButton = Utils.findRequiredView(source, R.id.bt_share_for_gift, "method 'onClick'");
		// The debouncing listener drops rapid repeat clicks, so one tap cannot trigger onClick
		// twice.
		giftButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onClick(clickedView);
			}
		});
		cancelButton = Utils.findRequiredView(source, R.id.iv_cancel, "method 'onClick'");
		cancelButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onClick(clickedView);
			}
		});
		mainLayoutView = Utils.findRequiredView(source, R.id.main_layout, "method 'onClick'");
		mainLayoutView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onClick(clickedView);
			}
		});
		logoView = Utils.findRequiredView(source, R.id.logo, "method 'onClick'");
		logoView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onClick(clickedView);
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A second unbind throws instead of silently doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.page0_select = null;
		target.page1_select = null;
		target.page_select = null;

		// Detaching the listeners stops the views from keeping this binding and its target
		// activity reachable.
		giftButton.setOnClickListener(null);
		giftButton = null;
		cancelButton.setOnClickListener(null);
		cancelButton = null;
		mainLayoutView.setOnClickListener(null);
		mainLayoutView = null;
		logoView.setOnClickListener(null);
		logoView = null;

		// Cleared last; this marks the binding as spent for the check above.
		this.target = null;
	}
}
