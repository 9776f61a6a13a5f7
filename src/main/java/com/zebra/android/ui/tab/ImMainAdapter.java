package com.zebra.android.ui.tab;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.UserCache;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.xmpp.DateUtil;
import com.zebra.android.xmpp.XMPPContactMessage;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;

/**
 * The conversation list of the messages tab: one row a conversation, with the peer's or the
 * circle's name and picture, the last message or the draft, the time and the unread count.
 */
public class ImMainAdapter extends CursorAdapter {

    private final Activity activity;
    private final SettingsApi account;

    public ImMainAdapter(Activity activity, SettingsApi account, Cursor cursor) {
        super(activity, cursor, 0);
        this.activity = activity;
        this.account = account;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return View.inflate(context, R.layout.im_main_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        XMPPContactMessage msg = new XMPPContactMessage();
        msg.readFromCursor(cursor);
        bindMessage(view, activity, account, msg, msg.getDraft(), null);
    }

    /**
     * Shows a conversation in an im_main_item row. A non-empty draft is shown instead of the
     * last message; a non-null name replaces the one of the conversation.
     */
    public static void bindMessage(View view, Activity activity, SettingsApi account,
            XMPPContactMessage msg, String draft, String name) {
        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        TextView draftView = (TextView) view.findViewById(R.id.tv_draft);
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        TextView contentView = (TextView) view.findViewById(R.id.tv_content);
        TextView countView = (TextView) view.findViewById(R.id.tv_count);
        TextView timeView = (TextView) view.findViewById(R.id.tv_time);

        if (name == null) {
            if (!TextUtils.isEmpty(msg.getGroupId())) {
                name = msg.getGroupName();
            } else {
                ContactUser contact = UserCache.getContact(activity, account, msg.getRosterNumber());
                name = contact != null && !TextUtils.isEmpty(contact.getUserAlias())
                        ? contact.getUserAlias() : msg.getRosterName();
            }
        }
        nameView.setText(TextUtils.isEmpty(name) ? msg.getRosterNumber() : name);
        ImageDisplayHelper.displayBorderedPortrait(activity, iconView, msg.getRosterIconUrl());

        contentView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(draft)) {
            draftView.setVisibility(View.VISIBLE);
            contentView.setText(draft);
        } else {
            draftView.setVisibility(View.GONE);
            contentView.setText(msg.getLastMessage());
        }

        if (msg.getUnreadCount() > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(msg.getUnreadCount()));
        } else {
            countView.setVisibility(View.INVISIBLE);
        }

        if (msg.getLastChatTime() != null && msg.getLastChatTime().getTime() > 0) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(DateUtil.formatRelativeDate(msg.getLastChatTime()));
        } else {
            timeView.setVisibility(View.INVISIBLE);
        }
    }
}
