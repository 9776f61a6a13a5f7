/*
 * Lists users in one of two row layouts: MODE_SEARCH rows show a portrait, a name, a description
 * and a gender icon, while every other mode uses the block layout with a portrait, a name and an
 * unblock view. getView inflates the layout for the mode only when no recycled view is given, and
 * caches its child views in a ViewHolder stored as the view's tag. It then binds the row with the
 * static method for that mode. Names prefer a cached contact's alias over the user's own name.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

    public static final int MODE_SEARCH = 1;

    private final int mode;
    private final List<User> users;
    private final Activity activity;
    private final SettingsApi userStore;

    public UserListAdapter(Activity context,SettingsApi userStore,
                           List<User> users, int mode) {
        this.activity = context;
        // Keeps the caller's list reference, so later changes to that list show after the adapter
        // is notified.
        this.users = users;
        this.userStore = userStore;
        this.mode = mode;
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
        // Row ids are positions, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // Because mode is fixed for each adapter, a recycled view always has the layout this mode
        // needs, and only new rows are inflated.
        if (convertView == null) {
            View content;
            if(mode == MODE_SEARCH) {
                content = View.inflate(activity, R.layout.item_user_search, null);
            } else {
                content = View.inflate(activity, R.layout.item_block, null);
            }
            holder = new ViewHolder(content);
            content.setTag(holder);
            convertView = content;
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final User user = users.get(position);

        if(mode == MODE_SEARCH) {
            bindSearchItem(activity, holder, userStore, user);
        } else {
            bindBlockItem(activity, holder, userStore, user);
        }

        return convertView;
    }

    public static final class ViewHolder {

         ImageView portraitView;
         TextView unblockView;
         TextView nameView;
         TextView descView;
         ImageView sexView;
        
        public ViewHolder(View content) {
            // The portrait ImageView is looked up inside the iv_portrait container. descView and
            // sexView are used only by bindSearchItem, and unblockView only by bindBlockItem.
            portraitView = (ImageView)content.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
            unblockView = (TextView)content.findViewById(R.id.tv_unblock);
            nameView = (TextView)content.findViewById(R.id.tv_name);
            descView = (TextView)content.findViewById(R.id.tv_des);
            sexView = (ImageView)content.findViewById(R.id.iv_sex);
        }
    }

    // block item
    public static void bindBlockItem(Activity activity, ViewHolder holder, SettingsApi userStore, User user) {
        ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitView, user.getUserIconUrlSmall());

        ContactUser contactUser = UserCache.getContact(activity, userStore, user.getUserId());
        // A non-empty alias on a cached contact wins over the user's own name; a missing contact
        // or empty alias falls back to the name.
        if(contactUser != null && !TextUtils.isEmpty(contactUser.getUserAlias())) {
            holder.nameView.setText(contactUser.getUserAlias());
        } else {
            holder.nameView.setText(user.getUserName());
        }
        // Rows are recycled, so the tag is reset on every bind and always holds the current row's
        // user.
        holder.unblockView.setTag(user);
    }
    
    // search item
    public static void bindSearchItem(Activity activity, ViewHolder holder, SettingsApi userStore, User user) {
        // set the data
        ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitView, user.getUserIconUrlSmall());

        ContactUser contactUser = UserCache.getContact(activity, userStore, user.getUserId());
        if(contactUser != null && !TextUtils.isEmpty(contactUser.getUserAlias())) {
            holder.nameView.setText(contactUser.getUserAlias());
        } else {
            holder.nameView.setText(user.getUserName());
        }
        holder.descView.setText(user.getMeData());

        // Accepts both the stored character form and the English words; any other gender,
        // including null, gets the neutral icon.
        if ("女".equals(user.getGender())
                || "female".equals(user.getGender())) {
            holder.sexView.setImageResource(R.drawable.icon_female);
        } else if ("男".equals(user.getGender())
                || "male".equals(user.getGender())) {
            holder.sexView.setImageResource(R.drawable.icon_male);
        } else {
            holder.sexView.setImageResource(R.drawable.icon_mw);
        }
        
        // Hides the description when it is empty, so a recycled row does not keep an empty line;
        // otherwise it makes it visible again.
        if(TextUtils.isEmpty(user.getMeData())) {
            holder.descView.setVisibility(View.GONE);
        } else {
            holder.descView.setVisibility(View.VISIBLE);
            holder.descView.setText(user.getMeData());
        }
        
    }
    
}
