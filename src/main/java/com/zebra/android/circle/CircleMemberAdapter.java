/*
 * A list adapter for a circle's members whose rows show a display name, a founder badge, a round
 * portrait and a gender icon. The name comes from the contact remark when the cached contact has
 * relation 0 and a non-empty remark, otherwise from the member nickname, and otherwise from the
 * member name. Rows are recycled through a view holder kept in each row's tag.
 */
package com.zebra.android.circle;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.data.session.Session;
import app.settings.SettingsApi;

import java.util.List;

public class CircleMemberAdapter extends BaseAdapter {
	private final List<CircleMember> members;
	private final Context context;
	private final LayoutInflater inflater;
	private final String founderId;
	private final String currentUserId;
	private final int maleIconRes = R.drawable.icon_mr;
	private final int femaleIconRes = R.drawable.icon_ms;
	private final SettingsApi session;

	public CircleMemberAdapter(Context context, SettingsApi session,
			List<CircleMember> members, String founderId) {
		super();
		this.members = members;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.founderId = founderId;
		this.session = session;
		this.currentUserId = Session.getUserId(session);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of throwing.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members == null ? null : members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberViewHolder holder = null;
		// A new row is inflated only when none is offered for reuse; recycled rows get their child
		// views back from the tag, avoiding repeated lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_circle_member, null);
			holder = new MemberViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.founderIconView = (ImageView) convertView
					.findViewById(R.id.iv_founder);
			holder.portraitView = (ImageView) convertView.findViewById(
					R.id.iv_portrait).findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}

		CircleMember member = members.get(position);

		String nickname;
		ContactUser contact = ContactRepository.getCachedContact(this.session,
				member.getMemberId());
		if (!TextUtils.isEmpty(member.getMemberNickname())) {
			nickname = member.getMemberNickname();
		} else {
			nickname = member.getMemberName();
		}

		// The remark overrides the nickname only for relation 0 and only when it is non-empty.
		if (contact != null && contact.getRelation() == 0) {
			if (!TextUtils.isEmpty(contact.getUser().getRemark())) {
				nickname = contact.getUser().getRemark();
			}
		}

		holder.nameView.setText(nickname);

		// founderId must not be null, or this throws; INVISIBLE keeps the badge's space so names
		// line up.
		if (founderId.equals(member.getMemberId())) {
			holder.founderIconView.setVisibility(View.VISIBLE);
		} else {
			holder.founderIconView.setVisibility(View.INVISIBLE);
		}

		ImageDisplayHelper.displayRoundPortrait(context, holder.portraitView,
				member.getPortraitThumbnailUrl());

		// A null or empty gender gets the neutral icon, "male" the male icon, and any other value
		// the female icon.
		if (member.getGender() == null || member.getGender().isEmpty()) {
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_mw, 0);
		} else {
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					member.getGender().equals("male") ? maleIconRes : femaleIconRes, 0);
		}

		return convertView;
	}

	private static class MemberViewHolder {
		public TextView nameView;
		public ImageView founderIconView;
		public ImageView portraitView;
	}
}
