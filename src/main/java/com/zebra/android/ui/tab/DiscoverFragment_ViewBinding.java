/*
 * Connects DiscoverFragment's two ButterKnife fields to views of the inflated layout and clears
 * them again. The constructor looks up each id and fails when a view is missing or has the wrong
 * type. unbind nulls both fields and the target, so a second unbind throws IllegalStateException.
 */
package com.zebra.android.ui.tab;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;

import com.zebra.paoyou.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import butterknife.internal.Utils;

public class DiscoverFragment_ViewBinding<T extends DiscoverFragment>
        implements Unbinder {

    protected T target;

    @UiThread
    public DiscoverFragment_ViewBinding(T target, View source) {
        super();
        this.target = target;
        target.mListView = Utils.findRequiredViewAsType(source, R.id.listview,
                "field \'mListView\'", ListView.class);
        target.mPtrFrame = Utils.findRequiredViewAsType(source, R.id.pulltorefresh_layout,
                "field \'mPtrFrame\'", PtrClassicFrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if(target != null) {
            target.mListView = null;
            target.mPtrFrame = null;
            this.target = null;
            return;
        }

        throw new IllegalStateException("Bindings already cleared.");
    }
}
