/*
 * Binds each CircleInfo in the caller's list to a recycled circle_item row through
 * CircleViewHolder, and shares that binding through the static bindView. getView inflates a row
 * and stores its holder in the view's tag only when no recycled view is given, then rebinds every
 * field for the position so no values carry over from an earlier row.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.data.session.Session;
import app.settings.SettingsApi;

import java.util.List;

/**
 * This adapter shows the circles list, and a tap on a row opens that circle. The list is held by
 * reference, so the caller must call notifyDataSetChanged after changing it.
 */
public class DetailedCircleListAdapter extends BaseAdapter {
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Requires the row view's tag to hold a CircleInfo. getView in this class never sets
			// one.
			CircleInfo info = (CircleInfo) v.getTag();
			if (Session.isLoggedIn(session)) {
				// When logged in, the member flag is cleared before the circle opens.
				info.setMember(false);
			}

			CircleActivity.start(activity, info);
		}
	};

	private final List<CircleInfo> circles;
	private final Activity activity;
	private final SettingsApi session;
	/**
	 * Compared with equals, so only this exact string clears the text; any other value, null
	 * included, is passed to setText.
	 */
	private static final String NO_DISTANCE = "-1";

	public DetailedCircleListAdapter(Activity a, SettingsApi session, List<CircleInfo> circles) {
		super();
		this.activity = a;
		this.session = session;
		this.circles = circles;
	}
	
	/**
	 * This is static so other lists can bind the same circle_item layout through a
	 * CircleViewHolder.
	 */
	public static void bindView(Activity activity,CircleViewHolder holder,CircleInfo circle) {
		holder.nameView.setText(circle.getName());
		// "-1" means no distance, so the text is cleared; reused rows would otherwise keep the old
		// value.
		if (NO_DISTANCE.equals(circle.getDistance())) {
			holder.distanceView.setText("");
		} else {
			holder.distanceView.setText(circle.getDistance());
		}
		// Member count and capacity are filled into the circle_number string, and the result is
		// parsed as HTML, so the resource may carry markup; the capacity is passed as a string.
		Spanned circleNumberText = Html
				.fromHtml(activity.getString(R.string.circle_number,
						circle.getMemberCount(),
						String.valueOf(circle.getMaxCount())));
		holder.memberCountView.setText(circleNumberText);
		holder.descView.setText(circle.getDescription());
		ImageDisplayHelper.displayIcon(activity, holder.iconView,
				circle.getPortraitThumbnailUrl());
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
		// Ids are positions, so they change whenever the list changes and do not identify a
		// circle.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CircleViewHolder holder = null;
		// Only new rows get a holder. A recycled row's tag must therefore already be a
		// CircleViewHolder, which holds as long as rows come only from this method.
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.circle_item, null);
			holder = new CircleViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CircleViewHolder) convertView.getTag();
		}
		
		CircleInfo circle = circles.get(position);
		bindView(activity, holder, circle);
		return convertView;
	}

	public static class CircleViewHolder {
		public TextView nameView;
		public TextView distanceView;
		public TextView memberCountView;
		public TextView descView;
		public ImageView iconView;
		public View portraitView;

		public CircleViewHolder(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.tv_name);
			distanceView = (TextView) convertView.findViewById(R.id.tv_distance);
			memberCountView = (TextView) convertView.findViewById(R.id.tv_membercount);
			descView = (TextView) convertView.findViewById(R.id.tv_des);
			portraitView = convertView.findViewById(R.id.iv_portrait);
			// The icon is looked up inside the portrait view, so in the layout iv_icon must lie
			// under iv_portrait.
			iconView = (ImageView) portraitView.findViewById(R.id.iv_icon);
		}
	}
}
