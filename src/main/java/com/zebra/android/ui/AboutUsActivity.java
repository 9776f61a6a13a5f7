/*
 * Shows the about-us screen with the app name and version, a link to the user agreement, and a
 * hidden debug dialog. Tapping the protocol text opens WebActivity on the official site URL joined
 * with the agreement path. Tapping the portrait eight times, with no gap longer than one second,
 * opens a dialog listing the version, market channel, API URL and IM host. The portrait taps are
 * tracked in two fields that onClick updates.
 */
package com.zebra.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.android.xmpp.XmppConnectionConfig;
import com.zebra.paoyou.R;

import app.data.session.Language;

import app.util.ToastUtil;

import app.dialog.AlertDialogBuilder;

public class AboutUsActivity extends ActivityBase implements View.OnClickListener {

    private TextView protocolView;
    /**
     * Time of the last portrait tap, or 0 when no tap run is active; clickCount counts the taps in
     * the current run.
     */
    private long lastClickTime;
    private int clickCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		initViews();
	}

	private void initViews() {
		findViewById(R.id.iv_portrait).setOnClickListener(this);
		protocolView = (TextView) findViewById(R.id.tv_protocol);
		protocolView.setOnClickListener(this);
		TextView versionView = (TextView) findViewById(R.id.tv_zebra_version);
		// English joins the name and version with "_v", other languages with "V"; for example,
		// version 2.1 gives "<app name>_v2.1" or "<app name>V2.1".
		if (Language.fromContext(this) == Language.EN) {
			versionView.setText(getString(R.string.app_name) + "_v" + ToastUtil.getVersionName(this));
		} else {
			versionView.setText(getString(R.string.app_name) + "V" + ToastUtil.getVersionName(this));
		}
	}

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_protocol) {
            String url = getString(R.string.about_official_website_content);
            WebActivity.start(this, getString(R.string.about_copyright_1),
                    url + getString(R.string.zebra_agreement_url));
        } else if (id == R.id.iv_portrait) {
            // 1秒内连续点击头像8次，显示调试信息
            long clickTime = System.currentTimeMillis();
            // A gap over 1000 ms, or no earlier tap, starts a new run at 1. For example, taps at
            // 0, 400 and 900 ms count 1, 2, 3, but a next tap at 2000 ms resets the count to 1.
            if (lastClickTime == 0 || clickTime - lastClickTime > 1000) {
                lastClickTime = clickTime;
                clickCount = 1;
            } else {
                lastClickTime = clickTime;
                ++clickCount;
            }

            // Both fields are reset before the dialog opens, so the ninth tap starts a fresh run
            // instead of reopening the dialog.
            if (clickCount >= 8) {
                lastClickTime = 0;
                clickCount = 0;
                showDebugInfo();
            }
        }
    }

    /**
     * Debug信息
     */
    private void showDebugInfo() {
        String appVersion = ToastUtil.getVersionName(this);
        String appName = SystemAccountUtils.getMarketChannel(this);
        String apiUrl = SystemAccountUtils.getApiUrl(this);
        String imHost = XmppConnectionConfig.getHost(this);

        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setMessage("Version:" + appVersion + "\n"
                + "Market:" + appName + "\n"
                + "API:" + apiUrl + "\n"
                + "IM URL:" + imHost + ":8092:18888");
        builder.setTitle(getString(R.string.app_name));
        builder.create();
        builder.show();
    }
}
