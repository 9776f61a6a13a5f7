/*
 * Fills an AbsListView with movement classes through an inner adapter. The adapter shares the
 * helper's classes and selectedNames lists, so updating those lists and calling
 * notifyDataSetChanged refreshes the rows. load either restores classes from a Bundle or starts a
 * background task. That task publishes a locally stored list first, then a server list for the
 * session's city if the server list differs. In select mode, taps toggle class ids, capped at
 * MAX_SELECTED. Other modes pass the tapped class to the listener.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.data.MovementDao;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.ClassListComparator;

import java.util.ArrayList;
import java.util.List;

public class MovementClassListHelper {
    /**
     * These mode values are compared by value against the mode passed to the constructor.
     */
    public static int MODE_VIEW = 0;
    public static int MODE_SELECT = 1;
    public static int MODE_BROWSE = 2;

    private final Activity activity;
    private final AbsListView listView;
    private final int mode;
    /**
     * When true, updateClasses drops the class with id 1.
     */
    private final boolean hideSpecial;
    private final List<MovementClass> classes = new ArrayList<MovementClass>();
    private MovementClassAdapter adapter;
    /**
     * Despite its name, this list holds class ids as decimal strings, which is what the click
     * handler and getSelectedClasses compare.
     */
    private final List<String> selectedNames = new ArrayList<String>();
    /**
     * Caps toggling in the list at four selections; addSelectedNames does not apply this cap.
     */
    private static int MAX_SELECTED = 4;
    private final SettingsApi session;
    private OnClassClickListener listener;

    public interface OnClassClickListener {
        void onClassClick(MovementClass cls);
    }

    public MovementClassListHelper(Activity activity, SettingsApi session, AbsListView listView, int mode,
            boolean hideSpecial) {
        this.activity = activity;
        this.listView = listView;
        this.session = session;
        this.mode = mode;
        this.hideSpecial = hideSpecial;
    }

    public void setListener(OnClassClickListener listener) {
        this.listener = listener;
    }

    public void load(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The same key is written by saveState.
            ArrayList<MovementClass> cls = savedInstanceState.getParcelableArrayList("CLASSstate_data2");
            if (cls != null) {
                this.classes.addAll(cls);
            }
        }

        // The adapter receives these same list instances, so later changes here show up in it.
        adapter = new MovementClassAdapter(activity, this, classes, selectedNames, mode);
        listView.setAdapter(adapter);

        // Fetches when there is no saved state, or when the restored list was empty.
        if (savedInstanceState == null || this.classes.isEmpty()) {
            // On Honeycomb and later, the task runs on the shared pool; earlier versions use plain
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadClassesTask().executeOnExecutor(ThreadPools.getExecutor());
            } else {
                new LoadClassesTask().execute();
            }
        }
    }

    public void saveState(Bundle outState) {
        if (!this.classes.isEmpty()) {
            // The cast holds because classes is final and created as an ArrayList. An empty list
            // is not saved, so load will fetch again.
            outState.putParcelableArrayList("CLASSstate_data2", (ArrayList<MovementClass>) this.classes);
        }
    }

    /**
     * Must run after load has created the adapter, since it calls notifyDataSetChanged. Example:
     * ids [0, 1, 5] with hideSpecial true become [5] in MODE_SELECT and [0, 5] in MODE_BROWSE.
     */
    private void updateClasses(List<MovementClass> c) {
        this.classes.clear();

        if (hideSpecial) {
            for (MovementClass mc : c) {
                if (mc.getClassId() == 1) {
                    // Removes from the caller's list c itself. The break stops iteration right
                    // after the list changes, so only the first matching class is removed.
                    c.remove(mc);
                    break;
                }
            }
        }

        this.classes.addAll(c);

        if (mode != MODE_BROWSE) {
            for (MovementClass mc : this.classes) {
                // In every mode except MODE_BROWSE, the class with id 0 is dropped, again only its
                // first occurrence.
                if (mc.getClassId() == 0) {
                    this.classes.remove(mc);
                    break;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    private class LoadClassesTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The stored list is published first, so rows appear before the network call returns.
            List<MovementClass> classList = MovementDao.listMovementClasses(activity);
            if (classList != null && !classList.isEmpty()) {
                publishProgress(classList);
            }

            City city = session.getCity();
            int pid = 0;
            if (city != null) {
                // The pid stays 0 when the session has no city.
                pid = city.getId();
            }

            ApiResult result = ActivityApi.getActivityClasses(activity, pid);
            if (result != null && result.isSuccess()) {
                MovementClassListEntry entry = (MovementClassListEntry) result.getData();
                if (entry != null) {
                    // The server list is sorted before comparing, so the result depends on the
                    // order that sortClassList produces.
                    entry.sortClassList();

                    List<MovementClass> newClasses = entry.getClassList();
                    boolean classChanged = false;
                    // The server list is published when there was no local list, or when
                    // ClassListComparator reports a difference.
                    if (classList == null || classList.isEmpty()) {
                        classChanged = true;
                    } else {
                        boolean sameList = ClassListComparator.isSame(newClasses, classList);
                        if (!sameList) {
                            classChanged = true;
                        }
                    }

                    if (classChanged) {
                        publishProgress(newClasses);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            @SuppressWarnings("unchecked")
            List<MovementClass> data = (List<MovementClass>) values[0];
            updateClasses(data);
        }
    }

    private static class MovementClassAdapter extends BaseAdapter {
        private final Activity activity;
        private final List<MovementClass> classes;
        private final List<String> selected;
        private final MovementClassListHelper owner;
        private final int mode;
        /**
         * One listener serves every row and finds the class through the row's tag.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MovementClass cls = (MovementClass) v.getTag();

                if (mode == MODE_SELECT) {

                    final ImageView cbSelector = (ImageView) v.findViewById(R.id.cb_selector);
                    String key = String.valueOf(cls.getClassId());
                    // Tapping a selected class clears it. When four are already selected, tapping
                    // another does nothing.
                    if (selected.contains(key)) {
                        selected.remove(key);
                        cbSelector.setImageResource(R.color.transparent);
                    } else if (selected.size() < MAX_SELECTED) {
                        selected.add(key);
                        cbSelector.setImageResource(R.drawable.cb_select_down);
                    }
                } else {
                    if (owner.listener != null) {
                        owner.listener.onClassClick(cls);
                    }
                }
            }
        };

        public MovementClassAdapter(Activity activity, MovementClassListHelper owner, List<MovementClass> classes,
                List<String> selected, int mode) {
            this.activity = activity;
            this.classes = classes;
            this.mode = mode;
            this.selected = selected;
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public Object getItem(int position) {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (mode == MODE_SELECT) {
                    convertView = View.inflate(activity, R.layout.item_choose_interest, null);
                } else {
                    convertView = View.inflate(activity, R.layout.item_movement_class, null);
                }
            }

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            ImageView cbSelector = (ImageView) convertView.findViewById(R.id.cb_selector);

            MovementClass cls = classes.get(position);
            if (!TextUtils.isEmpty(cls.getClassName())) {
                tvTitle.setText(cls.getClassName());
            } else {
                tvTitle.setText("");
            }
            ImageDisplayHelper.displayDefault(activity, ivIcon, cls.getClassIconUrl());

            // bind data ends
            convertView.setTag(cls);
            // The tag and listener are reset on each bind so a recycled row reports its current
            // class.
            convertView.setOnClickListener(clickListener);

            // The selector image is redrawn from the selected list on each bind, so recycled rows
            // show the right state.
            if (mode == MODE_SELECT) {
                String key = String.valueOf(cls.getClassId());
                if (selected.contains(key)) {
                    cbSelector.setImageResource(R.drawable.cb_select_down);
                } else {
                    cbSelector.setImageResource(R.color.transparent);
                }
            } else {
                cbSelector.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Returns the live list, so caller changes affect selection without refreshing the rows.
     */
    public List<String> getSelectedNames() {
        return selectedNames;
    }

    /**
     * Results follow the order of classes. Selected ids with no matching class are dropped.
     */
    public List<MovementClass> getSelectedClasses() {
        List<MovementClass> matched = new ArrayList<MovementClass>(selectedNames.size());
        if (selectedNames.size() > 0) {
            for (MovementClass c : classes) {
                String key = String.valueOf(c.getClassId());
                if (selectedNames.contains(key)) {
                    matched.add(c);
                }
            }
        }

        return matched;
    }

    public void addSelectedNames(List<String> names) {
        // Names are appended without removing duplicates or applying the cap. The rows refresh
        // only once load has created the adapter.
        selectedNames.addAll(names);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
