/*
 * Shows a bottom dialog with two linked wheels for picking a province and a city, and reports the
 * pick through CitySelectListener. show opens the dialog and calls loadData, which starts
 * LoadCityTask. When the cache is valid, the task first publishes locally stored provinces and
 * cities; it then always fetches the server list, stores it and publishes it. Each publish
 * replaces the shared provinces and cities lists and rebinds the wheels, restoring the names given
 * to setSelection or falling back to a default province. Moving the province wheel refills the
 * city wheel with that province's cities and resets it to the first row.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.CityEntity;
import com.zebra.android.bo.Province;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.util.FeeCalculator;
import com.zebra.android.view.wheel.WheelChangeListener;
import com.zebra.android.view.wheel.WheelScrollListener;
import com.zebra.android.view.wheel.WheelView;
import com.zebra.paoyou.R;

import app.api.ActivityApi;

import app.http.ApiResult;

import state.StateView;

import java.util.ArrayList;
import java.util.List;

public class SwitchCityHelper {

    /**
     * Length of the window in which isCacheValid reports true after lastLoadTime, in milliseconds.
     */
    public static final long CACHE_DURATION_MS = 1000*60*60L;//cache 1 hour

    private static final String TAG = "SwitchCityHelper";
    /**
     * Static, so every instance shares it; zero counts as no recorded load and makes isCacheValid
     * return false.
     */
    private static long lastLoadTime;
    final int visibleItemCount = 5;
    /**
     * Retry from the error view: it resets the loading view and reloads, reading local data first
     * only if the cache is still valid.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            stateView.setLoadingState(false);
            loadData(isCacheValid());
        }
    };
    private StateView stateView;
    private final List<Province> provinces;
    private final List<City> cities;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private CityWheelAdapter provinceAdapter;
    private CityWheelAdapter cityAdapter;
    private Activity activity;
    private Dialog dialog;
    private CitySelectListener listener;

    private String selectedProvince;
    private String selectedCity;

    /**
     * True while the province wheel is dragged, so change events during the drag do not refill the
     * city list; the scroll-finished callback refills it once.
     */
    private boolean scrolling = false;

    public SwitchCityHelper(Activity activity) {
        provinces = new ArrayList<Province>();
        cities = new ArrayList<City>();
        this.activity = activity;
        initDialog();
    }
    
    public void setListener(CitySelectListener listener) {
        this.listener = listener;
    }
    
    public void setSelection(String selectedProvince, String selectedCity) {
        this.selectedProvince = selectedProvince;
        this.selectedCity = selectedCity;
    }

	/**
	 * Wraps the dialog content in a StateView so it can switch between loading, error and content,
	 * and anchors the dialog at the bottom at full screen width.
	 */
	private void initDialog() {
        dialog = new Dialog(activity, R.style.customDialog);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_city_switch, null);
        stateView = new StateView(activity);
        stateView.setContentView(dialogView);
        stateView.setListView(dialogView.findViewById(R.id
                .fx_id_same_city_switch_city_list));
        stateView.setRetryListener(retryListener);

        initWheels(dialogView);
        
         TextView titleView = (TextView)dialogView.findViewById(R.id.common_dialog_title_text);
         titleView.setText(activity.getString(R.string.select_area_dialog_title));

        dialogView.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reports the text of the selected rows to the listener, joined by a space and by
                // a comma; for example, provinces "A" and "B" give "A B" and "A,B". The
                // highlighted row's text is a Spanned from Html.fromHtml, and concatenation uses
                // its string form, which is the plain name without the font tag.
                dialog.dismiss();
                if(listener != null) {
                    CharSequence province = provinceAdapter.getItemText(provinceAdapter.getSelectedIndex());
                    CharSequence city = cityAdapter.getItemText(cityAdapter.getSelectedIndex());
                    listener.onCitySelected(province +" "+ city, province +","+ city);
                }
            }
        });

        dialogView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = FeeCalculator.getScreenWidth(activity);
        window.setAttributes(p);
        window.setGravity(Gravity.BOTTOM);
    }
    
    /**
     * Both wheels copy their current item into their adapter's selected index on every change and
     * when scrolling stops; only the province wheel also refills the city wheel.
     */
    public void initWheels(View content) {
        provinceWheel = (WheelView)content.findViewById(R.id.province_list);
        cityWheel = (WheelView)content.findViewById(R.id.city_list);
        
        provinceWheel.setVisibleItems(visibleItemCount);
        provinceWheel.addChangeListener(new WheelChangeListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateSelection(wheel);
                if(!scrolling)
                    onProvinceChanged(newValue);
            }
        });

        provinceWheel.addScrollListener(new WheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateSelection(wheel);
                onProvinceChanged(provinceWheel.getCurrentItem());
            }
        });
        
        cityWheel.addChangeListener(new WheelChangeListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateSelection(wheel);
            }
        });
        cityWheel.addScrollListener(new WheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateSelection(wheel);
            }
        });

        provinceAdapter = new CityWheelAdapter(activity, CityWheelAdapter.TYPE_PROVINCE);
        cityAdapter = new CityWheelAdapter(activity, CityWheelAdapter.TYPE_CITY);

        provinceWheel.setViewAdapter(provinceAdapter);
        cityWheel.setViewAdapter(cityAdapter);


        cityAdapter.setPendingSelection(selectedCity);
    }
    
    /**
     * Runs on each publish. An empty province list shows the error view. With a stored province
     * name, it selects that province and then the stored city among its cities. Otherwise it
     * selects the province named by R.string.default_province and shows that province's cities
     * from the first row.
     */
    private void bindData() {
        if(provinces.isEmpty()) {
           stateView.showError();
        } else {
            provinceAdapter.setItems(provinces);
            if(!TextUtils.isEmpty(selectedProvince)) {
                // If no province matches, selectedIndex keeps its previous value (0 on first
                // load), so that province and its cities are used.
                provinceAdapter.selectByName(selectedProvince);
                provinceWheel.setCurrentItem(provinceAdapter.getSelectedIndex());
                int provinceId = provinces.get(provinceAdapter.getSelectedIndex()).getProvinceId();
                cityWheel.setScrollingEnabled(true);
                cityAdapter.setItems(getCitiesByProvince(provinceId));
                cityAdapter.setTextSize(18);
                cityAdapter.selectByName(selectedCity);
                cityWheel.setCurrentItem(cityAdapter.getSelectedIndex());
            } else {
                // With no stored selection, the default province is selected and its cities are
                // shown.
                provinceAdapter.selectByName(activity.getString(R.string.default_province));
                int provinceId = provinces.get(provinceAdapter.getSelectedIndex()).getProvinceId();
                cityAdapter.setItems(getCitiesByProvince(provinceId));
                cityAdapter.setTextSize(18);
                provinceWheel.setCurrentItem(provinceAdapter.getSelectedIndex());
                // Refills the city list again and also resets the city wheel to its first row.
                onProvinceChanged(provinceAdapter.getSelectedIndex());
            }
        }
    }

    public void show() {
        if(dialog != null) {
            dialog.show();
        }
        loadData(isCacheValid());
    }

    /**
     * True only when a load time is recorded and is less than an hour old; a load 59 minutes ago
     * counts as valid, one 61 minutes ago does not.
     */
    private boolean isCacheValid() {
        long time = System.currentTimeMillis();
        return lastLoadTime > 0 && time-lastLoadTime < CACHE_DURATION_MS;
    }

    /**
     * Shows the spinner only when nothing is bound yet and otherwise keeps the current wheels on
     * screen. A new load starts whenever the cache is invalid or the wheels are empty.
     */
    private void loadData(boolean isCacheValid) {
        if(provinceAdapter.isEmpty()) {
            stateView.showLoading();
        } else {
            stateView.showContent();
        }
        if(!isCacheValid || provinceAdapter.isEmpty())
            new LoadCityTask(isCacheValid).execute();
    }
    
    /**
     * Highlights the current row and keeps the wheel's scrolling enabled.
     */
    private void updateSelection(WheelView wheel) {
        // The cast holds for the two wheels set up in initWheels, whose adapters are both
        // CityWheelAdapter.
        CityWheelAdapter adapter = (CityWheelAdapter)wheel.getViewAdapter();
        adapter.setSelectedIndex(wheel.getCurrentItem());
        wheel.setScrollingEnabled(true);
    }
    
    /**
     * newValue must be a valid index into provinces. The city wheel always moves to the new
     * province's first city, so a province change never keeps the old city row.
     */
    private void onProvinceChanged(int newValue){
        int provinceId = provinces.get(newValue).getProvinceId();
        cityWheel.setScrollingEnabled(true);
        cityAdapter.setItems(getCitiesByProvince(provinceId));
        cityAdapter.setTextSize(18);
        cityAdapter.setSelectedIndex(0);
        cityWheel.setCurrentItem(0);
    }

    public interface CitySelectListener {
        void onCitySelected(String areaName, String areaCode);
    }

    /**
     * loads city data task
     */
    class LoadCityTask extends AsyncTask<Void, Object, ApiResult> {
        private final boolean isCacheValid;

        public LoadCityTask(boolean isCacheValid) {
            this.isCacheValid = isCacheValid;
        }

        /**
         * Publishing local data first lets the wheels show the stored lists while the network call
         * runs; the local pair is published only when both lists are non-empty.
         */
        @Override
        protected ApiResult doInBackground(Void... params) {

            if(isCacheValid) {
                List<Province> provinceList = LocationRepository.queryAllProvinces(activity);
                List<City> cityList = LocationRepository.queryAllCities(activity);
                if(provinceList != null && !provinceList.isEmpty() && cityList != null
                        && !cityList.isEmpty()) {
                    publishProgress(provinceList, cityList);
                }
            }

            ApiResult result = ActivityApi.getActivityCityList(activity);
            if(result != null && result.isSuccess()) {
                CityEntity data = (CityEntity)result.getData();

                // Stores the fresh lists for later loads and then publishes them, so the wheels
                // end up bound to the server data.
                LocationRepository.saveCities(activity, data.getCityList());
                LocationRepository.saveProvinces(activity, data.getProvinceList());

                publishProgress(data.getProvinceList(), data.getCityList());
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. values[0] is the province list and values[1] the city list,
            // in the order both publishProgress calls pass them.
            List<Province> newProvince = (List< Province >)values[0];
            List<City> newCity = (List< City >)values[1];
            provinces.clear();
            provinces.addAll(newProvince);
            cities.clear();
            cities.addAll(newCity);

            bindData();
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // The final view reflects only the network result: a failed fetch shows the error view
            // even if local data was already bound.
            if(result != null && result.isSuccess()) {
                stateView.showContent();
            } else {
                stateView.showError();
            }
        }
    }

    /**
     * Scans all cities and keeps those whose province id matches; returns an empty list when none
     * match or no cities are loaded.
     */
    public List<City> getCitiesByProvince(int provinceId) {
        List<City> citys = new ArrayList<City>();
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getProvinceId() == provinceId) {
                citys.add(cities.get(i));
            }
        }
        return citys;
    }

}
