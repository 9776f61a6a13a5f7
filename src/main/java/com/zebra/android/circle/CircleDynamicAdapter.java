/*
 * Shows a circle's feed as one list that mixes locally pending album photos with server dynamics,
 * building each row from the same item layout. The list it renders is handed in by
 * CircleDynamicPanel, which also owns the photo and dynamic lists, so setData, addPhotosFirst and
 * appendDynamics change that shared list and then redraw. For each row, getView works out the
 * poster's name and portrait, fills in the counts, description and date, and sets up the like
 * checkbox. A tap on a dynamic's like box is passed to OnHotCheckListener once per dynamic, and
 * the adapter will not send it again until removeDynamic releases that dynamic.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleDynamic;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.user.PersonalInfoSetActivity;
import com.zebra.paoyou.R;
import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CircleDynamicAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * The list the panel passes in; AlbumPhoto and CircleDynamic entries sit in one list, and
     * getView checks the type of each entry.
     */
    private final List<Parcelable> items;
    /**
     * Used without a null check in getView for member lookup and the like permission, so it must
     * be set before rows are drawn.
     */
    private CircleInfo circleInfo;
    private final CircleDynamicPanel owner;
    private final SettingsApi account;

    private final int screenWidth;
    private final int screenHeight;
    private final FrameLayout.LayoutParams imageLayoutParams;

    public CircleDynamicAdapter(Activity activity, SettingsApi account, CircleDynamicPanel owner,
                                CircleInfo circleInfo, List<Parcelable> items, OnHotCheckListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.owner = owner;
        this.circleInfo = circleInfo;
        this.account = account;
        this.screenWidth = ToastUtil.getScreenWidth(activity);
        this.screenHeight = ToastUtil.getScreenHeight(activity);
        // One params object shared by every row image: full screen width and two thirds of it in
        // height, e.g. a width of 1080 gives 1080 x 720.
        this.imageLayoutParams = new FrameLayout.LayoutParams(screenWidth, screenWidth * 2 / 3);
    }

    public interface OnHotCheckListener {
        /**
         * Called with the checkbox that was toggled and the dynamic stored in its tag.
         */
        void onHotCheck(CircleDynamicAdapter adapter, View checkBox, CircleDynamic item);
    }

    private final OnHotCheckListener listener;
    /**
     * Dynamics whose like has already been reported to the listener; a dynamic stays here until
     * removeDynamic is called, which blocks repeated reports for it.
     */
    private final List<CircleDynamic> dynamics = new ArrayList<CircleDynamic>();
    private ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CircleDynamic d = (CircleDynamic) buttonView.getTag();
            // contains uses the dynamic's equality, so a second toggle before the dynamic is
            // released is ignored and no second like request is started.
            if (listener != null && !dynamics.contains(d)) {
                dynamics.add(d);
                listener.onHotCheck(CircleDynamicAdapter.this, buttonView, d);
            }
        }
    };

    private final View.OnClickListener portraitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged-out users get the login prompt instead of a profile, so the id comparison
            // below only runs when a session exists.
            if (!Session.isLoggedIn(account)){
                AccountFlow.promptLogin(activity);
            }else{
                // The tag is stored under the iv_portrait key only for CircleDynamic rows. Photo
                // rows set no click listener on the portrait, so they never reach here.
                CircleDynamic cd = (CircleDynamic) v.getTag(R.id.iv_portrait);
                // Tapping your own portrait opens the personal settings screen; any other poster
                // opens that user's profile.
                if (Session.getUserId(account).equals(cd.getUserId())) {
                    Intent intent = new Intent(activity, PersonalInfoSetActivity.class);
                    activity.startActivity(intent);
                } else {
                    Navigator.openUserProfile(activity, account, cd.getUserId(), cd.getUserName());
                }
            }
        }
    };

    /**
     * Clears the shared list and rebuilds it with photos first, then dynamics, so pending uploads
     * always sit above the feed; a null or empty argument just adds nothing.
     */
    public void setData(List<CircleDynamic> items, List<AlbumPhoto> photos) {
        this.items.clear();
        if (photos != null && !photos.isEmpty()) {
            this.items.addAll(photos);
        }
        if (items != null){
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void addPhotosFirst(List<AlbumPhoto> photos) {
        // Inserts at index 0 so new photos appear above everything, which matches the order
        // setData would produce.
        this.items.addAll(0, photos);
        notifyDataSetChanged();
    }

    public void appendDynamics(List<CircleDynamic> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever items are added in front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is given; the holder then caches its
        // child views so later binds skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_dynamic, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.iv);
            holder.portraitContainer = convertView.findViewById(R.id.iv_portrait);
            holder.portraitIcon = (ImageView) holder.portraitContainer.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.replyCountView = (TextView) convertView.findViewById(R.id.tv_reply);
            holder.descView = (TextView) convertView.findViewById(R.id.tv_des);
            holder.hotCountView = (TextView) convertView.findViewById(R.id.tv_hot_count);
            holder.hotCheckBox = (CheckBox) convertView.findViewById(R.id.cb_hot);
            holder.replyIconView = (TextView) convertView.findViewById(R.id.icon_reply);
            holder.image.setLayoutParams(imageLayoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Parcelable item = items.get(position);
        //user me
        User me = Session.getUser(account);
        String myUserId = null;
        if (me != null) myUserId = me.getUserId();

        if (item instanceof CircleDynamic) {
            CircleDynamic d = (CircleDynamic) item;
            ContactUser contact = null;
            // Name and portrait are looked up in this order: the current user, then a contact,
            // then a circle member, and finally the raw user id with a null portrait URL.
            if (me != null && me.getUserId().equals(d.getUserId())) {
                holder.nameView.setText(me.getUserName());
                ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, me.getUserIconUrl());
            } else {
                contact = ContactRepository.getContact(activity, account, d.getUserId());
                if (contact != null) {
                    holder.nameView.setText(contact.getDisplayName());
                    ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, contact.getUser().getUserIconUrl());
                } else {
                    CircleMember member = circleInfo.findMember(d.getUserId());
                    if (member != null){
                        holder.nameView.setText(member.getMemberNickname());
                        ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, member.getPortraitUrl());
                    }else{
                        holder.nameView.setText(d.getUserId());
                        ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, null);
                    }
                }
            }


            //每个状态的评论个数
            holder.replyCountView.setText(String.valueOf(d.getReplyCount()));
            //每个状态的赞的个数
            holder.hotCountView
                    .setText(activity.getString(R.string.cirlce_hot, d.getPraiseCount()));
            if (TextUtils.isEmpty(d.getDescription())) {
                holder.descView.setVisibility(View.GONE);
            } else {
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(d.getDescription());
            }
            // Stored under a key so the click listener can read the dynamic back without touching
            // the container's plain tag.
            holder.portraitContainer.setTag(R.id.iv_portrait, d);
            holder.portraitContainer.setOnClickListener(portraitClickListener);
            //点赞按钮可见
            holder.hotCheckBox.setVisibility(View.VISIBLE);
            //先移除监听，避免设置选中状态时触发回调
            holder.hotCheckBox.setOnCheckedChangeListener(null);
            holder.hotCheckBox.setTag(d);
            // 非圈子成员或创始人不能赞
            if (circleInfo.isFounderOrMember(myUserId)) {
                holder.hotCheckBox.setEnabled(true);
            } else {
                holder.hotCheckBox.setEnabled(false);
            }
            // Set while no listener is attached, so restoring the saved like state from the model
            // sends no request.
            if (d.isUserPraised()) {
                holder.hotCheckBox.setChecked(true);
            } else {
                holder.hotCheckBox.setChecked(false);
            }
            // Attached again only after the state is set, so only the user's own taps reach
            // checkListener.
            holder.hotCheckBox.setOnCheckedChangeListener(checkListener);
            // 设置日期
            holder.dateView.setText(DateFormatter.formatDisplayTime(activity, d.getCreateTime()));
            // Clears the image first so a recycled row does not show the previous item's picture
            // while the new one loads.
            holder.image.setImageResource(R.color.transparent);
            ImageDisplayHelper.displayActivityLoadingWithListener(activity,
                    holder.image, d.getPhotoUrl(), null);
        } else if (item instanceof AlbumPhoto) {
            AlbumPhoto p = (AlbumPhoto) item;
            if (me != null && me.getUserId().equals(p.getUserId())) {
                holder.nameView.setText(me.getUserName());
                ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, me.getUserIconUrl());
            } else {
                ContactUser contact = ContactRepository.getContact(activity, account, p.getUserId());
                if (contact != null) {
                    holder.nameView.setText(contact.getDisplayName());
                    ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, contact.getUser().getUserIconUrl());
                } else {
                    CircleMember member = circleInfo.findMember(p.getUserId());
                    if (member != null){
                        holder.nameView.setText(member.getMemberNickname());
                        ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, member.getPortraitUrl());
                    }else{
                        holder.nameView.setText(p.getUserId());
                        ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitIcon, null);
                    }
                }
            }


            //每个状态的评论个数
            holder.replyCountView.setText("0");
            //每个状态的赞的个数
            holder.hotCountView
                    .setText(activity.getString(R.string.cirlce_hot, 0));
            if (TextUtils.isEmpty(p.getDescription())) {
                holder.descView.setVisibility(View.GONE);
            } else {
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(p.getDescription());
            }
            // Removes any listener left by an earlier dynamic bound to this recycled row, so
            // tapping a photo row's portrait does nothing.
            holder.portraitContainer.setOnClickListener(null);
            //点赞按钮可见
            holder.hotCheckBox.setVisibility(View.VISIBLE);
            //先移除监听，避免设置选中状态时触发回调
            holder.hotCheckBox.setOnCheckedChangeListener(null);
            // 非圈子成员或创始人不能赞
            if (circleInfo.isFounderOrMember(myUserId)) {
                holder.hotCheckBox.setEnabled(true);
            } else {
                holder.hotCheckBox.setEnabled(false);
            }
            // Photo rows are never liked, so the box is always unchecked and sends nothing.
            holder.hotCheckBox.setChecked(false);
            holder.hotCheckBox.setOnCheckedChangeListener(null);
            // 设置日期
            holder.dateView.setText(DateFormatter.formatDisplayTime(activity, new Date(p.getCreateTime())));
            holder.image.setImageResource(R.color.transparent);
            // A pending upload has a local file path and is shown from that file; it falls back to
            // the remote URL only when no path is set.
            String url = p.getFilePath() == null ? p.getPhotoUrl() : p.getFilePath();
            ImageDisplayHelper.displayActivityLoadingWithListener(activity,
                    holder.image, url, null);
        }
        return convertView;
    }

    /**
     * Caches one row's child views so they are found only once, when the row is inflated.
     */
    private static class ViewHolder {
        ImageView image;
        ImageView portraitIcon;
        TextView nameView;
        TextView dateView;
        TextView replyCountView;
        TextView descView;
        CheckBox hotCheckBox;
        TextView replyIconView;
        TextView hotCountView;
        View portraitContainer;
    }

    public void removeItem(String userId) {
        if (items != null) {
            CircleDynamic old = null;
            for (int i = 0; i < items.size(); i++) {
            }
            if (old != null) {
                items.remove(old);
                notifyDataSetChanged();
            }
        }
    }

    public void replaceFirst(CircleDynamic d) {
        if (items != null) {
            CircleDynamic old = null;
            for (int i = 0; i < items.size(); i++) {
            }
            if (old != null) {
                items.remove(0);
                items.add(0, d);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Lets the dynamic be reported again, and redraws the rows so the checkbox and like count show
     * the model's new values.
     */
    public void removeDynamic(CircleDynamic d) {
        dynamics.remove(d);
        notifyDataSetChanged();
    }

}
