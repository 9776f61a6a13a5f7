/*
 * Binds a list of Movement objects into item views that show a title, cover image, type label,
 * time or price text, collect count and collect state. createItemHolder inflates one of two
 * layouts depending on displayType and caches a MovementItemViewHolder on the view. bindHolder
 * finds the movement for a position and hands it to the static fillMovementViews, which
 * bindMovement also uses for views outside the adapter. copyMovementView copies what one item view
 * already shows into another. In circular mode positions wrap around the list so scrolling has no
 * end, and collect changes update the movement and redraw every item.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.CollectionStatus;
import com.zebra.android.bo.Movement;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.MovementTextUtils;
import app.settings.SettingsApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.util.ToastUtil;
import com.zebra.paoyou.R;

import java.util.List;

public class MovementListAdapter extends MovementCollectTask.RecyclerCollectAdapter {

    /**
     * Values for displayType: MODE_SAME_TYPE selects the same-type layout, and MODE_PRICE replaces
     * the time range with a price-based description; any other value gets the small recommend
     * layout and the time range.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SAME_TYPE = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_PRICE = 3;
    private final Activity activity;
    private final SettingsApi session;
    private final List<Movement> movements;
    /**
     * Built once in the constructor and set on the cover image of every holder that
     * createItemHolder makes.
     */
    private final FrameLayout.LayoutParams itemLayoutParams;

    /**
     * When true, getItemCount reports an effectively unbounded count and getMovement wraps
     * positions back into the list.
     */
    private final boolean circular;
    private final boolean useSmallImage;
    private final int displayType;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int itemType) {
        // The cast holds because createItemHolder only returns MovementItemViewHolder instances;
        // itemType here is really the adapter position.
        bindHolder((MovementViewHolder) viewHolder, itemType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    /**
     * Delegates with useSmallImage false, so images load as the "_middle" variant.
     */
    public MovementListAdapter(Activity c, SettingsApi session, List<Movement> movements, boolean circular, int displayType) {
        this(c, session, movements, circular, false, displayType);
    }

    public MovementListAdapter(Activity c, SettingsApi session, List<Movement> movements, boolean circular, boolean useSmallImage, int displayType) {
        super(c);
        this.activity = c;
        this.session = session;
        this.movements = movements;
        this.circular = circular;
        this.useSmallImage = useSmallImage;
        this.displayType = displayType;
        // Each item's cover image is half the screen width with a 4:3 aspect, e.g. a 1080-pixel
        // screen gives 540 x 405.
        int width = ToastUtil.getScreenWidth(activity) / 2;
        int height = width * 3 / 4;
        this.itemLayoutParams = new FrameLayout.LayoutParams(width, height);
    }

    @Override
    public int getItemViewType(int i) {
        // Returns the superclass type unchanged; createItemHolder ignores the type and picks its
        // layout from displayType alone.
        return super.getItemViewType(i);
    }

    public MovementViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View view = View.inflate(activity, displayType == MODE_SAME_TYPE ? R.layout.item_movement_same_typel : R.layout.item_movement_recommend_small, null);
        MovementItemViewHolder tag = new MovementItemViewHolder(view, itemLayoutParams);
        // The holder is stored under the layout id as a keyed tag, so copyMovementView can find it
        // again and the plain tag stays free for the Movement set in bindHolder.
        view.setTag(R.layout.item_movement_recommend_small, tag);
        // Item clicks go to this adapter, and onOtherClick reads the Movement from the view's
        // plain tag.
        view.setOnClickListener(this);
        return tag;
    }

    public void bindHolder(MovementViewHolder viewHolder, int position) {
        Movement movement = getMovement(position);
        // Must be set before or alongside binding so a click on this view opens the movement now
        // shown, not the one a recycled view held before.
        viewHolder.itemView.setTag(movement);
        fillMovementViews(activity, (MovementItemViewHolder) viewHolder, movement, this, this.useSmallImage, this.displayType);
    }

    /**
     * Builds a new holder on each call and passes no layout params, so the image keeps its layout
     * size; MODE_DEFAULT means the message always shows the time range.
     */
    public static void bindMovement(Activity c, View view, Movement movement, View.OnClickListener onClickListener, boolean useSmallImage) {
        MovementItemViewHolder tag = new MovementItemViewHolder(view, null);
        fillMovementViews(c, tag, movement, onClickListener, useSmallImage, MODE_DEFAULT);
    }

    /**
     * Every one of the holder's views is overwritten on each call, so a recycled holder keeps
     * nothing from its previous movement.
     */
    public static void fillMovementViews(Activity c, MovementItemViewHolder holder, Movement movement, View.OnClickListener onClickListener, boolean useSmallImage, int displayType) {
        holder.title.setText(movement.getTheme());
        String src = movement.getHomeImgUrl();
        // Request a resized variant of the image unless the URL already points to the small one
        if (!TextUtils.isEmpty(src) && !src.endsWith("_small")) {
            // For example, a URL ending "a.jpg" becomes "a.jpg_little" with useSmallImage and
            // "a.jpg_middle" without; an empty URL is passed on unchanged.
            if (useSmallImage) {
                src = src + "_little";
            } else {
                src = src + "_middle";
            }
        }

        ImageDisplayHelper.displayActivityLoading(c, holder.icon, src, R.drawable.activity_default_loading);
        // The type label is hidden when this movement has no class name, so a recycled view does
        // not keep the label of an earlier movement.
        if (!TextUtils.isEmpty(movement.getActivityClassName())) {
            holder.type.setText(movement.getActivityClassName());
            holder.type.setVisibility(View.VISIBLE);
        } else {
            holder.type.setVisibility(View.GONE);
        }

        if (displayType == MODE_PRICE) {
            holder.msg.setText(MovementTextUtils.buildDescriptionNoSignup(c, movement));
        } else {
            String desc = MatchTextFormatter.formatTimeRange(c, movement.getStartingTime(), movement.getEndTime());
            holder.msg.setText(desc);
        }

        holder.count.setText(String.valueOf(movement.getCollectionTimes()));
        // Only logged-in users see their real collect state; otherwise the up icon is shown and
        // the layout's tag is cleared, so it carries no movement, while the listener is still
        // attached.
        if (Session.isLoggedIn(Navigator.getSession(c))) {
            if (movement.isCollected()) {
                holder.collectIcon.setImageResource(R.drawable.icon_collect_down);
            } else {
                holder.collectIcon.setImageResource(R.drawable.icon_collect_up);
            }

            holder.collectLayout.setTag(movement);
        } else {
            holder.collectIcon.setImageResource(R.drawable.icon_collect_up);
            holder.collectLayout.setTag(null);
        }

        holder.collectLayout.setOnClickListener(onClickListener);
        Spanned text = MovementTextUtils.buildPriceText(c, movement);
        holder.fee.setText(text);
    }

    /**
     * Reuses the holder cached on each view, or creates and caches one. Text and drawables are
     * copied as they are, so no image is reloaded. Unlike fillMovementViews, the click listener is
     * attached only for a logged-in user.
     */
    public static void copyMovementView(Activity c, View view, View view1, View.OnClickListener onClickListener) {
        MovementItemViewHolder to = (MovementItemViewHolder) view1.getTag(R.layout.item_movement_recommend_small);
        if (to == null) {
            to = new MovementItemViewHolder(view1, null);
            view1.setTag(R.layout.item_movement_recommend_small, to);
        }

        MovementItemViewHolder from = (MovementItemViewHolder) view.getTag(R.layout.item_movement_recommend_small);
        if (from == null) {
            from = new MovementItemViewHolder(view, null);
            view.setTag(R.layout.item_movement_recommend_small, from);
        }

        to.title.setText(from.title.getText());
        to.icon.setImageDrawable(from.icon.getDrawable());
        to.type.setText(from.type.getText());
        to.type.setVisibility(from.type.getVisibility());
        to.msg.setText(from.msg.getText());
        to.count.setText(from.count.getText());
        to.collectIcon.setImageDrawable(from.collectIcon.getDrawable());
        to.collectLayout.setTag(from.collectLayout.getTag());
        if (Session.isLoggedIn(Navigator.getSession(c))) {
            to.collectLayout.setOnClickListener(onClickListener);
        } else {
            to.collectLayout.setOnClickListener(null);
        }

        to.fee.setText(from.fee.getText());
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so in circular mode the same movement appears under many
        // ids.
        return i;
    }

    public Movement getMovement(int i) {
        Movement item;
        // In circular mode positions wrap around the list
        if (circular) {
            // For example, with 5 movements position 12 maps to index 2.
            int j = i % movements.size();
            item = movements.get(j);
        } else {
            item = movements.get(i);
        }

        return item;
    }

    @Override
    public int getItemCount() {
        // Circular mode with a non-empty list reports Integer.MAX_VALUE items so scrolling never
        // reaches an end; getMovement wraps each position back into the list.
        return circular && !movements.isEmpty() ? Integer.MAX_VALUE : movements.size();
    }

    @Override
    protected void onOtherClick(View view) {
        // This tag is the Movement that bindHolder stored.
        Movement mvt = (Movement) view.getTag();
        MovementActivity.start(activity, mvt);
    }

    @Override
    public void onCollectChanged(Movement movement, int action, CollectionStatus collectionStatus) {
        // Copies the returned state onto the shared Movement object. The whole list is redrawn
        // because in circular mode one movement can sit at many positions.
        movement.setCollected(collectionStatus.isCollected());
        movement.setCollectionTimes(collectionStatus.getCollectionTimes());
        notifyDataSetChanged();
    }

    public static abstract class MovementViewHolder extends RecyclerView.ViewHolder {
        public MovementViewHolder(View v) {
            super(v);
        }
    }

    public static class MovementItemViewHolder extends MovementViewHolder {
        TextView title;
        TextView type;
        TextView fee;
        TextView msg;
        TextView count;
        public ImageView icon;
        View collectLayout;
        ImageView collectIcon;

        public MovementItemViewHolder(View v, ViewGroup.LayoutParams params) {
            super(v);
            this.title = (TextView) v.findViewById(R.id.tv_title);
            // Layouts name the title view differently, so either id is accepted.
            if (this.title == null)
                this.title = (TextView) v.findViewById(R.id.tv_theme);
            this.type = (TextView) v.findViewById(R.id.tv_type);
            this.count = (TextView) v.findViewById(R.id.tv_collect);
            this.icon = (ImageView) v.findViewById(R.id.iv);
            // Null params, passed by bindMovement and copyMovementView, leave the image at its
            // layout size.
            if (params != null)
                this.icon.setLayoutParams(params);
            this.fee = (TextView) v.findViewById(R.id.tv_fee);
            this.msg = (TextView) v.findViewById(R.id.tv_movement_msg);
            this.collectLayout = v.findViewById(R.id.ll_collect);
            this.collectIcon = (ImageView) v.findViewById(R.id.iv_collect);
        }
    }

}
