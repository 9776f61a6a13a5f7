/*
 * A list adapter that renders a list of circles as rows showing name, member count and icon. When
 * titles are on, it inserts section headers that split the list into circles founded by one user
 * and circles that user only joined. The header logic compares each row with the row before it, so
 * it needs the list ordered with founded circles first. UserCircleActivity orders it that way
 * before notifying the adapter. The target user is the given userId, or the session's user when
 * userId is null.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.data.session.Session;

import app.settings.SettingsApi;

import java.util.List;

class CircleListAdapter extends BaseAdapter {
    private final List<CircleInfo> circles;
    private final Activity activity;
    private final SettingsApi session;
    /**
     * When null, rows are compared against the logged-in session user; otherwise against this user
     * id.
     */
    private String userId;
    private final boolean showOwnCircles;
    /**
     * When false, every row's header bar is hidden and the founder comparisons are skipped.
     */
    private final boolean showTitles;

    public CircleListAdapter(Activity activity, SettingsApi userSession, List<CircleInfo> circles, String userId, boolean showOwnCircles, boolean showTitles) {
        this.circles = circles;
        this.activity = activity;
        this.session = userSession;
        this.userId = userId;
        this.showOwnCircles = showOwnCircles;
        this.showTitles = showTitles;
    }

    @Override
    public int getCount() {
        return circles.size();
    }

    @Override
    public Object getItem(int position) {
        return circles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in the view's tag is reused.
            convertView = LayoutInflater.from(activity).inflate(R.layout.circle_item_brief, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.distanceView = (TextView) convertView.findViewById(R.id.tv_distance);
            holder.memberCountView = (TextView) convertView.findViewById(R.id.tv_membercount);
            holder.portraitView = convertView.findViewById(R.id.iv_portrait);
            // The icon view is looked up inside the portrait container, not in the row root.
            holder.iconView = (ImageView) holder.portraitView.findViewById(R.id.iv_icon);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CircleInfo circle = circles.get(position);
        holder.nameView.setText(circle.getName());
        // The member count is passed as-is and the maximum as a string; the formatted resource is
        // parsed as HTML, so markup in it styles the text.
        Spanned results = Html.fromHtml(activity.getString(R.string.circle_number,
                circle.getMemberCount(), String.valueOf(circle.getMaxCount())));
        holder.memberCountView.setText(results);
        String url = circle.getPortraitUrl();
        ImageDisplayHelper.displayIcon(activity, holder.iconView, url);
        // The title bar and title text are looked up again on every bind rather than only when the
        // row is created.
        holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
        holder.titleLayout.setPadding(0, 10, 0, 10);
        // Header rule: row 0 always shows a header, and a later row shows the "joined" header only
        // at the first non-founded row after a founded one. For example, with [mine, mine, other]
        // the headers are "created" on row 0, none on row 1 and "joined" on row 2. With no founded
        // circles, row 0 shows "joined" and no other row shows a header.
        if (showTitles) {
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            if (userId == null) {
                if (position == 0) {
                    // This branch needs a logged-in session, because the session user id is the
                    // receiver of equals.
                    if (Session.getUserId(session).equals(circle.getFounderId())) {
                        holder.titleView.setText(R.string.title_circle_i_create);
                    } else {
                        holder.titleView.setText(R.string.title_circle_i_join);
                    }
                    holder.titleLayout.setVisibility(View.VISIBLE);
                } else {
                    // Position is greater than 0 here, so the previous row always exists.
                    CircleInfo prevCircle = circles.get(position - 1);
                    if (!Session.getUserId(session).equals(circle.getFounderId()) &&
                            Session.getUserId(session).equals(prevCircle.getFounderId())) {
                        holder.titleView.setText(R.string.title_circle_i_join);
                        holder.titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // Same rule as above, using the user-specific title strings and the given userId.
                if (position == 0) {
                    if (userId.equals(circle.getFounderId())) {
                        holder.titleView.setText(R.string.title_circle_user_create);
                    } else {
                        holder.titleView.setText(R.string.title_circle_user_join);
                    }
                    holder.titleLayout.setVisibility(View.VISIBLE);
                } else {
                    CircleInfo prevCircle = circles.get(position - 1);
                    if (!userId.equals(circle.getFounderId()) &&
                            userId.equals(prevCircle.getFounderId())) {
                        holder.titleView.setText(R.string.title_circle_user_join);
                        holder.titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Recycled views may carry a visible header, so it is hidden explicitly.
            holder.titleLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the row's subviews so a recycled row skips the layout lookups.
     */
    private static final class ViewHolder {
        public TextView nameView;
        public TextView distanceView;
        public TextView memberCountView;
        public TextView titleView;
        public LinearLayout titleLayout;
        public ImageView iconView;
        public View portraitView;
    }
}
