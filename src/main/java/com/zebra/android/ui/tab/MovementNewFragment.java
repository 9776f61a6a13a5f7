/*
 * Hosts a two-tab screen that switches between a movement list, run by MovementTabHelper, and a
 * match list inflated on first use and bound through MatchListHelper, plus a city button and
 * search and scan actions. onCreate restores the selected tab and class list, or starts
 * LoadClassesTask, whose results reach the tab helper through updateClasses. onCreateView fills
 * the city button from the stored City, else from the stored location, then keeps the content
 * hidden or shown according to a location-permission check. Location callbacks and location events
 * may relabel the city button only while no City object is tagged on it. A city picked in
 * CityActivity is stored, tagged on the button and broadcast, and it reloads the match list.
 */
package com.zebra.android.ui.tab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.data.MovementDao;
import com.zebra.android.match.MatchListHelper;
import com.zebra.android.match.MatchSearchActivity;
import com.zebra.android.movement.MovementSearchActivity;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.CityActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.util.LocationHelper;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.AppPrefs;
import app.settings.SettingsApi;

import app.dialog.AlertDialogBuilder;
import app.util.ClassListComparator;

import app.dialog.ConfirmDialog;

import app.http.ApiResult;

import java.util.ArrayList;
import java.util.List;

public class MovementNewFragment extends BaseFragment implements View.OnClickListener, LocationHelper.LocationCallback, EventSubscriber {
    private static final String TAG = "MovementNewFragment";

    private final int matchTabValue = 2;
    /**
     * Holds TYPE_MOVEMENT or TYPE_MATCH; it is saved and restored under "state_state" so the
     * selected tab survives recreation.
     */
    private int currentTab = MovementTabHelper.TYPE_MOVEMENT;

    /**
     * One list instance shared with the tab helper and its strip adapter, so it is changed in
     * place rather than replaced; it must stay an ArrayList for the cast in onSaveInstanceState.
     */
    private final List<MovementClass> classList = new ArrayList<>();

    private MovementTabHelper tabHelper;

    private MatchListHelper matchHelper;

    private TextView movementTab;
    private TextView matchTab;
    private View contentView;
    private View locationFailView;
    private ViewStub locationStub;
    private TextView cityButton;
    private ViewStub matchStub;
    private View matchView;
    /**
     * Stays null until the permission stub is inflated; showContentView checks it before hiding
     * it.
     */
    private View agreeView;

    private SettingsApi dataManager;

    private LocationHelper locationManager;

    private LoadClassesTask loadClassesTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session settings that supply and store the chosen city and the last location;
        // LoadClassesTask also reads the city from it on its background thread.
        dataManager = Navigator.getSession(getActivity());

        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("state_state");
            // The cached classes are only present when a non-empty list was saved.
            ArrayList<MovementClass> classCache = savedInstanceState.getParcelableArrayList("state_listdata");
            if (classCache != null) {
                classList.addAll(classCache);
            }
        }

        // Always built with the movement type and given the shared classList, so the strip adapter
        // reads whatever updateClasses later puts into it.
        tabHelper = new MovementTabHelper(this, MovementTabHelper.TYPE_MOVEMENT, classList);

        matchHelper = new MatchListHelper(getActivity(), dataManager, savedInstanceState);

        // A restored list skips loading, while an empty one (the save step stores nothing when
        // empty) triggers a fresh load.
        if (classList.isEmpty()) {
            loadClassesTask = new LoadClassesTask();
            loadClassesTask.execute();
        }

        // Updates are started and stopped in onResume and onPause; results arrive in onLocation.
        locationManager = new LocationHelper(getActivity());
        locationManager.setCallback(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_state", currentTab);
        if (!classList.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) classList);
        }

        // The match helper writes its own state into the same bundle it later reads back from
        // savedInstanceState in onCreate.
        matchHelper.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_movement_new, null);

        contentView = view.findViewById(R.id.ll_content);
        locationFailView = view.findViewById(R.id.tv_location_fail);
        locationStub = (ViewStub) view.findViewById(R.id.vs_location_pms);

        movementTab = (TextView) view.findViewById(R.id.tv_movement);
        movementTab.setOnClickListener(this);
        matchTab = (TextView) view.findViewById(R.id.tv_match);
        matchTab.setOnClickListener(this);

        ImageView searchBtn = (ImageView) view.findViewById(R.id.iv_search);
        searchBtn.setOnClickListener(this);
        ImageView scanBtn = (ImageView) view.findViewById(R.id.iv_scan);
        scanBtn.setOnClickListener(this);

        cityButton = (TextView) view.findViewById(R.id.bt_city);
        cityButton.setOnClickListener(this);
        City city = dataManager.getCity();
        if (city != null) {
            Language lan = Language.fromContext(getActivity());
            if (lan == Language.TW) {
                cityButton.setText(city.getCityNameTr());
            } else {
                cityButton.setText(city.getCityName());
            }
            // The keyed tag holds the plain city name so location updates can skip setting an
            // identical label; the untagged tag holds the City object, which marks a chosen city
            // and stops location updates from relabelling the button.
            cityButton.setTag(R.id.bt_city, city.getCityName());
            cityButton.setTag(city);
        } else {
            DelimitedRecord location = dataManager.getLocation();
            if (location != null && location.getCity() != null) {
                // String.replace removes every occurrence, so both the city and province suffix
                // characters are stripped from the stored name before it is shown and looked up.
                String loc = location.getCity().replace("市", "").replace("省", "");
                cityButton.setText(loc);
                cityButton.setTag(R.id.bt_city, loc);
                Language lan = Language.fromContext(getActivity());
                if (lan == Language.TW) {
                    // For the TW language the simplified name is looked up locally and its
                    // traditional form shown, keeping the plain name as the keyed tag.
                    City cityItem = LocationRepository.queryCityByName(getActivity(), loc);
                    if (cityItem != null && cityItem.getCityNameTr() != null) {
                        cityButton.setText(cityItem.getCityNameTr());
                    }
                }
            }
        }

        // The view hierarchy is new, so any match view from an earlier one is dropped and
        // updateMatchView inflates the new stub on demand.
        matchView = null;

        tabHelper.init(view, R.id.recyclerview, R.id.viewpager, classList);
        matchStub = (ViewStub) view.findViewById(R.id.vs_match);

        // While the content is still hidden this only styles the tab labels;
        // checkLocationPermission then shows the content, and showContentView calls updateTabs
        // again to set visibility.
        updateTabs(currentTab);
        checkLocationPermission();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadClassesTask != null) {
            // Cancelling also stops any later publishProgress calls from reaching
            // onProgressUpdate.
            loadClassesTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        locationManager.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach onEventMainThread only between onStart and onStop.
        EventPoster.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the CityActivity launch in onClick; the result intent is expected
        // to carry the City under "constant_data".
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            City city = data.getParcelableExtra("constant_data");
            updateCity(city);
            // The match list is reloaded only if it was ever inflated; otherwise its first bind
            // happens with the new city already stored.
            if (matchView != null) {
                matchHelper.reload();
            }
            EventPoster.getInstance().postCity(city);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_agree) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without a rationale the system dialog is shown directly; otherwise an
                // explanation dialog appears first and requests the permission once confirmed.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Request code 124 is the one onRequestPermissionsResult checks before
                    // re-running checkLocationPermission.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 124);
                } else {
                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());
                    dialogBuilder.setMessage(getString(R.string.allow_to_location));
                    dialogBuilder.create().setCancelable(false);
                    dialogBuilder.setPositiveText("");
                    dialogBuilder.setup();
                    dialogBuilder.create().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(ConfirmDialog dialog) {
                            dialog.dismiss();
                            MovementNewFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 124);
                        }
                    });
                    dialogBuilder.show();
                }
            } else {
                // Permission already granted, so the failure notice is hidden and the content
                // shown without asking again.
                locationFailView.setVisibility(View.GONE);
                showContentView();
            }
        } else if (id == R.id.bt_city) {
            Intent intent = new Intent(getActivity(), CityActivity.class);
            startActivityForResult(intent, 2);
        } else if (id == R.id.tv_movement) {
            selectTab(MovementTabHelper.TYPE_MOVEMENT);
        } else if (id == R.id.tv_match) {
            selectTab(MovementTabHelper.TYPE_MATCH);
        } else if (id == R.id.iv_search) {
            // Search opens the screen for whichever tab is selected.
            if (currentTab == MovementTabHelper.TYPE_MOVEMENT) {
                startActivity(new Intent(getActivity(), MovementSearchActivity.class));
            } else {
                startActivity(new Intent(getActivity(), MatchSearchActivity.class));
            }
        } else if (id == R.id.iv_scan) {
            // Scanning requires a logged-in session; otherwise the login prompt is shown instead.
            if (!Session.isLoggedIn(dataManager)) {
                AccountFlow.promptLogin(getActivity());
            } else {
                BarCodeCheckActivity.startGeneralCheck(getActivity());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; on denial nothing changes and the agree view stays up.
        if (requestCode == 124 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        }
    }

    private void selectTab(int tab) {
        // Selecting the tab that is already current does nothing.
        if (currentTab != tab) {
            currentTab = tab;
            updateTabs(currentTab);
        }
    }

    private void updateTabs(int tab) {
        if (MovementTabHelper.TYPE_MOVEMENT == tab) {
            movementTab.setSelected(true);
            movementTab.setTextColor(getResources().getColor(R.color.white));
            matchTab.setSelected(false);
            matchTab.setTextColor(getResources().getColor(R.color.text_color_black));
        } else if (MovementTabHelper.TYPE_MATCH == tab) {
            matchTab.setSelected(true);
            matchTab.setTextColor(getResources().getColor(R.color.white));
            movementTab.setSelected(false);
            movementTab.setTextColor(getResources().getColor(R.color.text_color_black));
        }

        // Tab content is switched only while the content view is shown; before that,
        // showContentView applies it.
        if (contentView.getVisibility() == View.VISIBLE) {
            tabHelper.updateVisibility(tab);
            updateMatchView(tab);
        }
    }

    private void updateClasses(List<MovementClass> classes) {
        // Clearing and refilling keeps the same instance that the strip adapter holds.
        classList.clear();
        classList.addAll(classes);
        // The published list, not classList, goes to the pager, so each publication is a new
        // instance and setupAdapter builds a new pager adapter for it.
        tabHelper.refresh(classes);
    }

    private void updateMatchView(int tab) {
        if (MovementTabHelper.TYPE_MOVEMENT == tab) {
            if (matchView != null) {
                matchView.setVisibility(View.GONE);
            }
        } else if (MovementTabHelper.TYPE_MATCH == tab) {
            if (matchView == null) {
                // A ViewStub can be inflated only once, so the inflated view is kept and only its
                // visibility changes after that.
                matchView = matchStub.inflate();
                matchHelper.bindView(matchView);
            }
            matchView.setVisibility(View.VISIBLE);
        }
    }

    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The preference allows the agree screen once: it is cleared before inflating, so
            // later checks without permission show the failure notice over the content instead.
            if (AppPrefs.isLocationRequest(getActivity())) {
                AppPrefs.disableLocationRequest(getActivity());
                agreeView = locationStub.inflate();
                contentView.setVisibility(View.GONE);
                Button agreeBtn = (Button) agreeView.findViewById(R.id.bt_agree);
                agreeBtn.setOnClickListener(this);
            } else {
                locationFailView.setVisibility(View.VISIBLE);
                showContentView();
            }
        } else {
            showContentView();
        }
    }

    private void showContentView() {
        // Visibility is set before updateTabs runs, because updateTabs applies tab content only
        // when the content view is visible.
        if (contentView.getVisibility() != View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
        }
        if (agreeView != null) {
            agreeView.setVisibility(View.GONE);
        }
        updateTabs(currentTab);
    }

    private void updateCity(City city) {
        // Storing the City makes it the source for the next onCreateView and for the class
        // request's city id.
        dataManager.setCity(city);
        Language lan = Language.fromContext(getActivity());
        if (lan == Language.TW) {
            cityButton.setText(city.getCityNameTr());
        } else {
            cityButton.setText(city.getCityName());
        }
        cityButton.setTag(R.id.bt_city, city.getCityName());
        cityButton.setTag(city);
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.LocationEvent) {
            AppEvent.LocationEvent locationEvent = (AppEvent.LocationEvent) event;
            // Only applies while no City object is tagged on the button, that is before any city
            // is picked; for example, a tag of "X" plus the city suffix becomes the label "X".
            if (cityButton.getTag() == null && !TextUtils.isEmpty(locationEvent.getTag())) {
                String localCity = locationEvent.getTag().replace("市", "");
                // Skips relabelling when the keyed tag already holds the same plain name.
                if (!localCity.equals(cityButton.getTag(R.id.bt_city))) {
                    cityButton.setText(localCity);
                    cityButton.setTag(R.id.bt_city, localCity);
                    Language lan = Language.fromContext(getActivity());
                    if (lan == Language.TW) {
                        City cityItem = LocationRepository.queryCityByName(getActivity(), localCity);
                        if (cityItem != null && cityItem.getCityNameTr() != null) {
                            cityButton.setText(cityItem.getCityNameTr());
                        }
                    }
                }
            }
        }
    }

    /**
     * Names other than "MOVEMENT" and "MATCH" are ignored.
     */
    public void selectTabByName(String tabName) {
        if ("MOVEMENT".equals(tabName)) {
            selectTab(MovementTabHelper.TYPE_MOVEMENT);
        } else if ("MATCH".equals(tabName)) {
            selectTab(MovementTabHelper.TYPE_MATCH);
        }
    }

    @Override
    public void onLocation(BDLocation location, boolean isSuccess, String province, String cityCode, String city, String district) {
        if (isSuccess) {
            // The record stores longitude before latitude, both as strings, followed by province,
            // city code and city.
            DelimitedRecord locationdata = new DelimitedRecord(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()),
                    province, cityCode, city);
            // The location is stored on every success, even when the button is left unchanged.
            dataManager.setLocation(locationdata);
            try {
                // The button is relabelled only when it exists, carries no chosen City and the
                // reported city name is not empty.
                if (cityButton != null && cityButton.getTag() == null && !TextUtils.isEmpty(city)) {
                    // These two city codes get fixed string resources instead of the reported
                    // city name, and they set no bt_city tag.
                    if (cityCode != null && (cityCode.equals("2911") || cityCode.equals("2912"))) {
                        if (cityCode.equals("2911")) {
                            cityButton.setText(R.string.macau);
                        } else {
                            cityButton.setText(R.string.hongkong);
                        }
                    } else {
                        // Same suffix stripping and TW lookup as the event path, so both sources
                        // produce the same keyed tag for a city.
                        String localCity = city.replace("市", "");
                        if (!localCity.equals(cityButton.getTag(R.id.bt_city))) {
                            cityButton.setText(localCity);
                            cityButton.setTag(R.id.bt_city, localCity);
                            Language lan = Language.fromContext(getActivity());
                            if (lan == Language.TW) {
                                City cityItem = LocationRepository.queryCityByName(getActivity(), localCity);
                                if (cityItem != null && cityItem.getCityNameTr() != null) {
                                    cityButton.setText(cityItem.getCityNameTr());
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure while relabelling is printed and swallowed; the location has already
                // been stored by then.
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes the cached classes first, then the remote ones when nothing was cached or they
     * differ from the cache.
     */
    private class LoadClassesTask extends AsyncTask<Void, List<MovementClass>, Void> {
        // Read on the UI thread when the task is made; getActivity() is null once the fragment
        // has gone.
        private final Context context = getActivity().getApplicationContext();

        /**
         * Runs off the UI thread: the local list first, then the remote list for the chosen city.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            List<MovementClass> classes = MovementDao.listMovementClasses(context);
            boolean dataLoaded = false;
            if (classes != null && !classes.isEmpty()) {
                dataLoaded = true;
                publishProgress(classes);
            }

            City city = dataManager.getCity();
            // With no chosen city the request is sent with id 0.
            int cid = city != null ? city.getId() : 0;

            ApiResult res = ActivityApi.getActivityClasses(context, cid);
            // A failed or empty response leaves whatever was published from the cache.
            if (res != null && res.isSuccess()) {
                MovementClassListEntry data = (MovementClassListEntry) res.getData();
                if (data != null) {
                    List<MovementClass> remoteClasses = data.getClassList();
                    if (classes != null && !classes.isEmpty()) {
                        // When the lists match, nothing more is published, so the cached list
                        // stays on screen.
                        boolean same = ClassListComparator.isSame(remoteClasses, classes);
                        if (!same) {
                            publishProgress(remoteClasses);
                        }
                    } else {
                        if (!dataLoaded) {
                            publishProgress(remoteClasses);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(List<MovementClass>[] values) {
            super.onProgressUpdate(values);
            // update movement list ;
            List<MovementClass> classes = values[0];
            updateClasses(classes);
        }
    }
}
