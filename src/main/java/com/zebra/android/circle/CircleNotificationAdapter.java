/*
 * Binds rows of a circle notification cursor to list items and handles taps on them. bindView
 * reads the _id, CONTENT, SENDERNAME and SENDER columns. It splits CONTENT with
 * XmppMessageHelper.parseCircleNotify into type, circle id, circle name, circle portrait, sender
 * name and member portrait, and stores what the click handler needs as view tags. The shared
 * clickListener then opens a user profile, opens the circle, or passes an agree action to the
 * CircleActions helper given to the constructor.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.data.UserCache;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.paoyou.R;

import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import java.util.ArrayList;
import java.util.List;

class CircleNotificationAdapter extends CursorAdapter implements CircleActions.ResultCallback {

    private final String TAG = CircleNotificationAdapter.class.getSimpleName();
    private final Activity activity;
    private final SettingsApi session;
    private final CircleActions actionHelper;

    public CircleNotificationAdapter(Activity activity, SettingsApi session,
            CircleActions actionHelper, Cursor c) {
        super(activity, c);
        this.activity = activity;
        this.session = session;
        this.actionHelper = actionHelper;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column indexes are looked up by name on every bind. The cursor must contain all four
        // columns.
        int index = cursor.getColumnIndex("_id");
        int contentIndex = cursor.getColumnIndex("CONTENT");
        int senderNameIndex = cursor.getColumnIndex("SENDERNAME");
        int senderIndex = cursor.getColumnIndex("SENDER");

        String id = cursor.getString(index);
        String content = cursor.getString(contentIndex);
        String sendername = cursor.getString(senderNameIndex);
        String sender = cursor.getString(senderIndex);

        // Defaults used when parsing fails: the type then matches neither notification type, and
        // the circle id and portraits stay empty strings.
        String type = "";
        String groupId = "", circlePortrait = "", memberUrl = "", circleName = "";

        TextView tvCircleNotificationDes = (TextView) view.findViewById(R.id.tv_circle);
        TextView tvUserName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvCircleNotificationText = ((TextView) view.findViewById(R.id.tv_text));
        LinearLayout llOperaiton = (LinearLayout) view.findViewById(R.id.ll_operation);
        TextView tvOperation = (TextView) view.findViewById(R.id.tv_operation);
        View ivPortraitGroup = view.findViewById(R.id.iv_portrait);
        ImageView ivPortrait = (ImageView) ivPortraitGroup.findViewById(R.id.iv_icon);
        View ivICirclePortraitGroup = view.findViewById(R.id.iv_portrait_circle);
        ImageView ivCirclePortrait = (ImageView) ivICirclePortraitGroup.findViewById(R.id.iv_icon);
        LinearLayout llDes = (LinearLayout) view.findViewById(R.id.ll_des);
        RelativeLayout llCircleItem = (RelativeLayout) view.findViewById(R.id.rl_circle);

        // When parsing succeeds, indexes 0 to 5 are read. The parsed sender name replaces the
        // SENDERNAME value, and the type is wrapped as #type# for the comparisons below.
        String[] contents = XmppMessageHelper.parseCircleNotify(content);
        if (contents != null) {
            type = "#" + contents[0] + "#";
            groupId = contents[1];
            circleName = contents[2];
            circlePortrait = contents[3];
            sendername = contents[4];
            memberUrl = contents[5];

        }
        tvCircleNotificationDes.setText(circleName);
        tvUserName.setText(sendername);
        // The parsed array is the default tag, and the SENDER and _id values use keyed tags, so
        // the click handler reads all three from the clicked view. A null array makes the agree
        // tap do nothing.
        llOperaiton.setTag(contents);
        llOperaiton.setTag(R.id.ll_operation, sender);
        llOperaiton.setTag(R.id.ll_des, id);
        llDes.setTag(sender);
        llCircleItem.setTag(groupId);
        llDes.setOnClickListener(clickListener);
        llCircleItem.setOnClickListener(clickListener);


        // An accepted request shows the grey already-agreed label and disables the button. Every
        // other type shows an enabled green agree button, and only a request type sets the tip
        // text.
        if (type.equals("#CircleAccepted#")) {
            tvOperation.setText(context.getString(R.string.already_agree));
            tvOperation.setTextColor(context.getResources().getColor(
                    R.color.gray_light));
            llOperaiton.setEnabled(false);
            tvOperation.setEnabled(false);
            tvCircleNotificationText.setText(context.getString(R.string.circle_notify_request_tip));
        } else {
            if (type.equals("#CircleRequest#")) {
                tvCircleNotificationText.setText(context.getString(R.string.circle_notify_request_tip));
            }
            tvOperation.setText(context.getString(R.string.agree));
            tvOperation.setTextColor(context.getResources().getColor(
                    R.color.text_color_green));
            llOperaiton.setEnabled(true);
            tvOperation.setEnabled(true);
        }
        llOperaiton.setOnClickListener(clickListener);

        // 用户头像
        ImageDisplayHelper.displayBorderedPortrait(activity, ivPortrait, memberUrl);

        // 群组头像
        if (!TextUtils.isEmpty(circlePortrait)) {
            ImageDisplayHelper.displayIcon(context, ivCirclePortrait, circlePortrait);
        } else {

            // When the message carries no circle portrait, the cached circle's thumbnail is used.
            // If no circle is cached, the empty string is passed on.
            CircleInfo circleInfo = UserCache.getCachedCircle(groupId);
            if (null != circleInfo) {
                ImageDisplayHelper.displayIcon(context, ivCirclePortrait, circleInfo.getPortraitThumbnailUrl());
            } else {
                ImageDisplayHelper.displayIcon(context, ivCirclePortrait, circlePortrait);

            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated from the activity with no parent; bindView fills in every field of the row.
        return View.inflate(activity, R.layout.item_circle_notification, null);
    }

    @Override
    public void onResult(boolean success) {

    }

    /**
     * One listener serves all three tappable views and tells them apart by view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.ll_des) {
                String userId = (String) v.getTag();
                Navigator.openUserProfile(activity, session, userId, null);
            } else if (viewId == R.id.rl_circle) {
                String groupId = (String) v.getTag();
                CircleActivity.start(activity, groupId);
            } else if (viewId == R.id.ll_operation) {
                String mes[] = (String[]) v.getTag();
                // Acts only when the tag holds at least six parsed fields, because indexes up to 5
                // are read below.
                if (mes != null && mes.length > 5) {
                    // The SENDER value and the row _id, from the keyed tags set in bindView.
                    String senderId = (String) v.getTag(R.id.ll_operation);
                    String rowId = (String) v.getTag(R.id.ll_des);

                    // The inviter name is the current user's nickname, or an empty string when
                    // logged out.
                    String sender = "";
                    if (Session.isLoggedIn(session)) {
                        sender = Session.getUserNickname(session);
                    }
                    String type = "#" + mes[0] + "#";
                    String groupId = mes[1];
                    List<CircleMember> listContact = new ArrayList<CircleMember>();
                    CircleMember contact = new CircleMember();
                    // The member id is set to the notification sender only for a request type;
                    // other types leave it unset.
                    if (type.equals("#CircleRequest#")) {
                        contact.setMemberId(senderId);
                    }
                    contact.setPortraitThumbnailUrl(mes[5]);
                    contact.setPortraitUrl(mes[5]);
                    contact.setMemberName(mes[4]);
                    listContact.add(contact);
                    // rowId is the row's _id string and must parse as an int. The parsed array is
                    // passed along with it.
                    actionHelper.inviteMembersWithGroup(activity, sender, groupId, listContact, null, true,
                            Integer.parseInt(rowId), mes);
                }
            }
        }
    };

}
