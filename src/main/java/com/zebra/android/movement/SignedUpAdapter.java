/*
 * Feeds a list of movement sign-ups into a list view, one `item_signuser` row per entry. `getView`
 * reuses recycled rows through the `SignUpViewHolder` kept in each row's tag, and `bindView` fills
 * it with a ticket type, a gender icon, a party-size label, a display name, an avatar and a ticket
 * check status. The ticket fields appear only when `showTicketInfo` is set. The display name
 * prefers the signed-in user's own name, then a contact remark from `UserCache`, then the name on
 * the sign-up.
 */
package com.zebra.android.movement;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.session.Session;
import app.settings.SettingsApi;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.List;

class SignedUpAdapter extends BaseAdapter {

    private final SignedUpActivity activity;
    private final SettingsApi session;
    private final List<MovementSignUpUser> users;
    /**
     * When false, the ticket type and the check status are hidden on every row.
     */
    private final boolean showTicketInfo;

    public SignedUpAdapter(SignedUpActivity activity, SettingsApi session, List<MovementSignUpUser> users, boolean showTicketInfo) {
        this.users = users;
        this.activity = activity;
        this.session = session;
        this.showTicketInfo = showTicketInfo;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignUpViewHolder holder;
        // Recycled rows already carry their holder in the tag, so only new rows inflate the layout
        // and look up views.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_signuser, null);
            holder = new SignUpViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SignUpViewHolder) convertView.getTag();
        }
        MovementSignUpUser value = users.get(position);
        bindView(holder, value);
        return convertView;
    }

    private void bindView(SignUpViewHolder holder, MovementSignUpUser value) {
        // The ticket type shows only when the flag is set and the text is non-empty. Otherwise the
        // view is `GONE` and takes no space.
        if (!TextUtils.isEmpty(value.getTicketType()) && showTicketInfo) {
            holder.ticketTypeView.setVisibility(View.VISIBLE);
            holder.ticketTypeView.setText(value.getTicketType());
        } else {
            holder.ticketTypeView.setVisibility(View.GONE);
        }

        // Empty gender gets `icon_mw`. "女" or "female" gets `icon_w`, and any other text gets
        // `icon_m`.
        if (TextUtils.isEmpty(value.getGender())) {
            holder.sexView.setImageResource(R.drawable.icon_mw);
        } else {
            if (value.getGender().equals("女") || value.getGender().equals("female")) {
                holder.sexView.setImageResource(R.drawable.icon_w);
            } else {
                holder.sexView.setImageResource(R.drawable.icon_m);
            }
        }
        // A count of exactly 1 hides the label. Any other value, including 0, is shown through the
        // `total_people` format string.
        if (value.getSignUpNumber() == 1) {
            holder.countView.setVisibility(View.GONE);
        } else {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(activity.getString(R.string.total_people, value.getSignUpNumber()));
        }

        // When the row belongs to the signed-in user, that user's own name wins over any contact
        // remark.
        User user = Session.getUser(session);
        if (user != null && user.getUserId().equals(value.getUserId())) {
            holder.nameView.setText(user.getUserName());
        } else {
            ContactUser contact = UserCache.getContact(activity, session, value.getUserId());
            // A known contact without a remark falls back to the name on the sign-up.
            if (contact != null && !TextUtils.isEmpty(contact.getUser().getRemark())) {
                holder.nameView.setText(contact.getUser().getRemark());
            } else {
                holder.nameView.setText(value.getName());
            }
        }
        ImageDisplayHelper.displayBorderedPortrait(activity, holder.avatarView, value.getIconUrl());
        // The check status shows only when the flag is set and the entry has a number code. A
        // status of 1 reads as checked in black, and anything else reads as unchecked in green.
        if (!showTicketInfo || TextUtils.isEmpty(value.getNumberCode())) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(View.VISIBLE);
            if (value.getCodeStatus() == 1) {
                holder.checkView.setText(R.string.checked_ticket);
                holder.checkView.setTextColor(activity.getResources().getColor(R.color.text_color_black));
            } else {
                holder.checkView.setText(R.string.unchecked_ticket);
                holder.checkView.setTextColor(activity.getResources().getColor(R.color.text_color_green));
            }
        }
    }

    /**
     * Caches the row's child views so that rebinding skips `findViewById`. The avatar is looked up
     * inside the `iv_portrait` view rather than directly in the row.
     */
    class SignUpViewHolder {
        TextView nameView;
        TextView countView;
        ImageView avatarView;
        ImageView sexView;
        TextView checkView;
        RelativeLayout joinedLayout;
        TextView ticketTypeView;

        public SignUpViewHolder(View contentView) {
            nameView = (TextView) contentView.findViewById(R.id.tv_name);
            countView = (TextView) contentView.findViewById(R.id.tv_count);
            avatarView = (ImageView) contentView.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
            sexView = (ImageView) contentView.findViewById(R.id.iv_sex);
            checkView = (TextView) contentView.findViewById(R.id.tv_check);
            joinedLayout = (RelativeLayout) contentView.findViewById(R.id.rl_joined);
            ticketTypeView = (TextView) contentView.findViewById(R.id.tv_ticket_type);
        }
    }
}
