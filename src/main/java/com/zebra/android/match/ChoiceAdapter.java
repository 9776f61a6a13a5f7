/*
 * Backs a single-choice list of CircleInfo items by keeping the index of the one checked row.
 * getView shows each item's name and ticks the check box only on the row at that index. Rows reuse
 * their inflated view through a ChoiceViewHolder kept in the view's tag, and setSelectedIndex
 * redraws the list so the tick moves to the new row.
 */
package com.zebra.android.match;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.paoyou.R;

import java.util.List;

/**
 * 选择列表
 * 
 */
class ChoiceAdapter extends BaseAdapter {

	/**
	 * Position of the checked row; the constructor takes it without a range check, so a value
	 * outside the list simply leaves every box unticked.
	 */
	private int selectedIndex = 0;

	private List<CircleInfo> items;
	
	private final Context context;

	public ChoiceAdapter(Context context, List<CircleInfo> items, int selectedIndex) {
		this.context = context;
		this.items = items;
		this.selectedIndex = selectedIndex;
	}

	public void setSelectedIndex(int position) {
		// Out-of-range positions are ignored with no redraw; with 3 items, position 3 or -1 keeps
		// the old selection.
		if (position >= 0 && position < items.size()) {
			this.selectedIndex = position;
			notifyDataSetChanged();
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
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
		return position;
	}

	@Override
	public View getView(int position, View paConvertView, ViewGroup paParent) {
		ChoiceViewHolder holder = null;
		// A fresh row is inflated and its child views are looked up once; a recycled row gets them
		// back from its tag.
		if (paConvertView == null) {
			paConvertView = View.inflate(context, R.layout.item_choice_check, null);
			holder = new ChoiceViewHolder();
			holder.titleView = (TextView) paConvertView.findViewById(R.id.tv_choice_item);
			holder.checkBox = (CheckBox) paConvertView.findViewById(R.id.box_choice_item);
			paConvertView.setTag(holder);
		} else {
			holder = (ChoiceViewHolder) paConvertView.getTag();
		}
		// Every row's box is set either way, because a recycled view may still carry the tick from
		// another position.
		if (selectedIndex == position) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		holder.titleView.setText(items.get(position).getName());
		return paConvertView;
	}

	public static class ChoiceViewHolder {
		private TextView titleView;
		private CheckBox checkBox;
	}

}
