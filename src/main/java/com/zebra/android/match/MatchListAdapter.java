/*
 * Shows a list of Match objects, one item_match_list row each. A row holds the theme, type name,
 * area and address, a price or free label, and the full start date and time. Each row keeps a
 * MatchItemHolder as its view tag so recycled rows skip repeated view lookups.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zebra.android.bo.Match;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.paoyou.R;

import java.util.List;

public class MatchListAdapter extends BaseAdapter {
	
	private final Activity activity;
	private final List<Match> matches;
	
	public MatchListAdapter(Activity activity, List<Match> matches) {
		this.activity = activity;
		this.matches = matches;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		return matches.get(position);
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty; getItem and getView index the list directly, so they are
		// reached only with a non-null list.
		return matches == null ? 0 : matches.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MatchItemHolder holder;
		// A new row gets a holder stored as its tag, and a recycled row must already carry one
		// from this adapter.
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_match_list, null);
			holder = new MatchItemHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (MatchItemHolder) convertView.getTag();
		}
		final Match item = matches.get(position);
		holder.titleView.setText(item.getTheme());
		holder.typeView.setText(item.getTypeName());
		// The address is appended after the area only when it is non-empty, so a row reads "Area
		// Street" or just "Area".
		if (!TextUtils.isEmpty(item.getAddress()))
			holder.addressView.setText(item.getArea() + " " + item.getAddress());
		else
			holder.addressView.setText(item.getArea());
		// The budget is cast to int; zero shows the free-of-charge string and any other value
		// fills the price format.
		int price = (int)item.getBudget();
		if (price != 0)
			holder.priceView.setText(activity.getString(R.string.price, price));
		else
			holder.priceView.setText(activity.getString(R.string.free_of_charge));
		String time = MatchTextFormatter.formatFullDateTime(item.getStartingTime()); 
		holder.dateView.setText(time);
		
		return convertView;
	}
	
	/**
	 * Caches the five text views of one row.
	 */
	public static class MatchItemHolder {
		
		TextView titleView;
		TextView typeView;
		TextView addressView;
		TextView priceView;
		TextView dateView;
		
		public MatchItemHolder(View parent) {
			this.titleView = (TextView) parent.findViewById(R.id.item_match_title);
			this.typeView = (TextView) parent.findViewById(R.id.item_match_type);
			this.addressView = (TextView) parent.findViewById(R.id.item_match_address);
			this.priceView = (TextView) parent.findViewById(R.id.item_match_price);
			this.dateView = (TextView) parent.findViewById(R.id.item_match_date);
		}
	}
}
