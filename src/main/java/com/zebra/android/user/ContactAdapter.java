/*
 * Binds a contact cursor to list rows, showing each contact's name and number and one of three
 * states: an SMS invite button, an add-friend button, or an "added" label, chosen by looking up
 * the row's normalized phone number in UserCache. Rows are grouped under a sort-letter header
 * derived from the "sort_key" column. positionOfKey lets a caller jump to the first row of a
 * letter. Each row carries a ContactViewHolder in its tags, and the shared click listener reads it
 * to decide between the invite and the friend request.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.UserCache;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.settings.SettingsApi;

import app.util.ContactProvider;

import app.util.ToastUtil;

/**
 * 联系人适配器
 *
 */
@SuppressWarnings("deprecation")
class ContactAdapter extends CursorAdapter {

	/**
	 * The activity is kept for string lookups, the SMS invite and the friend-request navigation;
	 * the session is passed to UserCache for each row's lookup.
	 */
	public ContactAdapter(Activity context, SettingsApi session, Cursor c) {
		super(context, c);
		this.activity = context;
		this.session = session;
	}

	/**
	 * Scans from the first row and counts rows until one's sort letter equals key. With letters A,
	 * B, C and key "B" it returns 1; with no match it returns the row count, 3 here. It returns
	 * INVALID_POSITION when the column is missing or the cursor is empty.
	 */
	public int positionOfKey(String key) {
		int keyIndex = getCursor().getColumnIndex("sort_key");
		int index = getCursor().getPosition();
        int i = 0;
        if((keyIndex >= 0) && getCursor().moveToFirst()){
                while (!key.equals(ContactProvider.getSortLetter(getCursor().getString(keyIndex)))) {
                    i ++;
                    if (!getCursor().moveToNext()) {
                            break;
                    }
                }
                // Restores the cursor to where it was before the scan, on both the match and
                // no-match paths, so callers that rely on its position are not disturbed.
                getCursor().moveToPosition(index);
                return i;
        }
       return AdapterView.INVALID_POSITION;
	}
	

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		int nameIndex = cursor.getColumnIndex("display_name");
		int numIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
		int sortKeyIndex = cursor.getColumnIndex("sort_key");
		int contactIndex = cursor.getColumnIndex("contact_id");
		
		String displayName = cursor.getString(nameIndex);
		String number =  ContactProvider.normalizeNumber(cursor.getString(numIndex));

		LinearLayout itemTitle = (LinearLayout) view.findViewById(R.id.ll_title);

		TextView view_name = (TextView) view.findViewById(R.id.name);
		view_name.setText(TextUtils.isEmpty(displayName) ? activity.getString(R.string.no_name) : displayName);

		TextView view_number = (TextView) view.findViewById(R.id.number);
		view_number.setText(number);
		
		TextView inviteView = (TextView) view.findViewById(R.id.tv_invite);
		TextView addedView = (TextView) view.findViewById(R.id.tv_added);
		
		// Both labels start hidden on every bind because recycled views may still show the
		// previous row's state.
		inviteView.setVisibility(View.GONE);
		addedView.setVisibility(View.GONE);
		// The holder is reused from a recycled view, so every field is overwritten below,
		// including contactUser, which is reset before the new lookup.
		ContactViewHolder tag = (ContactViewHolder) inviteView.getTag();
		if(tag == null){
			tag = new ContactViewHolder();
		}
		tag.contactId = cursor.getLong(contactIndex);
		tag.displayName = displayName;
		tag.phone = number;
		tag.contactUser = null;
        inviteView.setTag(tag);
		ContactUser contactUser = UserCache.findContactByUserId(context, session, tag.phone);
		final String btnName;
		tag.contactUser = contactUser;
        // With no cached user the number is unregistered and gets an invite button. Otherwise a
        // non-zero relation gets an add-friend button, and relation 0 shows only the "added" label
        // with no button.
        if(contactUser == null){
        	btnName = context.getString(R.string.invite_text);
        }else{
        	if(!TextUtils.isEmpty(contactUser.getUserAlias())){
        		view_name.setText(contactUser.getUserAlias());
        	}
        	// 非好友
        	if(contactUser.getRelation() != 0){
        		btnName = context.getString(R.string.add_friend);
        	} else {
        		// 添加了
        		addedView.setVisibility(View.VISIBLE);
        		btnName = null;
        	}
        }
        
        if(btnName != null){
	        inviteView.setText(btnName);
	        inviteView.setVisibility(View.VISIBLE);
	        inviteView.setTag(tag);
	        inviteView.setOnClickListener(clickListener);
        }
        
        // The whole row also carries the holder, so item-level handlers can read the contact
        // without touching the cursor.
        view.setTag(tag);

		// The header is shown only when this row's sort letter differs from the previous row's.
		// For "Adam", "Alice", "Bob", Alice's header is hidden and Bob's is shown.
		if (sortKeyIndex >= 0) {
			String currentStr = ContactProvider.getSortLetter(cursor.getString(sortKeyIndex));
			TextView headerView = (TextView) view.findViewById(R.id.title);
			headerView.setText(currentStr);

			String previousStr = null;
			// Peeks at the previous row and steps back, so the cursor is left on the row being
			// bound.
			if (!cursor.isFirst()) {
				cursor.moveToPrevious();
				previousStr = ContactProvider.getSortLetter(cursor.getString(sortKeyIndex));
				cursor.moveToNext();
			}
			if(previousStr != null && currentStr.equals(previousStr)){
				itemTitle.setVisibility(View.GONE);
            }else{
                itemTitle.setVisibility(View.VISIBLE);
            }
		} else {
			itemTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives the sort key when that column exists, otherwise the display name; a null cursor gives
	 * an empty string.
	 */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		String rs = "";
		if (cursor == null) {
			return rs;
		}
		int nameIndex = cursor.getColumnIndex("sort_key");
		if (nameIndex >= 0) {
			rs = cursor.getString(nameIndex);
		} else {
			nameIndex = cursor.getColumnIndex("display_name");
			rs = cursor.getString(nameIndex);
		}
		return rs;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; all per-row state is applied later in bindView.
		View view = View.inflate(context, R.layout.contact_photo_item, null);
		return view;
	}
	
	/**
	 * One listener serves every row; the holder stored in the clicked view's tag decides the
	 * action.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final ContactViewHolder holder = (ContactViewHolder) view.getTag();
			// A holder with no matched user means the number isn't registered, so an invite SMS is
			// composed. A matched user opens a friend request with that user's name and alias.
			if(holder != null && holder.contactUser == null) {
				// 未注册用户，执行短信邀请
				ToastUtil.sendSms(activity, holder.phone, activity.getString(R.string.invite_user_text));
			}else{
				// 已注册用户，申请加好友
				Navigator.startFriendRequest(activity, holder.contactUser.getUserName() , holder.contactUser.getUserAlias());
			}
		}
	};
	
	private final Activity activity;
	private final SettingsApi session;
	
	/**
	 * Per-row data attached as a view tag; contactUser is null when the phone number has no cached
	 * user.
	 */
	static class ContactViewHolder{
		long contactId;
		String displayName;
		String phone;
		ContactUser contactUser;
	}

}
