/*
 * Two-tab screen listing the user's joined matches and posted matches, with the posted tab built
 * by MyPostedMatchFragment and the other by MyAppliedMatchFragment.
 */
package com.zebra.android.match;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.CommonFragment;
import com.zebra.android.ui.base.PageTabActivtyBase;
import com.zebra.paoyou.R;

public class MyMatchActivity extends PageTabActivtyBase {

    public static final String EXTRA_SHOW_POST_TAB = "show_post_tab";
    public static final String EXTRA_ISNEW_POST = "isnew_post";
    private boolean newPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab must be chosen before super.onCreate builds the tabs, and only on a fresh start,
        // so a restored screen keeps the user's tab.
        if (savedInstanceState == null
                && getIntent().getBooleanExtra(EXTRA_SHOW_POST_TAB, false)) {
            setCurrentTab("TAB_SECOND"); // 显示发布的赛事
        }

        super.onCreate(savedInstanceState);
        newPost = getIntent().getBooleanExtra(EXTRA_ISNEW_POST, false);
    }

    @Override
    protected void onTabsReady(TextView tab1, TextView tab2) {
        tab1.setText(R.string.i_joined); // 参与的赛事
        tab2.setText(R.string.i_post); // 发布的赛事
    }

    @Override
    protected CommonFragment createFragment(String tag) {
        return tag.equals("TAB_SECOND") ? new MyPostedMatchFragment() : new MyAppliedMatchFragment();
    }

    @Override
    public void onBackPressed() {
        // After a new post, back opens the main screen on its TAG_TAB_MORE tab and closes this one
        // instead of returning to the previous screen; the left title button does the same.
        if (newPost) {
            ZebraActivity.start(this, "TAG_TAB_MORE");
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_left) {
            if (newPost) {
                ZebraActivity.start(this, "TAG_TAB_MORE");
            }
            finish();
        } else {
            super.onClick(v);
        }
    }

}
