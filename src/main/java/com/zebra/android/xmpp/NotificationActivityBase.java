/*
 * A base for message screens that may be opened from a notification. The most recently created
 * instance is kept in a static field that getCurrent exposes, and it is cleared on destroy only if
 * it still points to the same instance. Creating, starting or receiving a new intent cancels
 * notification 1001 and posts an exit event. Leaving through back or finish runs requestSignIn
 * with the signed-in user id on a pool thread. When the screen was opened from a notification and
 * ZebraActivity is not on top, ZebraActivity is opened before this screen finishes.
 */
package com.zebra.android.xmpp;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;

import app.concurrent.ThreadPools;
import app.util.ToastUtil;

public abstract class NotificationActivityBase extends ActivityBase {
    /**
     * Marked volatile because it is written on the UI thread and read from elsewhere through
     * getCurrent.
     */
    private static volatile NotificationActivityBase current = null;
    private boolean fromNotification;

    public static final NotificationActivityBase getCurrent() {
        return current;
    }

    protected abstract void requestSignIn(String userId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        fromNotification = this.getIntent().getBooleanExtra("cloudconstant_from_notification", false);
        this.cancelNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.cancelNotification();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.cancelNotification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance, created before this one is destroyed, from
        // losing its registration.
        if (current == this) {
            current = null;
        }
    }

    private void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1001);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        EventPoster.getInstance().postExit();
    }

	private void markReadAndNotify() {
		// requestSignIn runs on a pool thread, not the UI thread, and only when a user id is
		// stored.
		ThreadPools.execute(new Runnable() {

			@Override
			public void run() {
				SettingsApi pref = Navigator.getSession(NotificationActivityBase.this);
				String userId = Session.getUserId(pref);
				if(userId != null){
					requestSignIn(userId);
				}
			}
		});
		
	}
    @Override
    public void onBackPressed() {
    	markReadAndNotify();
        if(fromNotification && !ToastUtil.isTopActivity(this, ZebraActivity.class.getName())){
        	Intent intent = new Intent(this , ZebraActivity.class);
        	intent.putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MSG");
        	startActivity(intent);
        	// super.finish() skips this class's finish override, so markReadAndNotify and the
        	// ZebraActivity launch do not run a second time.
        	super.finish();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    public void finish() {
    	markReadAndNotify();
        // The same redirect as onBackPressed, but it opens ZebraActivity without choosing a tab.
        if(fromNotification && !ToastUtil.isTopActivity(this, ZebraActivity.class.getName())){
        	Intent intent = new Intent(this , ZebraActivity.class);
        	startActivity(intent);
        	super.finish();
        }else{
            super.finish();
        }
    }
}
