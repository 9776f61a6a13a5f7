/*
 * Lets the user choose movement classes: either a single class that is returned at once or, in
 * interest mode, several classes saved through the title bar. The launch methods set extras that
 * onCreate turns into a MovementClassListHelper mode and a choice of grid or list view. The helper
 * loads the classes and reports taps back through onClassClick. Interest mode can preselect
 * classes from a comma-separated id string, and the push variant replaces the back button with a
 * skip link.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.data.session.Navigator;
import app.settings.SettingsApi;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovementClassActivity extends DialogActivityBase implements MovementClassListHelper.OnClassClickListener, TopTitleView.OnTopTitleViewClickListener {
    /**
     * Result extra holding the single class the user tapped.
     */
    public static final String MOVEMENT_CLASS_EXTRA = "movement_class";
    /**
     * Flag passed to the helper as noRecommend; every interest launch sets it.
     */
    public static final String NO_RECOMMEND_EXTRA = "EXTRA_IS_NORECOMAND";
    public static final String SELECT_ALL_EXTRA = "EXTRA_SELECTALL";
    public static final String INTEREST_EXTRA = "EXTRA_IS_INTEREST"; //兴趣栏目选择
    /**
     * Comma-separated ids to preselect in interest mode; for example "3,7" becomes the two entries
     * "3" and "7".
     */
    public static final String MOVEMENT_ID_LIST_EXTRA = "EXTRA_MOVEMENT_ID_LIST";
    /**
     * Result extra holding the list chosen in interest mode.
     */
    public static final String MOVEMENT_LIST_EXTRA = "EXTRA_MOVEMENT_LIST";
    /**
     * Set only when launchInterest is called with showSkip; it hides the back button and shows a
     * skip link.
     */
    public static final String PUSH_INTEREST_EXTRA = "EXTRA_PUSH_INTEREST";

    private SettingsApi session;
    private GridView gridView;
    private ListView listView;
    private TextView limitTitleText; //兴趣选择提示
    private TextView skipText;
    private MovementClassListHelper listHelper;
    private String title;
    private boolean interestMode;   //兴趣选择模式
    private boolean selectAll;
    private boolean pushInterest;

    public static void launch(Activity activity, String title, int requestCode) {
        Intent intent = new Intent(activity, MovementClassActivity.class);
        intent.putExtra("cloudconstant_title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchFromFragment(Fragment fragment, String title, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MovementClassActivity.class);
        intent.putExtra("cloudconstant_title", title);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchNoRecommend(Activity activity, String title, int requestCode) {
        Intent intent = new Intent(activity, MovementClassActivity.class);
        intent.putExtra("cloudconstant_title", title);
        intent.putExtra(NO_RECOMMEND_EXTRA, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchSelectAll(Activity activity, String title, int requestCode) {
        Intent intent = new Intent(activity, MovementClassActivity.class);
        intent.putExtra("cloudconstant_title", title);
        intent.putExtra(SELECT_ALL_EXTRA, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchSelectAllFromFragment(Fragment fragment, String title, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MovementClassActivity.class);
        intent.putExtra("cloudconstant_title", title);
        intent.putExtra(SELECT_ALL_EXTRA, true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * movementIds may be null or empty, in which case nothing is preselected.
     */
    public static void launchInterest(Activity activity, String title, String movementIds,
                                      int requestCode, boolean showSkip) {
        Intent intent = new Intent(activity, MovementClassActivity.class);
        intent.putExtra("cloudconstant_title", title);
        intent.putExtra(INTEREST_EXTRA, true);
        intent.putExtra(NO_RECOMMEND_EXTRA, true); // 用户的兴趣选择不包含推荐分类
        intent.putExtra(MOVEMENT_ID_LIST_EXTRA, movementIds);
        if (showSkip)
            intent.putExtra(PUSH_INTEREST_EXTRA, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement_class);
        session = Navigator.getSession(this);

        title = getIntent().getStringExtra("cloudconstant_title");
        handler = new Handler();

        interestMode = getIntent().getBooleanExtra(INTEREST_EXTRA, false);
        String strMovementIdList = getIntent().getStringExtra(MOVEMENT_ID_LIST_EXTRA);
        boolean noRecommend = getIntent().getBooleanExtra(NO_RECOMMEND_EXTRA, false);
        selectAll = getIntent().getBooleanExtra(SELECT_ALL_EXTRA, false);
        pushInterest = getIntent().getBooleanExtra(PUSH_INTEREST_EXTRA, false);

        // initViews runs before the mode is chosen because it reads interestMode and pushInterest
        // and decides whether listView is looked up at all.
        initViews();
        // Interest launches use MODE_SELECT on the list view, select-all launches use MODE_BROWSE
        // on the grid, and every other launch uses MODE_VIEW on the grid. Interest wins if both
        // flags are set.
        int mode = MovementClassListHelper.MODE_VIEW;
        if (interestMode) {
            mode = MovementClassListHelper.MODE_SELECT;
            gridView = null;
        } else if (selectAll) {
            mode = MovementClassListHelper.MODE_BROWSE;
            listView = null;
        }
        // listView is looked up only in interest mode, so this passes the list there and the grid
        // in every other mode.
        listHelper = new MovementClassListHelper(this, session,
                listView == null ? gridView : listView, mode, noRecommend);

        // The ids are split on commas without trimming, so "3, 7" yields "3" and " 7", with its
        // leading space kept.
        if (interestMode && !TextUtils.isEmpty(strMovementIdList)) {
            String[] ids = strMovementIdList.split(",");
            listHelper.addSelectedNames(Arrays.asList(ids));
        }
        listHelper.setListener(this);
        // The bundle handed to load is the one onSaveInstanceState filled through saveState, or
        // null on a fresh start.
        listHelper.load(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listHelper.saveState(outState);
    }

    private void initViews() {
        TopTitleView titleView = (TopTitleView) findView(R.id.title_bar);
        titleView.setTopTitleViewClickListener(this);
        gridView = (GridView) findViewById(R.id.gridview);
        titleView.setTitle(title);
        if (interestMode) {
            titleView.setRightButtonText(R.string.save);
            listView = (ListView) findViewById(R.id.listview);
            limitTitleText = (TextView) findViewById(R.id.tv_limit_title);
            limitTitleText.setVisibility(View.VISIBLE);
            // In interest mode the grid is hidden, and the list plus the selection-limit hint are
            // shown instead.
            gridView.setVisibility(View.GONE);
            if (pushInterest) {
                titleView.setLeftButtonVisible(View.GONE);
                skipText = (TextView) findViewById(R.id.tv_skip);
                skipText.setVisibility(View.VISIBLE);
                skipText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping finishes without setting a result, so the caller gets
                        // RESULT_CANCELED.
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (index == TopTitleView.ACTION_RIGHT) {
            // Save applies only in interest mode; the selection is returned as a parcelable list
            // under MOVEMENT_LIST_EXTRA.
            if (interestMode) {
                List<MovementClass> selectItems = listHelper.getSelectedClasses();
                Intent data = new Intent();
                data.putParcelableArrayListExtra(MOVEMENT_LIST_EXTRA, (ArrayList<MovementClass>) selectItems);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClassClick(MovementClass mc) {
        // The launching intent is reused as the result, so its extras, such as the title, travel
        // back along with the chosen class.
        Intent intent = getIntent();
        intent.putExtra(MOVEMENT_CLASS_EXTRA, mc);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
