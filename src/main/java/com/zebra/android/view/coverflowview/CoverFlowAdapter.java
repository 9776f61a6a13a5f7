/*
 * Defines what a CoverFlowView needs from its data: a count, a way to make a holder and a way to
 * bind a position to it. notifyDataSetChanged reaches the view's observer through the
 * DataSetObservable and makes it rebind.
 */
package com.zebra.android.view.coverflowview;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cards of a CoverFlowView: makes a card's holder and binds a position's data to it.
 */
public abstract class CoverFlowAdapter {

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder holder, int position);

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    /**
     * Package-private, so registering and unregistering is left to the cover-flow view in this
     * package.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
