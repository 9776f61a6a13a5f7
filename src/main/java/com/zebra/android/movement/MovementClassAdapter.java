/*
 * Shows one tab item per MovementClass in a RecyclerView and marks the selected one with green
 * text and its solid icon, the rest with black text and the plain icon. When a ViewPager is
 * attached, its current page decides the selection. Without one, the class given to
 * setSelectedClass decides it, matched by class id. A click reads the class and position back from
 * the item's tags, tells the listener, and then moves the pager to that position.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zebra.android.bo.MovementClass;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.List;

public class MovementClassAdapter extends RecyclerView.Adapter<ClassItemViewHolder> implements View.OnClickListener{

    private final Activity activity;
    /**
     * Read only when no pager is attached, since bindHolder checks the pager first.
     */
    private MovementClass selectedClass;
    private final OnClassSelectedListener listener;
    /**
     * Optional; once set it takes precedence over selectedClass and is moved on every click.
     */
    private ViewPager pager;
    private List<MovementClass> classes;

    public MovementClassAdapter(Activity activity, List<MovementClass> classes, OnClassSelectedListener listener){
        this.activity = activity;
        this.classes = classes;
        this.listener = listener;
    }

    public void setViewPager(ViewPager pager){
        this.pager = pager;
    }

    public ClassItemViewHolder createHolder(ViewGroup parent, int position) {
        // Inflated without a parent, so the layout's own root layout parameters are not applied
        // against the RecyclerView.
        View view = View.inflate(this.activity, R.layout.item_tab_class_banner, null);
        ClassItemViewHolder holder = new ClassItemViewHolder(view);
        return holder;
    }

    public void bindHolder(ClassItemViewHolder holder, int position) {

        MovementClass movementClass = classes.get(position);
        holder.classNameView.setText(movementClass.getClassName());
        // The view carries the class as its default tag and the position under the R.id.iv key;
        // onClick reads both back from the clicked view.
        holder.contentView.setTag(movementClass);
        holder.contentView.setTag(R.id.iv, position);
        holder.contentView.setOnClickListener(this);

        // With neither a pager nor a selected class, no color or icon is set here, so a reused
        // holder keeps what its previous bind gave it.
        if(pager != null){
            if(pager.getCurrentItem() == position){
                holder.classNameView.setTextColor(this.activity.getResources().getColor(R.color.text_color_green));
                ImageDisplayHelper.displayDefault(activity, holder.classIconView, movementClass.getClassIconSolidUrl());
            }else {
                holder.classNameView.setTextColor(this.activity.getResources().getColor(R.color.text_color_black));
                ImageDisplayHelper.displayDefault(activity, holder.classIconView, movementClass.getClassIconUrl());
            }
        }else if(selectedClass != null){
            MovementClass selected = this.selectedClass;
            if(classes.get(position).getClassId() == selected.getClassId()){
                holder.classNameView.setTextColor(this.activity.getResources().getColor(R.color.text_color_green));
                ImageDisplayHelper.displayDefault(activity, holder.classIconView, movementClass.getClassIconSolidUrl());
            }else {
                holder.classNameView.setTextColor(this.activity.getResources().getColor(R.color.text_color_black));
                ImageDisplayHelper.displayDefault(activity, holder.classIconView, movementClass.getClassIconUrl());
            }
        }
    }

    @Override
    public int getItemCount() {
        return classes.size();
    }

    /**
     * Only stores the value; items already on screen keep their look until the adapter rebinds
     * them.
     */
    public void setSelectedClass(MovementClass tab) {
        this.selectedClass = tab;
    }

    @Override
    public ClassItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(ClassItemViewHolder classItemViewHolder, int i) {
        bindHolder(classItemViewHolder, i);
    }

    @Override
    public void onClick(View v) {
        MovementClass movementClass = (MovementClass) v.getTag();
        int position = (Integer) v.getTag(R.id.iv);
        if(listener != null){
            listener.onClassClick(movementClass, position);
        }
        // Runs after the listener, so the listener sees the click before the pager changes page.
        if(pager != null) pager.setCurrentItem(position);
    }

    public static interface OnClassSelectedListener{

        void onClassClick(MovementClass entry, int index);
    }
}
