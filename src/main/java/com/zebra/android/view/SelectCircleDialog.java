/*
 * Builds a single-choice dialog that can't be cancelled by the user. Builder collects a title, the
 * items with a starting index, button texts and listeners, and create() inflates
 * select_circle_layout, wires up the buttons and binds a ChoiceAdapter to the list. ChoiceAdapter
 * ticks the check box of only one row, the row at its selectedIndex. Each list tap updates both
 * the Builder's index and the adapter's index, so Builder.getSelectedIndex reports the latest
 * choice while the dialog is open. setItems must run before create() for the list to be filled.
 */
package com.zebra.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.paoyou.R;

public class SelectCircleDialog extends Dialog {

	public SelectCircleDialog(Context context, int theme) {
		super(context, theme);
	}

	public SelectCircleDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private ChoiceAdapter adapter;
		private String[] items;

		/**
		 * Starts at the index given to setItems and is overwritten on every list tap, so the
		 * confirm listener can read the current choice through getSelectedIndex.
		 */
		private int selectedIndex;

		private String title;
		private String cancelText;
		private String confirmText;
		private AdapterView.OnItemClickListener itemClickListener;
		private DialogInterface.OnClickListener cancelListener;
		private DialogInterface.OnClickListener confirmListener;
		protected ListView listView;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The adapter is built here with the given index, which is not range-checked; an index
		 * outside items leaves no row ticked, because no position matches it in getView.
		 */
		public Builder setItems(String[] items, int index) {
			this.items = items;
			selectedIndex = index;
			adapter = new ChoiceAdapter(context, items, index);
			return this;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setOnItemClickListener(AdapterView.OnItemClickListener l) {
			itemClickListener = l;
			return this;
		}

		/**
		 * create() only checks that text is non-null before it labels and wires the cancel button.
		 */
		public Builder setCancelButton(String text,
				OnClickListener singleChoiceClickListener) {
			cancelText = text;
			cancelListener = singleChoiceClickListener;
			return this;
		}

		public Builder setConfirmButton(String text,
				OnClickListener singleChoiceClickListener) {
			confirmText = text;
			confirmListener = singleChoiceClickListener;
			return this;
		}

		public SelectCircleDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 创建自定义样式的 dialog
			final SelectCircleDialog dialog = new SelectCircleDialog(context,
					android.R.style.Theme_Dialog);
			// Neither the back key nor an outside touch closes the dialog, so it closes only when
			// code dismisses it, for example a listener using the dialog it receives.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			View layout = inflater.inflate(R.layout.select_circle_layout, null);

			// The minimum width is the screen width less 80 pixels, e.g. a 1080 px wide screen
			// gives 1000.
			layout.setMinimumWidth(context.getApplicationContext().getResources()
					.getDisplayMetrics().widthPixels - 80);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.select_dialog_title))
					.setText(title);

			if (null != cancelText) {
				((Button) layout.findViewById(R.id.select_dialog_cancel))
						.setText("取消");
				if (null != cancelListener) {
					((Button) layout.findViewById(R.id.select_dialog_cancel))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Passes the dialog itself and BUTTON_NEGATIVE, so the
									// listener can dismiss the dialog or tell the two buttons
									// apart.
									cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			}

			if (null != confirmText) {
				((Button) layout.findViewById(R.id.select_dialog_confirm))
						.setText("确定");
				if (null != confirmListener) {
					((Button) layout.findViewById(R.id.select_dialog_confirm))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			}

			// Without items the adapter was never created, so the list is left unbound.
			if (null != items) {
				listView = ((ListView) layout
						.findViewById(R.id.select_dialog_listview));
				listView.setAdapter(adapter);
				// This replaces any item listener, so the adapter's own onItemClick is
				// called from here to move the check marks, and selectedIndex
				// records the position.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectedIndex = position;
						adapter.onItemClick(parent, view, position, id);
						// The caller's listener runs last, after both indexes already hold the
						// tapped position.
						if (null != itemClickListener) {
							itemClickListener.onItemClick(parent, view, position, id);
						}
					}
				});
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}

	static class ChoiceAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		public static class ViewHolder {
			private TextView textView;
			private CheckBox checkBox;
		}

		private LayoutInflater inflater;
		private String[] items;
		private int selectedIndex = 0;

		/**
		 * This constructor leaves items null, so setItems must supply an array before the list
		 * asks for its count.
		 */
		public ChoiceAdapter(Context context, int selectedIndex) {
			init(context, selectedIndex);
		}

		public ChoiceAdapter(Context context, String[] items, int selectedIndex) {
			init(context, selectedIndex);
			// A null array is ignored, and items keeps its previous value.
			if (items != null) {
				this.items = items;
			}
		}

		private void init(Context context, int selectedIndex) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.selectedIndex = selectedIndex;
		}

		public void setItems(String[] items) {
			if (items != null) {
				this.items = items;
				// A new list resets the tick to the first row; for an empty array, 0 is out of
				// range and the old index stays.
				setSelectedIndex(0);
			}
		}

		public void setSelectedIndex(int position) {
			// Out-of-range positions are ignored. A valid position redraws every row, so the old
			// tick is cleared.
			if (position >= 0 && position < items.length) {
				selectedIndex = position;
				notifyDataSetChanged();
			}
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view stores its holder as a tag and a reused view fetches
			// it. The check state is therefore set on every call, because a reused box may still
			// show another row's tick.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.item_choice_check, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.tv_choice_item);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.box_choice_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (selectedIndex == position) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			holder.textView.setText(items[position]);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the row that is already ticked skips the redraw.
			if (position != selectedIndex) {
				selectedIndex = position;
				notifyDataSetChanged();
			}
		}
	}
}
