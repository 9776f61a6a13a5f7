/*
 * Holds the name text and icon image views of one list row, looked up once from the row layout so
 * an adapter can bind them without searching again.
 */
package com.zebra.android.movement;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.paoyou.R;

class ClassItemViewHolder extends RecyclerView.ViewHolder {

    View itemView, contentView;
    ClassItemViewHolder(View itemView) {
        super(itemView);
        // Both view fields point at the same row view.
        this.itemView = this.contentView = itemView;
        classNameView = (TextView) this.itemView.findViewById(R.id.tv_class_name);
        classIconView = (ImageView) this.itemView.findViewById(R.id.iv_class_icon);
    }

    public TextView classNameView;
    public ImageView classIconView;

    TextView getClassNameView() {
        return classNameView;
    }

}
