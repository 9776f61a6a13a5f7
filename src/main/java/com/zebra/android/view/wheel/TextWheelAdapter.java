package com.zebra.android.view.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter for a WheelView whose rows show text: each row is inflated from the item layout and the
 * text of getItemText is put into its text view.
 */
public abstract class TextWheelAdapter {

    /**
     * Every field below is read on each bind, so a change shows on the next redraw.
     */
    private final LayoutInflater inflater;
    private final int itemResourceId;
    private int itemTextResourceId;
    private int textSize;
    private final DataSetObservable observable = new DataSetObservable();

    /**
     * @param itemResource the row layout, or 0 for a plain TextView
     * @param itemTextResource the id of the TextView in that layout, or 0 when the row itself is
     *            the TextView
     */
    protected TextWheelAdapter(Context context, int itemResource, int itemTextResource) {
        inflater = LayoutInflater.from(context);
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
    }

    /**
     * Observers are not told; rows pick up the new id on their next bind, reused rows included.
     */
    public void setItemTextResource(int itemTextResource) {
        itemTextResourceId = itemTextResource;
    }

    /** Text size of the rows in sp; 0 keeps the layout's size. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // Observers are told because the row height depends on the text size; WheelView then
        // measures its row height again.
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    protected abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    public View getItemView(int index, View cachedView, ViewGroup parent) {
        // Out-of-range indexes give null; WheelView only asks for rows inside the range.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView;
        if (view == null) {
            if (itemResourceId != 0) {
                view = inflater.inflate(itemResourceId, parent, false);
            } else {
                view = new TextView(inflater.getContext());
                ((TextView) view).setGravity(Gravity.CENTER);
            }
        }
        // With id 0 the row view must itself be a TextView, or this cast fails. A reused view must
        // come from the same layout.
        TextView text = (TextView) (itemTextResourceId != 0 ? view.findViewById(itemTextResourceId) : view);
        text.setText(getItemText(index));
        // With 0, a reused row keeps whatever size it already had.
        if (textSize > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        return view;
    }
}
