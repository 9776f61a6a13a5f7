/*
 * Shows the about screen; tapping the send-message row opens a chat with the system account,
 * titled with the zebra_team string.
 */
package com.zebra.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.Navigator;

public class AboutActivity extends ActivityBase implements View.OnClickListener{
	private TopTitleView titleBar;
	private LinearLayout sendMessageLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
	}
	
	private void initViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		sendMessageLayout = (LinearLayout) findView(R.id.ll_official__send_message);
		// Only the send-message row is wired to this listener here; the bt_left branch in onClick
		// runs only if that button also reports clicks to this activity.
		sendMessageLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bt_left) {
			finish();
		} else if (id == R.id.ll_official__send_message) {
			// SystemAccountUtils.getAccount supplies the chat partner, and the zebra_team string
			// is its display name.
			Navigator.startChat(this, SystemAccountUtils.getAccount(this), getString(R.string.zebra_team));
		}
	}
}
