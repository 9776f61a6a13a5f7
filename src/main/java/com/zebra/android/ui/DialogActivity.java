/*
 * Shows one of two small dialog screens, chosen by the "contant_type" extra. The default shows
 * logout text with the current time. The upgrade type shows values parsed from the message passed
 * in "constant_data". The type field set in onCreate drives the choice of layout, the text shown,
 * and what the OK button and back key do: the default leads to registration, the upgrade type to
 * the coupon screen.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.integral.UserCouponActivity;
import com.zebra.android.user.RegisterActivity;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.paoyou.R;

import app.util.DateFormatUtil;

public class DialogActivity extends Activity implements View.OnClickListener {

	private static final int TYPE_OK = 0;
	private static final int TYPE_UPGRADE = 1;

	private int type;
	private TextView titleView;
	private TextView messageView;
	private ImageView closeButton;

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogActivity.class);
		// NEW_TASK lets callers start this with a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startUpgradeDialog(Context context, String xmppMessage) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("contant_type", TYPE_UPGRADE);
		intent.putExtra("constant_data", xmppMessage);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra the type defaults to TYPE_OK, which is how start() gets the logout dialog.
		type = getIntent().getIntExtra("contant_type", TYPE_OK);
		if (type == TYPE_UPGRADE) {
			setContentView(R.layout.activity_dialog_upgrade);
		} else {
			setContentView(R.layout.activity_dialog_ok);
		}
		initViews();

		if (type == TYPE_OK) {
			showLogoutInfo();
		} else if (type == TYPE_UPGRADE) {
			showUpgradeInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_text);
		messageView = (TextView) findViewById(R.id.tv_text1);
		Button okButton = (Button) findViewById(R.id.ok);
		closeButton = (ImageView) findViewById(R.id.close);
		// Not every layout has a close button, so it is wired only when found.
		if (closeButton != null)
			closeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

	}

	/**
	 * show dialog content of logout
	 * 
	 */
	private void showLogoutInfo() {
		String text = this.getString(R.string.logout_top);
		// Every "xx:xx" placeholder in the tip is replaced with the current time before display.
		String menessage = this.getString(R.string.logout_tip).replaceAll("xx:xx",
				DateFormatUtil.getCurrentTime());
		titleView.setText(text);
		titleView.setVisibility(View.VISIBLE);
		messageView.setText(menessage);
		messageView.setVisibility(View.VISIBLE);
	}

	/**
	 * show dialog content of upgrade
	 * 
	 */
	private void showUpgradeInfo() {
		String xmppText = getIntent().getStringExtra("constant_data");
		String text = "";
		// If parsing returns null, both views keep whatever the layout set. Otherwise info[1] is
		// formatted into the message and info[0] is shown after "X", e.g. 2 shows "X2".
		int[] info = XmppMessageHelper.parseVoucherInfo(xmppText);
		if (info != null) {
			Spanned describe = Html.fromHtml(this.getString(R.string.congratulation_to_upgrade,
					info[1]));
			text = "X" + info[0];
			titleView.setText(describe);
			titleView.setVisibility(View.VISIBLE);
			messageView.setText(text);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	private void goToRegister() {
		Intent intent = new Intent(DialogActivity.this, RegisterActivity.class);
		// The register screen is opened with EXTRA_TYPE 1, and this dialog finishes so it does not
		// stay behind it.
		intent.putExtra("EXTRA_TYPE", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the logout dialog, back leads to registration instead of just closing, and the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && type == TYPE_OK) {
			goToRegister();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			// if xmpp is logged out, go to the register screen
			if (type == TYPE_OK) {
				goToRegister();
			}
			// goto the interface of coupon
			else if (type == TYPE_UPGRADE) {
				UserCouponActivity.start(this);
				finish();
			}
		} else if (v.getId() == R.id.close) {
			finish();
		}
	}

}
