/*
 * Lists the user's own matches in item_match_my rows, drawing each in one of three modes fixed at
 * construction. Default mode shows a plain row. Manage mode shows record-result and cancel-apply
 * buttons, or a final result label. Status mode shows a post-status label, a result label, or
 * record-result and cancel buttons. Every mode fills the shared fields through bindCommon and tags
 * the clickable views with the Match. The adapter handles all clicks and routes by view id: the
 * row goes to MatchItemListener.onItemStatusClick and the two buttons go to
 * MatchActionListener.onEdit or onSee, each only when that listener is set.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.Match;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.paoyou.R;

import java.util.List;

public class MyMatchAdapter extends BaseAdapter implements
		OnClickListener, OnLongClickListener {

	private final Activity activity;
	private final List<Match> matches;
	private MatchItemListener itemListener;
	private MatchActionListener actionListener;
	/**
	 * One of the MODE_ constants; any value other than MODE_STATUS or MODE_MANAGE draws as
	 * default.
	 */
	private final int mode;
	
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_STATUS = 1;
	public static final int MODE_MANAGE = 2;
	
	public interface MatchItemListener {
		public void onItemClick(Match match);
		public void onItemStatusClick(Match match, int status);
	}
	
	/**
	 * onEdit receives taps on the edit button and onSee taps on the see button, whatever label
	 * bindManage or bindStatus gave them.
	 */
	public interface MatchActionListener {
		public void onEdit(Match match);
		public void onSee(Match match);
	}
	
	/**
	 * Uses MODE_DEFAULT.
	 */
	public MyMatchAdapter(Activity activity, List<Match> matches) {
		this(activity, matches, MODE_DEFAULT);
	}
	
	public MyMatchAdapter(Activity activity, List<Match> matches, int mode) {
		this.activity = activity;
		this.matches = matches;
		this.mode = mode;
	}
	
	public void setItemListener(MatchItemListener l) {
		itemListener = l;
	}
	
	public void setActionListener(MatchActionListener l) {
		actionListener = l;
	}
	
	@Override
	public int getCount() {
		return matches.size();
	}

	@Override
	public Object getItem(int position) {
		return matches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A holder is created with each new row and kept as its tag, and recycled rows reuse it. The
	 * bind method then overwrites the fields it handles.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MatchViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_match_my, null);
			holder = new MatchViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MatchViewHolder) convertView.getTag();
		}
		
		if (mode == MODE_STATUS) {
			bindStatus(holder, matches.get(position));
		}
		else if (mode == MODE_MANAGE) {
			bindManage(holder, matches.get(position));
		}
		else {
			bindDefault(holder, matches.get(position));
		}
		
		return convertView;
	}
	
	private void bindCommon(MatchViewHolder holder, Match match) {
		// Subject type 1 uses the icon loader, and any other value uses the portrait loader.
		if (match.getSubjectType() == 1) {
			ImageDisplayHelper.displayIcon(activity, holder.iconView, match.getSubjectIconUrl());
		}
		else {
			ImageDisplayHelper.displayPortrait(activity, holder.iconView, match.getSubjectIconUrl());
		}
		holder.titleView.setText(match.getTheme());
		// formatActivityTime takes the whole Match to build the date line.
		String time = MatchTextFormatter.formatActivityTime(activity, match);
		holder.dateView.setText(time);
		// The address follows the area only when non-empty, otherwise the area stands alone.
		if (!TextUtils.isEmpty(match.getAddress()))
			holder.locationView.setText(match.getArea() + " " + match.getAddress());
		else
			holder.locationView.setText(match.getArea());
	}
	
	/**
	 * Only the row area is wired in this mode; button labels and visibility are not set here.
	 */
	private void bindDefault(MatchViewHolder holder, Match match) {
		bindCommon(holder, match);
		holder.clickView.setOnClickListener(this);
		holder.clickView.setTag(match);
		holder.clickView.setOnLongClickListener(this);
	}
	
	private void bindManage(MatchViewHolder holder, Match match) {
		bindCommon(holder, match);
		// status 5 and 6 show the result text instead of the bottom buttons
		if (match.getStatus() == Match.STATUS_FINISHED 
				|| match.getStatus() == Match.STATUS_CANCELED) {
			holder.bottomView.setVisibility(View.GONE);
			holder.resultButton.setVisibility(View.VISIBLE);
			if (match.getStatus() == Match.STATUS_FINISHED) {
				holder.resultButton.setText(R.string.match_status_end);
			}
			else {
				holder.resultButton.setText(R.string.match_status_canceled);
			}
		}
		else {
			holder.bottomView.setVisibility(View.VISIBLE);
			holder.resultButton.setVisibility(View.GONE);
		}
		// In this mode the see button reads record result and the edit button cancel apply, and
		// both are tagged with the match for onClick.
		holder.seeButton.setText(R.string.match_record_result);
		holder.seeButton.setTag(match);
		holder.seeButton.setOnClickListener(this);
		holder.editButton.setText(R.string.match_cancel_apply);
		holder.editButton.setTag(match);
		holder.editButton.setOnClickListener(this);
		
		holder.clickView.setOnClickListener(this);
		holder.clickView.setTag(match);
		holder.clickView.setOnLongClickListener(this);
	}
	
	/**
	 * Visibility is first reset to the normal state (status hidden, buttons shown, result hidden),
	 * so a recycled row never keeps the failed or finished look of its previous item.
	 */
	private void bindStatus(MatchViewHolder holder, Match match) {
		bindCommon(holder, match);
		holder.seeButton.setText(R.string.match_record_result);
		holder.editButton.setText(R.string.match_cancel);
		holder.statusView.setVisibility(View.GONE);
		holder.bottomView.setVisibility(View.VISIBLE);
		holder.resultButton.setVisibility(View.GONE);
		// A non-null post status takes priority over the match status. Only FAILED changes the
		// row, showing the failure label and relabelling the buttons repost and delete; any other
		// post status keeps the defaults. For example, FAILED with status finished still shows the
		// buttons, not the result label.
		if (match.getPostStatus() != null) {
			if (ActivityObject.PostStatus.FAILED == match.getPostStatus()) {
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(R.string.status_fail);
				holder.seeButton.setText(R.string.repost);
				holder.editButton.setText(R.string.match_delete);
			}
		}
		else {
			// Same finished or canceled rule as bindManage, applied only when no post status is
			// set.
			if (match.getStatus() == Match.STATUS_FINISHED 
					|| match.getStatus() == Match.STATUS_CANCELED) {
				holder.bottomView.setVisibility(View.GONE);
				holder.resultButton.setVisibility(View.VISIBLE);
				if (match.getStatus() == Match.STATUS_FINISHED) {
					holder.resultButton.setText(R.string.match_status_end);
				}
				else {
					holder.resultButton.setText(R.string.match_status_canceled);
				}
			}
		}
		
		// Whatever their label, the see and edit buttons carry the match and route to onSee and
		// onEdit.
		holder.seeButton.setTag(match);
		holder.seeButton.setOnClickListener(this);
		holder.editButton.setTag(match);
		holder.editButton.setOnClickListener(this);
		
		holder.clickView.setOnClickListener(this);
		holder.clickView.setTag(match);
		holder.clickView.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so the ids ll_click, bt_edit and bt_see must match those the
		// holder looks up.
		int id = v.getId();
		// A row tap passes the match and its current status to the item listener.
		if (id == R.id.ll_click) {
			Match mStatus = (Match) v.getTag();
			if (itemListener != null)
				itemListener.onItemStatusClick(mStatus, mStatus.getStatus());
		}
		else if (id == R.id.bt_edit) {
			if (actionListener != null)
				actionListener.onEdit((Match) v.getTag());
		}
		else if (id == R.id.bt_see) {
			Match mStatus = (Match) v.getTag();
			if (actionListener != null)
				actionListener.onSee(mStatus);
		}
	}
	
	/**
	 * Returning false reports the long press as not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	/**
	 * Holds the views of one inflated row, looked up once so the bind methods only set their
	 * contents.
	 */
	class MatchViewHolder {
		TextView titleView;
		TextView dateView;
		TextView locationView;
		TextView statusView;
		ImageView iconView;
		ImageView lineView;
		Button editButton;
		Button seeButton;
		Button resultButton;
		View bottomView;
		View clickView;
		
		public MatchViewHolder(View parent) {
			this.titleView = (TextView) parent.findViewById(R.id.tv_title);
			this.dateView = (TextView) parent.findViewById(R.id.tv_date);
			this.locationView = (TextView) parent.findViewById(R.id.tv_location);
			this.statusView = (TextView) parent.findViewById(R.id.tv_status);
			this.iconView = (ImageView) parent.findViewById(R.id.iv_icon);
			this.lineView = (ImageView) parent.findViewById(R.id.iv_h_line);
			this.bottomView = parent.findViewById(R.id.ll_bottom);
			this.clickView = parent.findViewById(R.id.ll_click);
			this.seeButton = (Button) parent.findViewById(R.id.bt_see);
			this.editButton = (Button) parent.findViewById(R.id.bt_edit);
			this.resultButton = (Button) parent.findViewById(R.id.bt_result);
		}
	}
	
}
