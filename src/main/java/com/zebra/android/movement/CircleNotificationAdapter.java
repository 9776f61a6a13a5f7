/*
 * Binds notification rows from a cursor into the item_movement_notify layout. newView only
 * inflates the row. bindView reads the cursor columns, parses the CONTENT column as a JSON object
 * and, when that succeeds, fills the title, cover image, formatted date and status label from its
 * fields. The ResultCallback implementation does nothing.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.circle.DateFormatter;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;
import app.settings.SettingsApi;
import app.data.session.CircleActions;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class CircleNotificationAdapter extends CursorAdapter implements CircleActions.ResultCallback {
    private final String TAG = "CircleNotificationAdapter";
    private final SettingsApi settings;
    private final Activity activity;

    public CircleNotificationAdapter(Activity act, SettingsApi settings, Cursor c) {
        super(act, c);

        this.activity = act;
        this.settings = settings;
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        int colIdIdx = cursor.getColumnIndex("_id");
        int colContentIdx = cursor.getColumnIndex("CONTENT");
        int colSenderNameIdx = cursor.getColumnIndex("SENDERNAME");
        int colSenderIdx = cursor.getColumnIndex("SENDER");
        int colMessageTimeIdx = cursor.getColumnIndex("MESSAGETIME");


        // The cursor is expected to carry all five columns looked up above, since each index is
        // used without a check.
        String id = cursor.getString(colIdIdx);
        String content = cursor.getString(colContentIdx);
        String senderName = cursor.getString(colSenderNameIdx);
        String senderId = cursor.getString(colSenderIdx);
        JSONObject json = null;
        try {
            // A CONTENT value that is not valid JSON is only logged and leaves json null, so none
            // of the row's views are touched and they keep whatever a recycled row last showed.
            json = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json != null) {
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            TextView date = (TextView) view.findViewById(R.id.tv_date);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_icon);
            TextView activityStatus_tv = (TextView) view.findViewById(R.id.tv_activity_status);
            ImageView iv_right = (ImageView) view.findViewById(R.id.iv_right);

            String activityStatus = json.optString("activityStatus");
            String theme = json.optString("theme");
            String homeImgUrl = json.optString("homeImgUrl");


            // MESSAGETIME is read as epoch milliseconds, the unit the Date constructor takes.
            date.setText(DateFormatter.formatDisplayTime(activity, new Date(cursor.getLong(colMessageTimeIdx))));
            // optString returns an empty string for a missing key, and the default cover drawable
            // serves as the fallback image.
            ImageDisplayHelper.displayIconWithFallback(activity, iv, homeImgUrl, R.drawable.icon_default_cover);
            title.setText(theme);

            // Only the status codes "2", "3" and "4" set the status text. Any other value,
            // including a missing key, leaves the view's text as it was.
            if ("2".equals(activityStatus)) {
                activityStatus_tv.setText(activity.getString(R.string.i_activity_status_2));
            } else if ("3".equals(activityStatus)) {
                activityStatus_tv.setText(activity.getString(R.string.i_activity_status_3));
            } else if ("4".equals(activityStatus)) {
                activityStatus_tv.setText(activity.getString(R.string.i_is_variety_1));
            }

        }


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent. All the binding happens in bindView.
        return View.inflate(activity, R.layout.item_movement_notify, null);
    }

    @Override
    public void onResult(boolean result) {

    }

}
