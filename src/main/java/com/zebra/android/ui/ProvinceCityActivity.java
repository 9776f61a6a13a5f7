/*
 * Shows the cities of the province passed in the "constant_data" extra and returns the chosen city
 * to the caller. onCreate either restores a saved city list or calls loadData, which runs
 * LoadCitiesTask in the background. The task publishes the locally stored cities first when none
 * are shown, then fetches the full list from the server, stores it, queries again and publishes
 * that result. Each published list reaches updateCities through onProgressUpdate and replaces the
 * contents of the cities list that the adapter reads. Row 0 is an "unlimit" entry that finishes
 * with RESULT_OK and no city.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.CityEntity;
import com.zebra.android.bo.Province;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.data.session.Language;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.util.DateFormatUtil;
import app.concurrent.ThreadPools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProvinceCityActivity extends ActivityBase implements AdapterView.OnItemClickListener {
    private Province province;
    /**
     * This one list instance is shared with CityAdapter and is only refilled in place, so the
     * adapter always sees the current contents.
     */
    private final List<City> cities = new ArrayList<City>();
    private CityAdapter cityAdapter;

    private ListView listView;
    private SettingsApi prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        prefs = Navigator.getSession(this);
        // The background task calls getProvinceId on this, so the activity needs this extra in
        // order to load anything.
        province = getIntent().getParcelableExtra("constant_data");
        initViews();
        if (savedInstanceState != null) {
            ArrayList<City> list = savedInstanceState.getParcelableArrayList("state_listdata");
            if (list != null) {
                cities.addAll(list);
            }
        }
        // The adapter receives the same list object, so the later refills in updateCities appear
        // after notifyDataSetChanged with no new adapter.
        cityAdapter = new CityAdapter(this, cities);
        listView.setAdapter(cityAdapter);

        // After a restore that brought back saved cities, they are shown and no reload starts, so
        // the repository and server sync is skipped until the activity is created fresh.
        if (null == savedInstanceState || cities.isEmpty()){
            loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved, so a restore then finds no "state_listdata" and starts the
        // load again.
        if (!cities.isEmpty()) {
            // The cast holds because the field is created as an ArrayList.
            outState.putParcelableArrayList("state_listdata", (ArrayList<City>) cities);
        }
    }

    private void initViews() {
        listView = (ListView) findView(R.id.listview);
        listView.setOnItemClickListener(this);
    }

    /**
     * With a null city the result is still RESULT_OK, only without the "constant_data" extra;
     * onItemClick uses this for the "unlimit" row.
     */
    private void finishWithCity(City city) {
        if (city != null) {
            Intent data = new Intent();
            data.putExtra("constant_data", city);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Looks up the row's subviews once per inflated row and is kept as the row's tag so that
     * recycled rows skip findViewById.
     */
    private static class CityViewHolder {
        TextView nameView;
        TextView letterView;
        RelativeLayout cityLayout;
        View titleLine;
        public CityViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            letterView = (TextView) view.findViewById(R.id.tv_letter);
            cityLayout = (RelativeLayout) view.findViewById(R.id.rl_city);
            titleLine = view.findViewById(R.id.title_line);
        }
    }

    /**
     * Adds one leading row to the city list. Position 0 is "unlimit" and position n shows
     * cities.get(n - 1). For example, 3 cities give a count of 4, and position 3 shows
     * cities.get(2).
     */
    private static class CityAdapter extends BaseAdapter {
        private final List<City> cities;
        private final Activity context;

        public CityAdapter(Activity context, List<City> cities) {
            this.cities = cities;
            this.context = context;
        }

        @Override
        public int getCount() {
            return cities.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            //第0项为“不限”，返回适配器本身作为标记
            if (position == 0) {
                return this;
            } else {
                return cities.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_city, null);
                holder = new CityViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CityViewHolder) convertView.getTag();
            }
            bindItem(holder, position);
            return convertView;
        }

        private void bindItem(CityViewHolder holder, int position) {
            // The letter header is hidden on every row, including row 0.
            holder.letterView.setVisibility(View.GONE);
            if (position == 0) {
                holder.nameView.setText(context.getString(R.string.unlimit));
            } else {
                City city = cities.get(position - 1);
                // The display name follows the current language: TW uses the traditional name, EN
                // the English name, and any other language the default name.
                Language language = Language.fromContext(context);
                if (language == Language.TW) {
                    holder.nameView.setText(city.getCityNameTr());
                }else if (language == Language.EN){
                    holder.nameView.setText(city.getCityNameEn());
                }else{
                    holder.nameView.setText(city.getCityName());
                }
                holder.titleLine.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Must run on the main thread because it changes the adapter's data. The task calls it only
     * from onProgressUpdate.
     */
    public void updateCities(List<City> citys) {
        cities.clear();
        cities.addAll(citys);
        cityAdapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // The "unlimit" row returns the adapter itself from getItem, so an identity check against
        // cityAdapter picks it out.
        if (item == cityAdapter) {
            finishWithCity(null);
        } else if (item instanceof City) {
            finishWithCity((City) item);
        }

    }


    private void loadData() {
        // From HONEYCOMB on, the task runs on the shared ThreadPools executor; older platforms use
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadCitiesTask().executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new LoadCitiesTask().execute();
        }
    }

    /**
     * Can publish twice: once with the stored cities and once with the cities after the server
     * sync.
     */
    class LoadCitiesTask extends AsyncTask<Void, List<City>, ApiResult> {

        @Override
        protected void onProgressUpdate(List<City>... values) {
            super.onProgressUpdate(values);
            updateCities(values[0]);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            // Stored cities are read only when nothing is shown yet, so a restored list is not
            // overwritten by the local copy.
            if (cities.isEmpty()) {
                List<City> cities1 = LocationRepository.queryCitiesByProvince(self, province.getProvinceId());
                if (cities1 != null && (!cities1.isEmpty())) {
                    publishProgress(cities1);
                }
            }

            //更新城市
            String lastCityUpdateTime = DateFormatUtil.formatDate(new Date());
            ApiResult result = ActivityApi.getActivityCityList(self);
            if (result != null && result.isSuccess()) {
                CityEntity cityEntity = (CityEntity) result.getData();
                // The stored cities and provinces are replaced from the response before the query
                // for this province runs, so the second publish reflects the server data. That
                // list is published even if it is empty.
                LocationRepository.saveCities(self, cityEntity.getCityList());
                LocationRepository.saveProvinces(self, cityEntity.getProvinceList());
                List<City> citys = LocationRepository.queryCitiesByProvince(self, province.getProvinceId());
                publishProgress(citys);

                //记录本次城市更新时间
                prefs.setCustomSetting("LASTCITYUPDATE", lastCityUpdateTime);

            }
            return result;
        }

    }
}
