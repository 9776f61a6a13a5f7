/*
 * Renders a list of Movement rows in one of five modes, fixed at construction. On first inflation
 * getView picks a layout for the mode, and on every call it picks a binder for the mode.
 * ViewHolder looks up every view id at once, so a binder should only touch views that exist in its
 * mode's layout. In post and manage modes, each row button carries its movement as a tag. onClick
 * then passes the movement to the optional OnMovementActionListener, except for the edit icon,
 * which opens PostMovementActivity itself.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.Movement;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.MovementTextUtils;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;

import java.util.List;

public class MovementAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Used to inflate rows, read colors and strings, and as the context when the edit icon opens
     * the edit screen.
     */
    private final Activity activity;
    /**
     * The caller's list is held by reference, so a caller that changes it must call
     * notifyDataSetChanged for the rows to refresh.
     */
    private final List<Movement> movements;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_POST = 1;
    public static final int MODE_NOTICE = 2;
    public static final int MODE_MANAGE = 3;
    public static final int MODE_SEARCH = 4;

    /**
     * Final, because the layout is chosen only when a row is first inflated, and a recycled row
     * must still match the binder chosen on later calls.
     */
    private final int mode;
    /**
     * May stay null; onClick checks it before each callback, so button taps then do nothing.
     */
    private OnMovementActionListener listener;
    /**
     * Request code passed when the edit icon opens PostMovementActivity.
     */
    private static final int REQUEST_CODE_EDIT = 100;
    /**
     * ImageView.setAlpha(int) takes 0 to 255, so 255 draws the cover fully opaque.
     */
    private static final int ALPHA_OPAQUE = 255;
    // Alpha for canceled or expired movements
    private static final int ALPHA_FADED = 150;

    /**
     * The default mode, MODE_NORMAL, is rendered by bindOther, not bindNormal.
     */
    public MovementAdapter(Activity activity, List<Movement> data) {
        this(activity, data, MODE_NORMAL);
    }

    public void setListener(OnMovementActionListener listener) {
        this.listener = listener;
    }

    public MovementAdapter(Activity activity, List<Movement> data, int mode) {
        this.activity = activity;
        this.movements = data;
        this.mode = mode;
    }

    /**
     * Receives the movement stored in the tag of whichever post-mode button was tapped.
     */
    public interface OnMovementActionListener {
        void onEdit(Movement movement);
        void onSee(Movement movement);
        void onCheck(Movement movement);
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
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // MODE_NORMAL and MODE_NOTICE share one layout but use different binders below.
            if (mode == MODE_SEARCH) {
                convertView = View.inflate(activity, R.layout.item_movement_search, null);
            } else if (mode == MODE_POST || mode == MODE_MANAGE) {
                convertView = View.inflate(activity, R.layout.item_movement_i_post, null);
            } else {
                convertView = View.inflate(activity, R.layout.item_movement_mes, null);
            }
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mode == MODE_POST || mode == MODE_MANAGE) {
            bindPost(holder, movements.get(position));
        } else if (mode == MODE_NOTICE) {
            bindNormal(holder, movements.get(position));
        } else if (mode == MODE_SEARCH) {
            // No settings are passed because bindSearch never reads that argument.
            bindSearch(activity, holder, movements.get(position), null);
        } else {
            bindOther(holder, movements.get(position));
        }
        return convertView;
    }

    /**
     *  设置封面、title、显示时间
     * @param activity Activity Object
     * @param holder ViewHolder Object
     * @param movement Movement Object
     */
    private static void bindCommonFields(Activity activity, ViewHolder holder, Movement movement) {
        ImageDisplayHelper.displayActivityLoading(activity, holder.ivCover, movement.getHomeImgUrl(),
                R.drawable.activity_default_loading);
        holder.tvTitle.setText(movement.getTheme());
        // The displayed date is a range built from the movement's start and end times.
        String formatTime = MatchTextFormatter.formatTimeRange(activity, movement.getStartingTime(), movement.getEndTime());
        holder.tvDate.setText(formatTime);
    }

    /**
     * Binder for MODE_NOTICE. Status 3 shows the expired marker and the status text in grey.
     * Expired without status 3 is grey with no marker. Anything else is drawn in normal colors.
     */
    private void bindNormal(ViewHolder holder, Movement movement) {
        // Starts faded, and only the active branch raises the cover to full opacity.
        int alpha = ALPHA_FADED;
        bindCommonFields(this.activity, holder, movement);
        // Hidden first because a recycled row may still show the status text of an earlier item.
        holder.tvStatus.setVisibility(View.GONE);
        if (movement.getActivityStatus() == 3) {
            holder.ivExpired.setVisibility(View.VISIBLE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(movement.getStatusText(activity));
        } else if (movement.isExpired()) {
            holder.ivExpired.setVisibility(View.GONE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
        } else {
            holder.ivExpired.setVisibility(View.GONE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_deep_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_black));
            alpha = ALPHA_OPAQUE;
        }
        holder.ivCover.setAlpha(alpha);
    }

    /**
     * Binder for MODE_NORMAL. Unlike bindNormal, it never shows status text, and it greys status 2
     * rows the same way it greys expired ones.
     */
    private void bindOther(ViewHolder holder, Movement movement) {
        int alpha = ALPHA_FADED;
        bindCommonFields(this.activity, holder, movement);
        holder.tvStatus.setVisibility(View.GONE);
        if (movement.getActivityStatus() == 3) {
            holder.ivExpired.setVisibility(View.VISIBLE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
        } else if (!movement.isExpired() && movement.getActivityStatus() != 2) {
            holder.ivExpired.setVisibility(View.GONE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_deep_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_black));
            alpha = ALPHA_OPAQUE;
        } else {
            holder.ivExpired.setVisibility(View.GONE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
        }
        holder.ivCover.setAlpha(alpha);
    }

    /**
     * Builds a new ViewHolder on every call, with no caching, so the view must contain the
     * search-layout ids that bindSearch writes to.
     */
    public static void bindView(Activity activity, View view, Movement movement) {
        bindSearch(activity, new ViewHolder(view), movement, null);
    }

    /** Binds the common fields with default colors */
    public static void bindSimple(Activity activity, ViewHolder holder, Movement movement) {
        bindCommonFields(activity, holder, movement);
        // Status and marker are hidden explicitly because a recycled row may have left them
        // visible.
        holder.tvStatus.setVisibility(View.GONE);
        holder.ivExpired.setVisibility(View.GONE);
        holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_deep_gery));
        holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_black));
    }

    /**
     * 绑定Search要展示的视图布局
     * @param activity Activity object
     * @param holder ViewHolder object
     * @param movement Movement object
     * @param settings SettingsApi object
     */
    public static void bindSearch(Activity activity, ViewHolder holder, Movement movement, SettingsApi settings) {
        // The settings argument is not read, and the collect icon is always hidden.
        holder.tvTheme.setText(movement.getTheme());
        ImageDisplayHelper.displayActivityLoading(activity, holder.ivCover, movement.getHomeImgUrl(),
                R.drawable.activity_default_loading);
        holder.tvMovementMsg.setText(MovementTextUtils.buildSignupText(activity, movement));

        holder.ivCollect.setVisibility(View.GONE);

        Spanned text = MovementTextUtils.buildPriceText(activity, movement);
        holder.tvFee.setText(text);
    }

    private void bindPost(ViewHolder holder, Movement movement) {
        // Binder for MODE_POST and MODE_MANAGE. It first resets every view to the active look,
        // then one branch adjusts that look and the button flags.
        bindCommonFields(this.activity, holder, movement);

        holder.llBottom.setVisibility(View.VISIBLE);
        holder.ivLine.setVisibility(View.VISIBLE);
        holder.ivExpired.setVisibility(View.GONE);
        holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_deep_gery));
        holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_black));
        holder.tvStatus.setVisibility(View.GONE);
        holder.ivRight.setVisibility(View.GONE);
        holder.ivEditMovement.setVisibility(View.VISIBLE);
        int alpha = ALPHA_OPAQUE;
        // All button flags start false, so each branch turns on only the buttons that apply to its
        // state.
        boolean showSee = false;
        boolean showCheck = false;
        boolean seeEnabled = false;
        boolean checkEnabled = false;
        // The tag is cleared during binding and set to the current movement at the end.
        holder.btEdit.setTag(null);

        // Order matters: status 3, then status 2, then a pending post status, then expiry, then
        // the active case. For example, an expired status 3 row takes this branch and never
        // reaches the expired branch.
        if (movement.getActivityStatus() == 3) {
            holder.btEdit.setText(R.string.i_bt_edit);
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(movement.getStatusText(activity));
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            // For expired rows, this text replaces the edit label just set.
            if (movement.isExpired()) {
                holder.btEdit.setText(R.string.i_bt_edit_date_publish);
            }
            alpha = ALPHA_FADED;
        } else if (movement.getActivityStatus() == 2) {
            holder.btEdit.setText(R.string.more);
            holder.ivEditMovement.setVisibility(View.GONE);
            if (movement.isExpired()) {
                holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
                holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
                holder.btEdit.setText(R.string.i_bt_edit_date_publish);
                seeEnabled = true;
                showSee = true;
                alpha = ALPHA_FADED;
            } else {
                // An active status 2 row shows a visible but disabled check button and a disabled
                // edit button, because showSee stays false.
                seeEnabled = true;
                showCheck = true;
            }
        } else if (movement.getPostStatus() != null) {
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.ivEditMovement.setVisibility(View.GONE);
            holder.btEdit.setText(R.string.more);

            if (ActivityObject.PostStatus.POSTING == movement.getPostStatus()) {
                holder.tvStatus.setText(R.string.status_is_posting);
            } else if (ActivityObject.PostStatus.FAILED == movement.getPostStatus()) {
                // Only a failed post that is locked enables the see button.
                if (movement.isLocked()) {
                    holder.tvStatus.setText(R.string.status_modify_fail);
                    seeEnabled = true;
                    showSee = true;
                } else {
                    holder.tvStatus.setText(R.string.status_fail);
                }
            } else {
                holder.tvStatus.setText("");
            }
            showCheck = true;
        } else if (movement.isExpired()) {
            holder.ivExpired.setVisibility(View.VISIBLE);
            holder.ivEditMovement.setVisibility(View.GONE);
            holder.tvDate.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.tvTitle.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.btEdit.setText(R.string.i_bt_edit_date_publish);
            seeEnabled = true;
            showSee = true;
            // The check button is shown for expired rows only in manage mode, and it is disabled
            // there.
            showCheck = (mode == MODE_MANAGE);
            alpha = ALPHA_FADED;
        } else {
            holder.tvStatus.setVisibility(View.GONE);
            holder.tvStatus.setText("");
            holder.btEdit.setText(R.string.more);

            checkEnabled = true;
            showCheck = true;
            seeEnabled = true;
            showSee = true;
         }
        //bts visible
        if (mode == MODE_MANAGE) {
            holder.btEdit.setVisibility(View.GONE);
            holder.ivEditMovement.setVisibility(View.GONE);
        } else {
            holder.btEdit.setVisibility(View.VISIBLE);
            // The edit button's enabled state follows showSee. When it is off, the edit icon is
            // hidden too.
            if (showSee) {
                holder.btEdit.setTextColor(activity.getResources().getColor(R.color.text_color_green));
                holder.btEdit.setEnabled(true);
            } else {
                holder.ivEditMovement.setVisibility(View.GONE);
                holder.btEdit.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
                holder.btEdit.setEnabled(false);
            }
        }
        // Only the see button's enabled state and color change here; its visibility is never set
        // in this method.
        if (seeEnabled) {
            holder.btSee.setTextColor(activity.getResources().getColor(R.color.text_color_green));
            holder.btSee.setEnabled(true);
        } else {
            holder.btSee.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
            holder.btSee.setEnabled(false);
        }
        //set visibility for btnCheck
        if (showCheck) {
            holder.btCheck.setVisibility(View.VISIBLE);
            if (checkEnabled) {
                holder.btCheck.setTextColor(activity.getResources().getColor(R.color.text_color_green));
                holder.btCheck.setEnabled(true);
            } else {
                holder.btCheck.setTextColor(activity.getResources().getColor(R.color.text_color_gery));
                holder.btCheck.setEnabled(false);
            }
        } else {
            holder.btCheck.setVisibility(View.GONE);
        }

        holder.ivCover.setAlpha(alpha);
        // Listeners and tags are set on every bind, so a recycled button always reports the
        // movement of its current row.
        holder.btEdit.setOnClickListener(this);
        holder.btEdit.setTag(movement);
        holder.btSee.setOnClickListener(this);
        holder.btSee.setTag(movement);
        holder.btCheck.setOnClickListener(this);
        holder.btCheck.setTag(movement);
        holder.ivEditMovement.setOnClickListener(this);
        holder.ivEditMovement.setTag(movement);
        // The count text depends on the mode. In manage mode, or when the check button is hidden,
        // the full-count string is used. Otherwise counts above 999 use the brief string: 1200
        // uses i_bt_see_bief, and 999 uses i_bt_see.
        if (mode == MODE_MANAGE || !showCheck) {
            holder.btSee.setText(this.activity.getString(R.string.i_bt_see, movement.getSignUpNumber()));
        } else {
            if (movement.getSignUpNumber() > 999) {
                String text = this.activity.getString(R.string.i_bt_see_bief, movement.getSignUpNumber());
                holder.btSee.setText(text);
            } else {
                String text = this.activity.getString(R.string.i_bt_see, movement.getSignUpNumber());
                holder.btSee.setText(text);
            }
        }
    }

    /**
     * Fields whose id is missing from the inflated layout stay null, because findViewById returns
     * null for absent ids.
     */
    public static class ViewHolder {
        TextView tvTitle;
        TextView tvDate;
        TextView tvStatus;
        ImageView ivCover;
        ImageView ivExpired;
        ImageView ivLine;
        public ImageView ivCollect;
        ImageView ivRight;
        ImageView ivEditMovement;
        LinearLayout llBottom;
        Button btSee;
        Button btEdit;
        Button btCheck;
        TextView tvTheme, tvMovementMsg, tvFee;

        public ViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvStatus = (TextView) view.findViewById(R.id.tv_activity_status);
            ivCover = (ImageView) view.findViewById(R.id.iv_cover);
            // Falls back to the iv_icon inside iv_portrait when the layout has no iv_cover.
            if (ivCover == null && view.findViewById(R.id.iv_portrait) != null) {
                ivCover = (ImageView) view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
            }
            ivLine = (ImageView) view.findViewById(R.id.iv_h_line);
            ivExpired = (ImageView) view.findViewById(R.id.iv_expired);
            llBottom = (LinearLayout) view.findViewById(R.id.ll_bottom);
            btSee = (Button) view.findViewById(R.id.bt_see);
            btEdit = (Button) view.findViewById(R.id.bt_edit);
            btCheck = (Button) view.findViewById(R.id.bt_check);
            tvTheme = (TextView) view.findViewById(R.id.tv_theme);
            tvMovementMsg = (TextView) view.findViewById(R.id.tv_movement_msg);
            tvFee = (TextView) view.findViewById(R.id.tv_fee);
            ivCollect = (ImageView) view.findViewById(R.id.iv_collect);
            ivRight = (ImageView) view.findViewById(R.id.iv_right);
            ivEditMovement = (ImageView) view.findViewById(R.id.iv_edit_movement);

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id and reads the movement that getView last stored in the view's
        // tag.
        if (v.getId() == R.id.bt_edit) {
            Movement movement = (Movement) v.getTag();
            if (listener != null) {
                listener.onEdit(movement);
            }
        } else if (v.getId() == R.id.bt_see) {
            Movement movement = (Movement) v.getTag();
            if (listener != null) {
                listener.onSee(movement);
            }
        } else if (v.getId() == R.id.bt_check) {
            Movement movement = (Movement) v.getTag();
            if (listener != null) {
                listener.onCheck(movement);
            }
        } else if (v.getId() == R.id.iv_edit_movement) {
            Movement movement = (Movement) v.getTag();
            // The edit icon skips the listener and opens PostMovementActivity directly with this
            // adapter's request code.
            PostMovementActivity.startFromActivity(this.activity, movement, true, this.activity.getString(R.string.movement_edit), REQUEST_CODE_EDIT);
        }
    }

}
