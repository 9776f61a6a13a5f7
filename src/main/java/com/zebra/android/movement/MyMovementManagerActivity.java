/*
 * Two-tab screen for managing movements: the "TAB_SECOND" tag gets PostedMovementFragment and any
 * other tag gets DelegatedMovementFragment. When opened with EXTRA_IS_NEW_POST true, both system
 * back and the left title button first open the TAG_TAB_MORE tab and then finish. Without that
 * flag, back uses the default behaviour and the left button simply finishes.
 */
package com.zebra.android.movement;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.CommonFragment;
import com.zebra.android.ui.base.PageTabActivtyBase;
import com.zebra.paoyou.R;

public class MyMovementManagerActivity extends PageTabActivtyBase {

	public static final String EXTRA_IS_NEW_POST = "isnew_post";

	private boolean isNewPost = false;

	@Override
	protected void onCreate(Bundle data) {
		super.onCreate(data);
		isNewPost = getIntent().getBooleanExtra(EXTRA_IS_NEW_POST, false);
	}

	@Override
	protected void onTabsReady(TextView tab1, TextView tab2) {
		tab1.setText(R.string.i_post);// 我发布的
		tab2.setText(R.string.movement_delegated); // 委托人
	}

	@Override
	protected CommonFragment createFragment(String filterTag) {
		CommonFragment f = null;
		if (filterTag.equals("TAB_SECOND")) {
			f = new PostedMovementFragment();
		} else {
			f = new DelegatedMovementFragment();
		}
		return f;
	}

	@Override
	public void onBackPressed() {
		if (isNewPost) {
			ZebraActivity.startTab(this, "TAG_TAB_MORE");
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_left) {
			if (isNewPost) {
				ZebraActivity.startTab(this, "TAG_TAB_MORE");
			}
			finish();
		} else {
			super.onClick(v);
		}
	}
}
