/*
 * Adapts a list of Movement items to one of two row layouts, chosen once by viewType. Recommend
 * rows have a full-width 2:1 cover; collect rows have a smaller image. The static bind methods
 * fill a ViewHolder and can also be called from outside this adapter. Clicks on ll_collect reach
 * the inherited onClick, which finds the Movement in the plain tag set here and calls
 * toggleCollect. The result comes back through onCollectChanged, which redraws the list.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MovementTextUtils;
import com.zebra.paoyou.R;
import app.settings.SettingsApi;
import app.util.ToastUtil;
import app.data.session.Navigator;
import app.data.session.Session;

import java.util.List;

public class MovementRecommendAdapter extends MovementCollectTask.BaseCollectAdapter {

    /**
     * Any value other than TYPE_RECOMMEND uses the collect layout.
     */
    public static final int TYPE_RECOMMEND = 1;
    public static final int TYPE_COLLECT = 2;

    private final Activity activity;
    private final SettingsApi settings;
    private final List<Movement> movements;
    private ListView listView;

    private int viewType;
    private final FrameLayout.LayoutParams layoutParams;

    public MovementRecommendAdapter(Activity activity, SettingsApi settings, ListView listView, List<Movement> movements, int viewType) {
        super(activity);
        this.activity = activity;
        this.settings = settings;
        this.movements = movements;
        this.listView = listView;
        int width = ToastUtil.getScreenWidth(activity);
        // Cover size for recommend rows is the full screen width by width * 176 / 352, which is
        // half the width. A 1080 px screen gives 1080 x 540.
        this.layoutParams = new FrameLayout.LayoutParams(width, width * 176 / 352);
        this.viewType = viewType;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Fills a recommend row. littleImage picks the _little or _middle image suffix, and the
     * message uses buildFullDescription.
     */
    public static void bindRecommendView(Activity activity, ViewHolder holder, Movement current, View.OnClickListener clickListener, boolean littleImage) {
        holder.titleView.setText(current.getActivityName());

        // Visibility is set for every item, so a recycled row never keeps the previous item's type
        // text when this one has none.
        if (!TextUtils.isEmpty(current.getActivityClassName())) {
            holder.typeView.setText(current.getActivityClassName());
            holder.typeView.setVisibility(View.VISIBLE);
        } else {
            holder.typeView.setVisibility(View.GONE);
        }

        holder.collectCountView.setText(String.valueOf(current.getCollectionTimes()));
        SettingsApi settings = Navigator.getSession(activity);
        // The collect button is live only when the user is logged in: the Movement goes into the
        // plain tag, where the inherited onClick looks for it. When logged out, the tag and
        // listener are cleared so a recycled row cannot toggle the previous item, and the icon
        // shows the not-collected state.
        if (Session.isLoggedIn(settings)) {
            if (current.isCollected()) {
                holder.collectIcon.setImageResource(R.drawable.icon_collect_down);
            } else {
                holder.collectIcon.setImageResource(R.drawable.icon_collect_up);
            }
            holder.collectLayout.setTag(current);
            holder.collectLayout.setOnClickListener(clickListener);
        } else {
            holder.collectIcon.setImageResource(R.drawable.icon_collect_up);
            holder.collectLayout.setTag(null);
            holder.collectLayout.setOnClickListener(null);
        }
        holder.messageView.setText(MovementTextUtils.buildFullDescription(activity, current));
        String url = current.getHomeImgUrl();
        // An empty URL, or one already ending in _small, is passed on unchanged. Any other URL
        // gets the size suffix.
        if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
            if (littleImage) {
                url = url.concat("_little");
            } else {
                url = url.concat("_middle");
            }
        }
        ImageDisplayHelper.displayActivityLoadingWithListener(activity, holder.iconView, url, null);

        Spanned text = MovementTextUtils.buildPriceText(activity, current);
        holder.feeView.setText(text);
    }

    /**
     * Same as bindRecommendView except that the message comes from buildDescriptionNoSignup.
     */
    public static void bindCollectView(Activity activity, ViewHolder holder, Movement current, View.OnClickListener clickListener, boolean littleImage) {
        holder.titleView.setText(current.getActivityName());
        if (!TextUtils.isEmpty(current.getActivityClassName())) {
            holder.typeView.setText(current.getActivityClassName());
            holder.typeView.setVisibility(View.VISIBLE);
        } else {
            holder.typeView.setVisibility(View.GONE);
        }

        holder.collectCountView.setText(String.valueOf(current.getCollectionTimes()));
        SettingsApi settings = Navigator.getSession(activity);
        if (Session.isLoggedIn(settings)) {
            if (current.isCollected()) {
                holder.collectIcon.setImageResource(R.drawable.icon_collect_down);
            } else {
                holder.collectIcon.setImageResource(R.drawable.icon_collect_up);
            }
            holder.collectLayout.setTag(current);
            holder.collectLayout.setOnClickListener(clickListener);
        } else {
            holder.collectIcon.setImageResource(R.drawable.icon_collect_up);
            holder.collectLayout.setTag(null);
            holder.collectLayout.setOnClickListener(null);
        }
        holder.messageView.setText(MovementTextUtils.buildDescriptionNoSignup(activity, current));
        String url = current.getHomeImgUrl();
        if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
            if (littleImage) {
                url = url.concat("_little");
            } else {
                url = url.concat("_middle");
            }
        }

        ImageDisplayHelper.displayActivityLoadingWithListener(activity, holder.iconView, url, null);
        holder.feeView.setText(MovementTextUtils.buildPriceText(activity, current));
    }


    @Override
    protected void onOtherClick(View view) {
        if (view.getId() == R.id.iv_portrait) {
            Movement movement = (Movement) view.getTag(R.id.iv_portrait);
            if (!TextUtils.isEmpty(movement.getPublisherUserId())) {
                Navigator.openUserProfile(activity, settings, movement.getPublisherUserId(), movement.getPublisherName());
            }
        }
    }

    @Override
    public int getCount() {
        return movements.size();
    }

    @Override
    public Object getItem(int position) {
        return movements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (viewType == TYPE_RECOMMEND) {
            return getRecommendView(position, convertView, parent);
        } else {
            return getCollectView(position, convertView, parent);
        }

    }


    private View getRecommendView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_movement_recommend, null);
            // The holder is built once per inflated row, with the 2:1 cover params, and reused
            // through the view's tag.
            holder = new ViewHolder(convertView, layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Movement current = movements.get(position);
        // Recommend rows use the _middle image; collect rows below use _little.
        bindRecommendView(activity, holder, current, this, false);

        return convertView;
    }

    private View getCollectView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_movement_collect, null);
            // No layout params here, so collect rows keep the image size set in their layout.
            holder = new ViewHolder(convertView, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Movement current = movements.get(position);
        bindCollectView(activity, holder, current, this, true);

        return convertView;
    }

    /**
     * Caches a row's child views, each found once per inflated row. A view missing from a layout
     * stays null, and the bind methods expect the ones they use to exist.
     */
    public static class ViewHolder {


        public TextView collectCountView;
        public View collectLayout;
        ImageView collectIcon;

        ImageView iconView;
        TextView titleView;
        TextView messageView;
        TextView feeView;
        TextView typeView;//活动类型

        public ViewHolder(View convertView, FrameLayout.LayoutParams layoutParams) {
            titleView = (TextView) convertView.findViewById(R.id.tv_title);
            // A layout may name its title view tv_title or tv_theme; the second is tried when the
            // first is missing.
            if (titleView == null) {
                titleView = (TextView) convertView.findViewById(R.id.tv_theme);
            }
            messageView = (TextView) convertView.findViewById(R.id.tv_movement_msg);
            feeView = (TextView) convertView.findViewById(R.id.tv_fee);
            iconView = (ImageView) convertView.findViewById(R.id.iv);

            typeView = (TextView) convertView.findViewById(R.id.tv_type);
            collectCountView = (TextView) convertView.findViewById(R.id.tv_collect);
            collectLayout = convertView.findViewById(R.id.ll_collect);
            collectIcon = (ImageView) convertView.findViewById(R.id.iv_collect);

            if (layoutParams != null) {
                iconView.setLayoutParams(layoutParams);
            }
        }


    }


}
