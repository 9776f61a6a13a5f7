package com.zebra.android.ui.photo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.util.ToastUtil;

import java.util.List;

/**
 * Grid of one folder's pictures, four a row. A tap ticks or unticks a picture in multi-select
 * mode, once the listener allows it; in single mode a tap picks that picture.
 */
public class PhotoGridAdapter extends BaseAdapter {

    public interface SelectionListener {
        /** Whether a picture may change, count being the number ticked before the tap. */
        boolean canSelect(int count, boolean checked);

        void onItemSelected(AlbumPathItem item, int size, boolean checked);
    }

    private final Activity activity;
    private final List<AlbumPathItem> items;
    private final List<AlbumPathItem> selectedItems;
    private final boolean multiSelect;
    private final AbsListView.LayoutParams itemLayoutParams;
    private SelectionListener selectionListener;

    public PhotoGridAdapter(Activity activity, List<AlbumPathItem> items, List<AlbumPathItem> selectedItems,
                            boolean multiSelect) {
        this.activity = activity;
        this.items = items;
        this.selectedItems = selectedItems;
        this.multiSelect = multiSelect;
        int size = ToastUtil.getScreenWidth(activity) / 4;
        itemLayoutParams = new AbsListView.LayoutParams(size, size);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_movement_icon, null);
            convertView.setLayoutParams(itemLayoutParams);
        }
        ImageView photoView = (ImageView) convertView.findViewById(R.id.iv_icon);
        final ImageView markView = (ImageView) convertView.findViewById(R.id.iv_mark);
        final AlbumPathItem item = items.get(position);
        ImageDisplayHelper.displayLoadingIfEmpty(activity, photoView, item.getFilePath(), R.drawable.default_loading_small);
        if (multiSelect) {
            markView.setVisibility(View.VISIBLE);
            markView.setImageResource(selectedItems.contains(item)
                    ? R.drawable.album_photo_seleted : R.drawable.album_photo_no_seleted);
        } else {
            markView.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, markView);
            }
        });
        return convertView;
    }

    private void onItemClick(AlbumPathItem item, ImageView markView) {
        if (!multiSelect) {
            selectedItems.clear();
            selectedItems.add(item);
            if (selectionListener != null) {
                selectionListener.onItemSelected(item, selectedItems.size(), true);
            }
            return;
        }
        boolean checked = !selectedItems.contains(item);
        if (selectionListener != null && !selectionListener.canSelect(selectedItems.size(), checked)) {
            return;
        }
        if (checked) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        markView.setImageResource(checked ? R.drawable.album_photo_seleted : R.drawable.album_photo_no_seleted);
        if (selectionListener != null) {
            selectionListener.onItemSelected(item, selectedItems.size(), checked);
        }
    }
}
