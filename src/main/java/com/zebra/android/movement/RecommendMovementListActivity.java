/*
 * Shows a horizontal strip of movement classes above a ViewPager that holds one list fragment per
 * class, and keeps the strip highlight and the current page in step. The class list comes from the
 * launching intent. The selected class and the shared MovementSearchData come from the intent on
 * first creation and from saved state after recreation. Taps on the strip move the pager, and page
 * swipes scroll and re-highlight the strip; both paths call centerItem to keep the chosen class
 * near the middle. Filter and sort changes edit the one searchData object and push it to every
 * fragment the pager adapter has registered.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import app.data.session.Navigator;
import app.settings.SettingsApi;
import app.dialog.ActionSheet;

import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementSearchData;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendMovementListActivity extends ActivityBase implements MovementClassAdapter.OnClassSelectedListener, TopTitleView.OnTopTitleViewClickListener {

    /**
     * Puts the initial selection and the whole class list into the intent under the keys onCreate
     * reads back. aCloud must be an ArrayList at runtime, because it is cast to one for
     * putParcelableArrayListExtra.
     */
    public static void start(Activity activity, MovementClass aInit, List<MovementClass> aCloud) {
        Intent intent = new Intent(activity, RecommendMovementListActivity.class);
        intent.putExtra("constant_data", aInit);
        intent.putParcelableArrayListExtra("cloudconstant_data", (ArrayList<? extends Parcelable>)
				aCloud);
        activity.startActivity(intent);
    }

    /**
     * Stores the picked index plus one, so orderType 0 keeps meaning that no order was picked,
     * then re-runs the search in every registered fragment. Example: position 2 sets orderType to
     * 3.
     */
    private final OrderSwitchHelper.OrderSelectListener sortListener = new OrderSwitchHelper
			.OrderSelectListener() {

        @Override
        public void onOrderSelected(int position, String item) {
            searchData.orderType = position + 1;
            for (MovementListFragment fragment : pagerAdapter.getFragments().values()) {
                fragment.applySearch(searchData);
            }
        }

    };

    private final ActionSheet.OnItemSelectListener classClickListener = new ActionSheet
			.OnItemSelectListener() {

        @Override
        public void onItemSelected(View parent, int position, String name, Object data) {
            // Position 0 counts as already chosen when orderType is 0 or 1; any other position p
            // counts as chosen when orderType is p + 1.
            if ((position == 0 && searchData.orderType == 0) || searchData.orderType == position + 1) {
                // 已经选中
                return;
            }
            searchData.orderType = position + 1;
            for (MovementListFragment fragment : pagerAdapter.getFragments().values()) {
                fragment.applySearch(searchData);
            }
        }

    };

    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;

    @BindView(R.id.viewpager) ViewPager mViewPager;

    private SettingsApi userSession;

    private List<MovementClass> classList;
    private MovementClass selectedClass;
    private MovementClassAdapter classAdapter;
    private ClassPagerAdapter pagerAdapter;
    /**
     * The one search state shared by all pages. Each fragment gets it when created and again
     * through applySearch after each filter or sort change, and it is saved across recreation.
     */
    private MovementSearchData searchData;

    /**
     * Created on the first tap of the sort button; the listener is attached only then.
     */
    private OrderSwitchHelper sortWindow = null;

    /**
     * Scrolls the strip with scrollToPosition, which scrolls only far enough to bring the target
     * into view, so that position ends up near the middle. Half the visible count is the margin:
     * an item closer than that to the left edge pulls in items further left, and one near the
     * right edge pulls in items further right. Example: items 3 to 7 visible gives rest 5 and
     * margin 2. Position 4 scrolls to 2, position 6 scrolls to 8, and position 5 scrolls to
     * itself, which is already visible, so nothing moves.
     */
    private void centerItem(int position) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int end = linearLayoutManager.findLastVisibleItemPosition();

        int start = linearLayoutManager.findFirstVisibleItemPosition();

        int rest = end - start + 1;

        int subTopAndPosition = position - start;
        if (subTopAndPosition < rest / 2) {
            subTopAndPosition = rest / 2 - subTopAndPosition;
            mRecyclerView.scrollToPosition(start - subTopAndPosition);
        } else {
            int s = end - position;
            if (s < rest / 2) {
                subTopAndPosition = rest / 2 - s;
                mRecyclerView.scrollToPosition(end + subTopAndPosition);
            } else {
                mRecyclerView.scrollToPosition(position);
            }
        }

    }

    @Override
    public void onClassClick(MovementClass movementClass, int position) {
        // The strip is centred even when the tap repeats the current class. A repeat, meaning both
        // null or the same class id, then stops here. Otherwise the highlight changes and the
        // pager moves to the same index.
        centerItem(position);
        if (selectedClass == null && movementClass == null) {
            return;
        }
        if (selectedClass != null && movementClass != null && selectedClass.getClassId() == movementClass.getClassId()) {
            return;
        }
        selectedClass = movementClass;
        classAdapter.setSelectedClass(selectedClass);
        classAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement_recommend);
        userSession = Navigator.getSession(this);

        // The class list is always read from the intent, which survives recreation, so
        // onSaveInstanceState does not store it.
        classList = getIntent().getParcelableArrayListExtra("cloudconstant_data");
        // After recreation, either value may be null, because onSaveInstanceState writes each one
        // only when it is non-null.
        if (savedInstanceState != null) {
            selectedClass = savedInstanceState.getParcelable("state_data");
            searchData = savedInstanceState.getParcelable("state_data1");
        } else {
            selectedClass = getIntent().getParcelableExtra("constant_data");
            searchData = new MovementSearchData();
        }
        // Must follow setContentView so the views exist, and precede setupViews, which uses
        // mViewPager.
        ButterKnife.bind(this);
        setupViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedClass != null) {
            outState.putParcelable("state_data", selectedClass);
        }
        if (searchData != null) {
            outState.putParcelable("state_data1", searchData);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the filter dialog reports pending changes. Before the dialog is
        // first created, back works normally.
        if (filterWindow != null && filterWindow.hasPendingChanges()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onTopTitleClick(TopTitleView views, View view, int flag) {
        // Left closes the screen. Right opens the filter dialog with the current searchData; the
        // dialog is created once and reused. The second right button opens the sort picker.
        if (flag == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (flag == TopTitleView.ACTION_RIGHT) {
            if (filterWindow == null) {
                filterWindow = new MovementFilterDialog(this, userSession);
            }
            filterWindow.show(views, searchData);
        } else if (flag == TopTitleView.ACTION_RIGHT2) {
            if (sortWindow == null) {
                sortWindow = new OrderSwitchHelper(this);
                sortWindow.setListener(sortListener);
            }
            sortWindow.show();
        }
    }

    private MovementFilterDialog filterWindow;

    private void setupViews(Bundle savedInstanceState) {
        int selectedIndex = -1;
        TopTitleView viewTopTitle = (TopTitleView) findViewById(R.id.title_bar);
        viewTopTitle.setTitle(R.string.movement_class);
        viewTopTitle.setRightButtonText(R.string.match_sift);
        viewTopTitle.setRightButton2Text(getString(R.string.sort));
        viewTopTitle.setTopTitleViewClickListener(this);


        // RecyclerView.
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        classAdapter = new MovementClassAdapter(this, classList, this);
        mRecyclerView.setAdapter(classAdapter);
        classAdapter.setSelectedClass(selectedClass);
        // With no classes the strip is hidden and the pager has no pages.
        mRecyclerView.setVisibility(classList.isEmpty() ? View.GONE : View.VISIBLE);

        // ViewPager.
        setupPager(classList);


        // selectedIndex stays -1 when nothing is selected or no class has the same id.
        if (selectedClass != null) {
            for (int i = 0; i < classList.size(); ++i) {
                if (classList.get(i).getClassId() == selectedClass.getClassId()) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        // Index 0 is skipped because the strip and the pager already start there.
        if (selectedIndex > 0) {
            mRecyclerView.scrollToPosition(selectedIndex);
            centerItem(selectedIndex);
            mViewPager.setCurrentItem(selectedIndex);
        }

        // Re-highlights the class at the new page index. This relies on the pager holding
        // classList itself, so pages and strip items share one order.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mRecyclerView.scrollToPosition(position);
                centerItem(position);

                selectedClass = classList.get(position);
                classAdapter.setSelectedClass(selectedClass);
                classAdapter.notifyDataSetChanged();
            }

        });
    }


    /**
     * Creates one MovementListFragment per class and records each one in a map keyed by class, so
     * search changes can reach every page the adapter knows of.
     */
    private class ClassPagerAdapter extends FragmentPagerAdapter {

        private final List<MovementClass> classes;
        private final Map<MovementClass, MovementListFragment> fragments = new HashMap<MovementClass,
                MovementListFragment>();

        public ClassPagerAdapter(FragmentManager fm, List<MovementClass> list) {
            super(fm);
            this.classes = list;
        }

        @Override
        public Fragment getItem(int position) {
            MovementClass movementClass = classes.get(position);
            MovementListFragment fragment = fragments.get(movementClass);
            // A new fragment receives the class and the current search state as arguments; later
            // changes reach it through applySearch.
            if (fragment == null) {
                fragment = new MovementListFragment();

                Bundle args = new Bundle();
                args.putParcelable("constant_data", movementClass);
                args.putParcelable("constant_key", searchData);
                fragment.setArguments(args);
                fragments.put(movementClass, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment restored by the FragmentManager without
            // calling getItem, so the map is updated here too. Without this, restored pages would
            // miss filter and sort updates.
            MovementListFragment fragment = (MovementListFragment) super.instantiateItem(container, position);
            fragments.put(classes.get(position), fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter builds its fragment tag from this id, so class ids must be
            // distinct within the list.
            return classes.get(position).getClassId();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return classes.get(position).getClassName();
        }

        public MovementListFragment getFragment(MovementClass movementClass) {
            return fragments.get(movementClass);
        }

        public Map<MovementClass, MovementListFragment> getFragments() {
            return fragments;
        }

    }

    private void setupPager(List<MovementClass> classes) {
        pagerAdapter = new ClassPagerAdapter(getSupportFragmentManager(), classes);
        mViewPager.setAdapter(pagerAdapter);
    }

    public void setFilter(int timeType, int paymentType, int minPrice, int maxPrice) {
        // Pushes the search to all registered fragments only when at least one of the four values
        // differs; an identical set does nothing.
        if (searchData.timeType != timeType || searchData.paymentType != paymentType || searchData.minPrice != minPrice || searchData.maxPrice !=
				maxPrice) {
            searchData.timeType = timeType;
            searchData.paymentType = paymentType;
            searchData.minPrice = minPrice;
            searchData.maxPrice = maxPrice;
            for (MovementListFragment fragment : pagerAdapter.getFragments().values()) {
                fragment.applySearch(searchData);
            }
        }
    }
}
