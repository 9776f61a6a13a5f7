/*
 * A screen for browsing recommended circles by category. A horizontal tab strip of categories
 * drives a ViewPager with one CircleListFragment per category. Categories are restored from saved
 * state, or else loaded by LoadCirclesTask: local database rows first, then the server list for
 * the user's city, which replaces them only when it differs. Each update refills the shared
 * classes list, refreshes the tab adapter and installs a new pager adapter. Page changes and tab
 * clicks both keep the selected tab scrolled toward the middle of the strip.
 */
package com.zebra.android.circle;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zebra.android.bo.City;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.data.MovementDao;
import com.zebra.android.movement.MovementClassAdapter;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityApi;

import app.data.session.Navigator;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.util.ClassListComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendCircleActivity extends ActivityBase implements MovementClassAdapter.OnClassSelectedListener, TopTitleView.OnTopTitleViewClickListener {
    /**
     * Bundle key under which the category list survives recreation.
     */
    private static final String STATE_LISTDATA = "state_listdata";
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    /**
     * Shared by the tab adapter, the pager adapter and the task; it is only modified on the main
     * thread, in onCreate and updateClasses.
     */
    private final List<MovementClass> classes = new ArrayList<MovementClass>();
    private MovementClassAdapter adapter;
    private SettingsApi session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_recommend);
        session = Navigator.getSession(this);
        // Restored categories skip the network load entirely.
        if (savedInstanceState != null) {
            ArrayList<MovementClass> l = savedInstanceState.getParcelableArrayList(STATE_LISTDATA);
            if (l != null) {
                classes.addAll(l);
            }
        }
        adapter = new MovementClassAdapter(this, classes, this);
        // Must run after the adapter exists: initViews() hands the adapter the ViewPager and attaches
        // it to the recycler.
        initViews();
        // With nothing restored, the pager stays without an adapter until the task publishes its
        // first list.
        if (classes.isEmpty()) {
            new LoadCirclesTask().execute();
        } else {
            setupPager();
            // The tab strip is scrolled so the pager's current page is in view.
            int selected = viewPager.getCurrentItem();
            if (selected >= 0) {
                recyclerView.scrollToPosition(selected);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved, so a recreated screen with nothing restored loads again.
        if (classes.isEmpty())
            return;
        outState.putParcelableArrayList(STATE_LISTDATA, (ArrayList<? extends Parcelable>) classes);
    }

    /**
     * Wires up the views: title bar, pager, horizontal tab list and the page-change sync.
     */
    private void initViews() {
        TopTitleView titleBar = (TopTitleView)findViewById(R.id.title_bar);
        titleBar.setRightButtonDrawable(R.drawable.btn_search_green);
        titleBar.setTopTitleViewClickListener(this);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        adapter.setViewPager(viewPager);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Keeps up to five pages on each side of the current one alive, so nearby category lists
        // are not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(5);
        // Swiping the pager keeps the tab strip in step: it recenters the tab and rebinds every
        // tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                scrollToCenter(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A fresh pager adapter per update discards its fragment cache, so fragments for the old list
     * are not reused for the new one.
     */
    private void setupPager() {
        MovementPagerAdapter pagerAdapter = new MovementPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    private class MovementPagerAdapter extends FragmentPagerAdapter {
        // mapping from class to fragment
        private final Map<MovementClass, Fragment> fragmentCache = new HashMap<MovementClass, Fragment>();

        public MovementPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MovementClass movementClass = classes.get(position);
            // Each fragment receives its category as a parcelable argument under "constant_data".
            Fragment fragment = fragmentCache.get(movementClass);
            if (fragment == null) {
                // create fragment
                fragment = new CircleListFragment();
                Bundle args = new Bundle();
                args.putParcelable("constant_data", movementClass);
                fragment.setArguments(args);
                fragmentCache.put(movementClass, fragment);
            }
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // The id carries the class as well as the position, so a new list does not reuse
            // fragments that were attached for another class at the same position.
            return ((long) classes.get(position).getClassId() << 32) | position;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return classes.get(position).getClassName();
        }
    }

    private class LoadCirclesTask extends AsyncTask<Void, List<MovementClass>, Void> {
        /**
         * Publishes at most twice: local data if present, then remote data when there was no local
         * data or the two lists differ.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // first load from local database.
            boolean locallyLoaded = false;
            // Runs on a worker thread, and each publishProgress call hands the list to the main
            // thread for updateClasses.
            List<MovementClass> data = MovementDao.listMovementClasses(RecommendCircleActivity.this);
            if (data != null && !data.isEmpty()) {
                publishProgress(data);
                locallyLoaded = true;
            }
            // Without a chosen city, the id 0 is sent to the server.
            City city = session.getCity();
            int cityId = 0;
            if (city != null) {
                cityId = city.getId();
            }
            ApiResult result = ActivityApi.getActivityClasses(RecommendCircleActivity.this, cityId);
            if (result != null && result.isSuccess()) {
                MovementClassListEntry e = (MovementClassListEntry) result.getData();
                if (e != null) {
                    // The remote list is sorted before the comparison, so order set by sorting
                    // does not count as a difference.
                    e.sortClassList();
                    List<MovementClass> remoteClasses = e.getClassList();
                    // Reached when the local list was null or empty.
                    if (!(data != null && !data.isEmpty())) {
                        if (!locallyLoaded) {
                            publishProgress(remoteClasses);
                        }
                    } else {
                        // compare local and remote classes.
                        if (!ClassListComparator.isSame(remoteClasses, data)) {
                            publishProgress(remoteClasses);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(List<MovementClass>... values) {
            super.onProgressUpdate(values);
            final List<MovementClass> result = values[0];
            updateClasses(result);
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int position) {
        if (position == 0) {
            finish();
        } else if (position == 1) {
            CircleSearchActivity.start(this, null);
        }
    }

    @Override
    public void onClassClick(MovementClass movementClass, int position) {
        // scroll it to the center of all items.
        scrollToCenter(position);
    }

    /**
     * Scrolls so the tab ends up near the middle of the visible window, based on how far it sits
     * from each edge. Example: items 4..10 visible (7 items, half 3), position 5 is 1 from the
     * left edge, so delta 2 and the strip scrolls to 2, revealing two more items on the left.
     */
    private void scrollToCenter(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int rightIndex = layoutManager.findLastVisibleItemPosition();
        int leftIndex = layoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = rightIndex - leftIndex + 1;
        // Too close to the left edge: the scroll target is pushed delta items before the window.
        if (position - leftIndex < visibleItemCount / 2) {
            int delta = visibleItemCount / 2 - (position - leftIndex);
            recyclerView.scrollToPosition(leftIndex - delta);
        } else if (rightIndex - position < visibleItemCount / 2) {
            int delta = visibleItemCount / 2 - (rightIndex - position);
            recyclerView.scrollToPosition(rightIndex + delta);
        } else {
            // Already near the center; scrolling to the item itself only ensures it is visible.
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * The parameter shadows the field, so the field is reached through this; the new pager adapter
     * resets the pages.
     */
    private void updateClasses(List<MovementClass> classes) {
        this.classes.clear();
        this.classes.addAll(classes);
        adapter.notifyDataSetChanged();
        setupPager();
    }
}
