/*
 * Shows a bottom-anchored dialog with a wheel of sort-order names taken from the
 * `movement_list_order` string array. The constructor builds the dialog and wheel at once, so
 * `show` only displays them. Each wheel change copies the wheel's current item into the adapter's
 * `selectedIndex` and redraws, which renders that entry in black. The OK button dismisses the
 * dialog and reports that index and its name to the listener, while cancel only dismisses.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zebra.android.util.FeeCalculator;
import com.zebra.android.view.wheel.TextWheelAdapter;
import com.zebra.android.view.wheel.WheelChangeListener;
import com.zebra.android.view.wheel.WheelView;
import com.zebra.paoyou.R;

import java.util.Arrays;
import java.util.List;

public class OrderSwitchHelper {

    private static final String TAG = "SwitchOrderHelper";
    private WheelView wheelView;
    private OrderSelectListener listener;
    private Dialog dialog;
    private OrderWheelAdapter orderAdapter;
    private Activity activity;
    final int visibleCount = 5;

    /**
     * The activity must already have resources available, because the dialog, layout and string
     * array are all loaded here.
     */
    public OrderSwitchHelper(Activity activity) {
        this.activity = activity;
        initDialog();
    }

    public void setListener(OrderSelectListener listener) {
        this.listener = listener;
    }

    private void initDialog() {
        dialog = new Dialog(activity, R.style.customDialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.dialog_switch, null);
        initWheel(contentView);
        contentView.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // The index is read from the adapter, not from the wheel. It starts at 0 and
                    // changes only through the wheel's change listener, so OK without scrolling
                    // reports the first entry.
                    int selectedIndex = orderAdapter.getSelectedIndex();
                    String name = orderAdapter.getItem(selectedIndex);
                    listener.onOrderSelected(selectedIndex, name);
                }
            }
        });

        contentView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        // Width is set to the screen width and gravity to bottom, so the dialog spans the lower
        // edge of the screen.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = FeeCalculator.getScreenWidth(activity);
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
    }

    public void initWheel(View contentView) {
        wheelView = (WheelView) contentView.findViewById(R.id.list_wheel);

        wheelView.addChangeListener(new WheelChangeListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                applySelection(wheel);
            }
        });

        // `Arrays.asList` gives a fixed-size list backed by the resource array, which the adapter
        // keeps for indexing.
        List<String> items = Arrays.asList(activity.getResources().getStringArray(R.array.movement_list_order));
        orderAdapter = new OrderWheelAdapter(activity, items);
        wheelView.setViewAdapter(orderAdapter);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The wheel must be redrawn because `getItemText` styles each entry by `selectedIndex`, which
     * has just changed.
     */
    private void applySelection(WheelView wheel) {
        OrderWheelAdapter adapter = (OrderWheelAdapter) wheel.getViewAdapter();
        adapter.setSelectedIndex(wheel.getCurrentItem());
        wheel.invalidateWheel(false);
    }

    public interface OrderSelectListener {
        public void onOrderSelected(int index, String name);
    }

    /**
     * A text wheel adapter that wraps only the selected entry in an HTML black font tag; other
     * entries use the plain string and the layout's default style.
     */
    static class OrderWheelAdapter extends TextWheelAdapter {
        private final List<String> items;
        private final Context context;
        private int selectedIndex;

        public OrderWheelAdapter(Context context, List<String> items)  {
            super(context, R.layout.item_switch_city, 0);
            setItemTextResource(R.id.name);
            this.context = context;
            this.items = items;
        }

        @Override
        protected CharSequence getItemText(int index) {
            String obj = items.get(index);
            if (selectedIndex == index) {
                return Html.fromHtml("<font color=\"#000000\">" + obj + "</font>");
            }
            return obj;
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            return super.getItemView(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        public int getSelectedIndex() {
            return this.selectedIndex;
        }

        /**
         * Throws `IndexOutOfBoundsException` for an index outside 0 to size-1, as `List.get` does.
         */
        public String getItem(int selectedIndex) {
            return items.get(selectedIndex);
        }

        public boolean hasNoItems() {
            return getItemsCount() == 0;
        }
    }
}
