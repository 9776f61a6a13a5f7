/*
 * Binds rows of a contact cursor into contact list items, either as a plain list or as a
 * multi-select list. A non-null selection map turns on multi-select mode: each row shows a
 * checkbox, and tapping a row toggles that user in the shared map and notifies the listener. Rows
 * whose user id is in the excluded list stay checked and disabled. A letter header is shown only
 * on the first row of each run of equal SPELLCHAR values, found by peeking at the previous cursor
 * row, so headers group correctly only when the cursor is ordered by that column.
 */
package com.zebra.android.user;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.SettingsApi;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.List;
import java.util.Map;

public class FriendListAdapter extends CursorAdapter {

	private final List<String> excludedUserIds;
	/**
	 * Maps user id to the name shown for that row; null means single-choice mode. The caller's map
	 * is modified in place by the click listener, so the caller sees the current selection without
	 * any callback.
	 */
	private final Map<String, String> selectedUsers;
	private OnContactSelectListener listener;
	private final SettingsApi session;


	/**
	 * Plain list: with no selection map, bindView skips all checkbox setup and leaves the profile
	 * button as laid out.
	 */
	public FriendListAdapter(Context context, SettingsApi session, Cursor c) {
		this(context, session, c, null, null);
	}

	// 多选列表构造方法
	public FriendListAdapter(Context context, SettingsApi session, Cursor c,
                             Map<String, String> selectedIds, List<String> excludedUserIds) {
		super(context, c);
		this.session = session;
		this.selectedUsers = selectedIds;
		this.excludedUserIds = excludedUserIds;
	}
	
	/**
	 * Optional; clicks still toggle the selection map when no listener is set.
	 */
	public void setListener(OnContactSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int userIdIdx = cursor
				.getColumnIndex("USERID");
		int userNameIdx = cursor
				.getColumnIndex("USERNAME");
		int remarkIdx = cursor
				.getColumnIndex("REMARK");
		int phoneIdx = cursor
				.getColumnIndex("PHONENUMBER");
		int contactIdIdx = cursor
				.getColumnIndex("CONTACTID");
		int firSpelletIdx = cursor
				.getColumnIndex("SPELLCHAR");
		int iconIdx = cursor
				.getColumnIndex("PORTRAITURLSMALL");

		int contactId = -1;
		if(!cursor.isNull(contactIdIdx)) {
			contactId = cursor.getInt(contactIdIdx);
		}
		String username = cursor.getString(userNameIdx);
		String remarkname = cursor.getString(remarkIdx);
		String phonenum = cursor.getString(phoneIdx);
		String userid = cursor.getString(userIdIdx);
		String firSpell = cursor.getString(firSpelletIdx);
		String iconUrl = cursor.getString(iconIdx);
		TextView tvTitle = (TextView) view
				.findViewById(R.id.linkman_title);

		LinearLayout llTitle = (LinearLayout) view
				.findViewById(R.id.linkman_title_layout);
		// 备注名为空，显示昵称
		if (TextUtils.isEmpty(remarkname)) {
			remarkname = ContactRepository.getDisplayName(mContext, session,
					userid);
		}


		if (!TextUtils.isEmpty(remarkname)) {
			((TextView) view.findViewById(R.id.linkman_text)).setText(remarkname);
		} else {
			remarkname = username;
		}
		((TextView) view.findViewById(R.id.linkman_text)).setText(remarkname);


		ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_icon);
		ImageDisplayHelper.displayBorderedPortrait(context, ivAvatar, iconUrl);


		View ll_to_user_profile = view.findViewById(R.id.ll_button);
		// In multi-select mode the profile button is hidden and the whole row becomes the tap
		// target.
		if (selectedUsers != null) {
			ll_to_user_profile.setVisibility(View.GONE);
			RelativeLayout rl_checkbox = (RelativeLayout) view.findViewById(R.id.con_linkman_item);
			// Views are recycled and one listener serves every row, so the row's user id, name and
			// portrait URL travel as tags for the listener to read back.
			rl_checkbox.setTag(userid);
			rl_checkbox.setTag(R.id.cb_select, remarkname);
			rl_checkbox.setTag(R.id.iv_icon, iconUrl);

			CheckBox cb_select = (CheckBox) view.findViewById(R.id.cb_select);
			// Checkbox state, enabled flag and listener are reset on every bind because a recycled
			// view keeps whatever the previous row set.
			if (excludedUserIds != null && excludedUserIds.contains(userid)) {
				// 不可选择的：保持选中并禁用
				cb_select.setChecked(true);
				cb_select.setVisibility(View.VISIBLE);
				cb_select.setEnabled(false);
				rl_checkbox.setOnClickListener(null);
			} else {
				cb_select.setChecked(selectedUsers.containsKey(userid));
				cb_select.setVisibility(View.VISIBLE);
				cb_select.setEnabled(true);
				rl_checkbox.setOnClickListener(itemClickListener);
			}
		}
		if (TextUtils.isEmpty(firSpell)) {
			llTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(firSpell);
			String lastSp = null;
			// Peeks at the previous row's SPELLCHAR and moves back, so the cursor is left where
			// CursorAdapter expects it. Example: rows A, A, B show headers on rows 0 and 2 only,
			// since row 1 matches its predecessor.
			if (!cursor.isFirst()) {
				cursor.moveToPrevious();
				lastSp = cursor.getString(firSpelletIdx);

				cursor.moveToNext();
			}
			if (lastSp == null || !firSpell.equals(lastSp)) {
				llTitle.setVisibility(View.VISIBLE);
			} else {
				llTitle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = View.inflate(context, R.layout.item_contact_main, null);
		return v;
	}

	/**
	 * Toggles membership in selectedUsers and mirrors it on the row's checkbox; the listener then
	 * receives the checkbox's new state along with the tagged id, name and portrait URL.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userId = (String) v.getTag();
			String remarkName = (String) v.getTag(R.id.cb_select);
			String portraitUrl = (String) v.getTag(R.id.iv_icon);
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_select);
			if (selectedUsers.containsKey(userId)) {
				selectedUsers.remove(userId);
				checkBox.setChecked(false);
			} else {
				selectedUsers.put(userId, remarkName);
				checkBox.setChecked(true);
			}
			if (listener != null) {
				listener.onContactSelected(checkBox.isChecked(), userId, remarkName, portraitUrl);
			}
		}
	};

	public interface OnContactSelectListener {
		void onContactSelected(boolean checked, String userId, String remarkName, String portraitUrl);
	}

}
