/*
 * Two-tab screen of the user's rankings, each tab a MyOderFragment told by its "contant_type"
 * argument which list to show.
 */
package com.zebra.android.match;

import android.os.Bundle;
import android.widget.TextView;

import com.zebra.android.ui.base.CommonFragment;
import com.zebra.android.ui.base.PageTabActivtyBase;
import com.zebra.paoyou.R;

public class MyOrderActivity extends PageTabActivtyBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onTabsReady(TextView tab1, TextView tab2) {
        tab1.setText(R.string.match_arena_list); // 擂台榜
        tab2.setText(R.string.match_league_list); // 联赛榜
    }

    @Override
    protected CommonFragment createFragment(String tag) {
        // TAB_SECOND gets content type 2 and any other tag gets 1; the fragment reads this value
        // in onCreate, so the arguments must be set before it is added.
        if (tag.equals("TAB_SECOND")) {
            MyOderFragment alliance = new MyOderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("contant_type", 2);
            alliance.setArguments(bundle);
            return alliance;
        } else {
            MyOderFragment oderFragment = new MyOderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("contant_type", 1);
            oderFragment.setArguments(bundle);
            return oderFragment;
        }
    }

}
