/*
 * Watches the system SMS provider and hands a cursor over the latest messages to a subclass.
 * registerObserver attaches an internal ContentObserver to the SMS URI chosen for the API level.
 * On each change it queries the changed URI for up to ten rows, newest first, and passes the
 * result to onSmsChanged. The same observer instance is reused across registrations.
 */
package com.zebra.android.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;

import hk.taldazo.common.log.LogUtil;

/**
 * 监听短信库的变化，并把最近的短信游标交给子类处理。
 */
public abstract class SmsObserver {
    
    private static final String SMS_URI = "content://sms/";
    private static final String BODY_COLUMN = "body";
    private final Context context;
    private InternalObserver observer;
    
    public SmsObserver(Context context) {
        this.context = context;
        observer = new InternalObserver(null);
    }

    /**
     * 设置短信变化的监听器
     */
    public void registerObserver() {
        // Removing the observer first keeps repeated registerObserver calls from stacking
        // duplicate registrations.
        context.getContentResolver().unregisterContentObserver(observer);
        Uri smsUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                Telephony.Sms.CONTENT_URI :
                Uri.parse(SMS_URI);
        // With notifyForDescendants false, only changes to this exact URI or to its ancestors
        // trigger onChange.
        context.getContentResolver().registerContentObserver(smsUri, false, observer);
    }


    /**
     * 注销注册的短信变化的监听器
     */
    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * 短信body列名
     * @return 短信body的列名
     */
    public static String getSmsBodyColumn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.BODY;
        } else {
            return BODY_COLUMN;
        }
    }

    /**
     * 短信库表发生变化时的回调
     *
     * @param cursor 游标
     */
    public abstract void onSmsChanged(Cursor cursor);

    private class InternalObserver extends ContentObserver {

        private static final String TAG = "SMSObserverInternal";

        public InternalObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The LIMIT is appended to the sort clause, so at most ten rows come back, ordered by
            // date descending.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, " date desc  LIMIT 10");
            if (cursor != null) {
            	LogUtil.log(TAG, "" + cursor.getCount());
            }
            // The cursor is never closed here and may be null, so onSmsChanged must handle null
            // and close it.
            SmsObserver.this.onSmsChanged(cursor);
        }
    }
}
