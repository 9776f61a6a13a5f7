/*
 * Drives one tab's class strip and pages: a horizontal RecyclerView of MovementClass entries and a
 * ViewPager with one list fragment per class. Selecting a page or clicking a class scrolls the
 * strip so the item sits near the middle. The constructor builds the strip adapter on the caller's
 * list, and init must run after the view is inflated and before updateVisibility, refresh or any
 * scrolling, because those read the views that init finds.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zebra.android.bo.MovementClass;
import com.zebra.android.match.MatchListFragment;
import com.zebra.android.movement.MovementClassAdapter;
import com.zebra.android.movement.MovementListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MovementTabHelper implements MovementClassAdapter.OnClassSelectedListener {

    /**
     * These values double as the hosting fragment's tab ids.
     */
    static final int TYPE_MOVEMENT = 1;
    static final int TYPE_MATCH = 2;

    protected Activity activity;
    protected MovementNewFragment fragment;

    protected RecyclerView classRecycler;
    protected ViewPager viewPager;

    /**
     * Picks the kind of page fragment and the tab for which the strip and pager are shown.
     */
    private final int type;

    private MovementClassAdapter classAdapter;
    private FragmentPagerAdapter pagerAdapter;

    public MovementTabHelper(MovementNewFragment fragment, int type, List<MovementClass> classes) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.type = type;
        // The adapter keeps the caller's list reference, so changes made to that list in place
        // show up after a notify.
        this.classAdapter = new MovementClassAdapter(fragment.getActivity(), classes, this);
    }

    public void init(View container, int classContainerId, int viewPagerId, List<MovementClass> classes) {

        classRecycler = (RecyclerView) container.findViewById(classContainerId);
        viewPager = (ViewPager) container.findViewById(viewPagerId);

        classRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Keeps up to five pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(5);

        // Linking the pager lets the strip adapter act on the pager when a class is chosen, and it
        // then reports back through onClassClick.
        classAdapter.setViewPager(viewPager);

        classRecycler.setLayoutManager(layoutManager);
        classRecycler.setAdapter(classAdapter);

        // An empty list leaves the pager without an adapter until refresh supplies classes.
        if (!classes.isEmpty()) {
            // The reorder changes the shared list in place and runs only here, on lists of seven
            // or more; for example [A,B,C,D,E,F,G,H] becomes [A,F,G,B,C,D,E,H].
            if (classes.size() >= 7) {
                // moves the entries at positions 5 and 6 to positions 1 and 2
                classes.add(1, classes.get(5));
                classes.remove(6);
                classes.add(2, classes.get(6));
                classes.remove(7);
            }
            setupAdapter(classes);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                scrollToCenter(position);
                // Rebinds the strip rows after each page change.
                classAdapter.notifyDataSetChanged();
            }
        });
    }

    void updateVisibility(int tab) {
        // Both views are visible only when the selected tab equals this helper's type; otherwise
        // both are gone.
        classRecycler.setVisibility(tab == type ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(tab != type ? View.GONE : View.VISIBLE);
    }

    void refresh(List<MovementClass> classes) {
        // The strip is notified first, then the pager gets an adapter for the new list.
        classAdapter.notifyDataSetChanged();
        setupAdapter(classes);
    }

    private void setupAdapter(List<MovementClass> classes) {
        // The pager adapter is created for each new list instance; refreshes with the same list
        // reuse it and notify it of changes.
        if (pagerAdapter == null || ((ClassPagerAdapter) pagerAdapter).classes != classes) {
            pagerAdapter = new ClassPagerAdapter(fragment.getFragmentManager(), classes);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClassClick(MovementClass cls, int position) {
        scrollToCenter(position);
    }

    private void scrollToCenter(int position) {
        LinearLayoutManager manager = (LinearLayoutManager) classRecycler.getLayoutManager();
        // Example with first 10 and last 16: count is 7 and half is 3. Position 11 is 1 from the
        // start, so the strip scrolls to 8; position 15 is 1 from the end, so it scrolls to 18;
        // position 13 scrolls to itself.
        int last = manager.findLastVisibleItemPosition();
        int first = manager.findFirstVisibleItemPosition();
        int count = last - first + 1;

        if (position - first < count / 2) {
            int distance = count / 2 - (position - first);
            classRecycler.scrollToPosition(first - distance);
        } else {
            if (last - position < count / 2) {
                int distance = count / 2 - (last - position);
                classRecycler.scrollToPosition(last + distance);
            } else {
                classRecycler.scrollToPosition(position);
            }

        }
    }

    private class ClassPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page fragments are cached per MovementClass used as a map key, so getItem returns the
         * same fragment for the same class.
         */
        private final Map<MovementClass, Fragment> fragmentCache = new HashMap<>();
        private final List<MovementClass> classes;

        public ClassPagerAdapter(FragmentManager fm, List<MovementClass> classes) {
            super(fm);
            this.classes = classes;
        }

        @Override
        public Fragment getItem(int position) {
            MovementClass cls = classes.get(position);
            Fragment fragment = fragmentCache.get(cls);
            if (fragment == null) {
                // The helper's type decides between movement and match list pages.
                if (type == TYPE_MOVEMENT) {
                    fragment = new MovementListFragment();
                } else {
                    fragment = new MatchListFragment();
                }
                Bundle args = new Bundle();
                // The page fragment receives its class under "constant_data".
                args.putParcelable("constant_data", cls);
                fragment.setArguments(args);

                fragmentCache.put(cls, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            MovementClass cls = classes.get(position);
            return cls.getClassName();
        }
    }
}
