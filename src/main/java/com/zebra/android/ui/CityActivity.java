/*
 * Lets the user pick a city and returns it to the caller with RESULT_OK under "constant_data". On
 * a fresh start, cached cities from LocationRepository are shown first. CityLoadTask then
 * refreshes them from the network, saves them, and hands hot and full lists to updateCityLists on
 * the UI thread. Three lists are kept: allCities is the sorted search source, displayedCities is
 * the current search result behind the ListView, and hotCities backs the header grid. A location
 * lookup runs alongside and fills the header's current-city label, which can also be tapped to
 * pick that city.
 */
package com.zebra.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zebra.android.bo.City;
import com.zebra.android.bo.CityEntity;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.LocationHelper;
import com.zebra.android.util.LocationHelper.LocationCallback;
import com.zebra.android.view.LetterBarView;
import com.zebra.android.view.LetterBarView.LetterSelectListener;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.data.session.Language;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import app.util.DateFormatUtil;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as click listener for the header, grid names and buttons, as item listener for list rows,
 * and as location callback; every selection path ends in finishWithCity once a City is resolved.
 */
public class CityActivity extends ActivityBase implements
        OnClickListener, OnItemClickListener, LocationCallback {

	/**
	 * Column count for the hot-city grid in English; HOT_GRID_COLUMNS applies otherwise.
	 * hotGridColumns uses the pair for the grid itself and for its height calculation, so both
	 * stay in step.
	 */
	private static final int NARROW_GRID_COLUMNS = 3;
	private static final int HOT_GRID_COLUMNS = 4;

	/**
	 * Header block with the location label and hot-city grid; it is hidden while the search box
	 * has text so only matching rows remain.
	 */
	private View headerLayout;
	private ImageView finishButton;
	private ImageView deleteButton;
	/**
	 * Shows the resolved current city. Its tag holds the matched City, a string id code, or null,
	 * and onClick uses the tag to decide what to return.
	 */
	private TextView locationText;
	/**
	 * Takes locationText's place while locating or after a failed match, showing a status string
	 * instead.
	 */
	private TextView locationStatusText;
	private EditText searchEdit;
	private View titleLayout;
	private ListView cityList;
	private GridView hotCityGrid;
	private LetterBarView letterBar;

	private CityListAdapter cityAdapter;
	private HotCityAdapter hotCityAdapter;

    /**
     * The full sorted list that the search filters over. displayedCities and hotCities are handed
     * to the adapters as these same instances, so all three lists are only cleared and refilled,
     * never replaced.
     */
    private final List<City> allCities = new ArrayList<City>();
    private final List<City> hotCities = new ArrayList<City>();
    /**
     * The current search result shown by cityList; it equals allCities when the search text is
     * empty.
     */
    private final List<City> displayedCities = new ArrayList<City>();

    private SettingsApi preferences;

    /**
     * Delivers location results to onLocation; it is started once from onCreate.
     */
    private LocationHelper locationHelper;

	/**
	 * initViews must run first, because refreshHotCities, called while restoring, touches the grid
	 * and title views that initViews finds. On a fresh start, the cached cities are applied before
	 * cityAdapter exists, which is why updateCityLists checks the adapter for null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letterlist);

        preferences = Navigator.getSession(this);

        locationHelper = new LocationHelper(self);
        locationHelper.setCallback(this);

		initViews();

        if (null != savedInstanceState) {
            ArrayList<City> cities = savedInstanceState
                    .getParcelableArrayList("state_listdata");
            // Each key may be absent, because onSaveInstanceState writes only the lists that are
            // not empty.
            if (cities != null) {
                allCities.addAll(cities);
            }

            ArrayList<City> citiesHot = savedInstanceState
                    .getParcelableArrayList("state_listdata1");
            if (citiesHot != null) {
                hotCities.addAll(citiesHot);
                // Runs only when hot cities were restored; otherwise the grid stays hidden from
                // the refresh done in initViews.
                refreshHotCities();
            }

            ArrayList<City> citiesShows = savedInstanceState
                    .getParcelableArrayList("state_listdata2");
            if (citiesShows != null) {
                displayedCities.addAll(citiesShows);
            }
        } else {
            // 读取本地保存的城市列表
            List<City> cities = LocationRepository.queryAllCities(self);
            if (cities != null && !cities.isEmpty()) {
                // extractTopCities copies the "top" entries before sorting, so the hot list keeps
                // the stored order while the full list is sorted by City's natural order. On this
                // path the full list still contains the hot cities.
                List<City> hotCities = extractTopCities(cities);
                Collections.sort(cities);
                updateCityLists(hotCities, cities);
            }
        }

        // Created after the lists are filled and wrapped around displayedCities itself, so later
        // changes to that list show after notifyDataSetChanged.
        cityAdapter = new CityListAdapter(this, displayedCities);
        cityList.setAdapter(cityAdapter);

        // 开始定位
        startLocating();

        // 从网络读取城市列表和省份列表
        if (null == savedInstanceState) {
            // Skipped when restoring, since the saved lists are already in place.
            loadCities();
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty lists are not written, so onCreate reads null for them and leaves the field empty.
        // The cast holds because each field is created as an ArrayList.
        if (!allCities.isEmpty()) {
            outState.putParcelableArrayList("state_listdata",
                    (ArrayList<City>) allCities);
        }

        if (!hotCities.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1",
                    (ArrayList<City>) hotCities);
        }

        if (!displayedCities.isEmpty()) {
            outState.putParcelableArrayList("state_listdata2",
                    (ArrayList<City>) displayedCities);
        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the list header (location label, search box, hot-city grid) and attaches it to
	 * cityList. Position 0 of the list is therefore the header, and city rows start at
	 * getHeaderViewsCount(). Ends by showing the locating state and refreshing the still-empty hot
	 * grid.
	 */
	private void initViews() {
		TopTitleView top = findView(R.id.title_bar);
		top.setVisibility(View.GONE);
        // A failure to find the view or set the drawable is only logged, so setup continues.
        try {
            // 修改背景色彩
            this.findView(R.id.ll_main).setBackgroundResource(
                    R.drawable.bg_city_location);
        } catch (Throwable e) {
            e.printStackTrace();
        }
		cityList = findView(R.id.listview);
		cityList.setDividerHeight(0);

		letterBar = findView(R.id.letter_bar);
		letterBar.setOrder(false);
		setupLetterBar();

		finishButton = (ImageView) findViewById(R.id.iv_finish);
		finishButton.setOnClickListener(this);
		finishButton.setVisibility(View.VISIBLE);

		findViewById(R.id.rl_city_list);

		// --------- List header -------------
		View hd = View.inflate(this, R.layout.item_city_header, null);
		headerLayout = hd.findViewById(R.id.ll_city_header);
		// Taps on the header outside its controls reach onClick's last branch, which hides the
		// soft keyboard.
		hd.setOnClickListener(this);

		locationText = (TextView) hd.findViewById(R.id.tv_city);
		locationText.setOnClickListener(this);

		locationStatusText = (TextView) hd.findViewById(R.id.tv_city_loading);

		deleteButton = (ImageView) hd.findViewById(R.id.iv_delete);
		deleteButton.setOnClickListener(this);

		titleLayout = hd.findViewById(R.id.ll_title);

		hotCityGrid = (GridView) hd.findViewById(R.id.gridview);
		// English names are longer, so the grid uses 3 columns instead of 4. The height
		// calculation in refreshHotCities divides by the same column count.
		hotCityGrid.setNumColumns(hotGridColumns());

		searchEdit = (EditText) hd.findViewById(R.id.et_search);
		searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    headerLayout.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);

                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                filterCities(s.toString());
            }
        });

		cityList.addHeaderView(hd);
		cityList.setOnItemClickListener(this);

        // With both arguments null this shows the locating status until onLocation reports.
        updateLocationText(null, null);

        refreshHotCities();
	}

    private void startLocating() {
        locationHelper.start();
    }

    /**
     * Puts the chosen City in the result Intent with RESULT_OK and closes the screen.
     */
    private void finishWithCity(City city) {
        Intent data = new Intent();
        data.putExtra("constant_data", city);
        setResult(RESULT_OK, data);
        finish();
    }

	/**
	 * An empty query copies allCities back. Otherwise the query is uppercased and matched as a
	 * substring against the pinyin, Chinese, short pinyin and English names, keeping allCities
	 * order. Only the query is uppercased, so typing "sh" becomes "SH" and matches only a name
	 * field that holds "SH" in capitals.
	 */
	private void filterCities(String s) {
		if (TextUtils.isEmpty(s)) {
            displayedCities.clear();
            displayedCities.addAll(allCities);
            cityAdapter.notifyDataSetChanged();
		} else {
			String str = s.toUpperCase();
            List<City> filteredCities = new ArrayList<City>();
            int size = allCities.size();
            str = str.toUpperCase();
			for (int i = 0; i < size; i++) {
                City c = allCities.get(i);
                if (c.getCityNamePy().contains(str)
						|| c.getCityName().contains(str)
						|| c.getCityNamePySmal().contains(str)
						|| c.getCityNameEn().contains(str)) {
                    filteredCities.add(allCities.get(i));
				}
			}
            // The result is copied into displayedCities rather than replacing it, because the
            // adapter holds that list.
            displayedCities.clear();
            displayedCities.addAll(filteredCities);
            cityAdapter.notifyDataSetChanged();
		}

	}

	private void setupLetterBar() {
        letterBar.setOnLetterSelectListener(new LetterSelectListener() {
            @Override
            public void onLetterSelected(String letter) {
                // Jumps to the first displayed city whose initial matches the selected letter. "#"
                // jumps to position 0, the header. City rows come after the header rows.
                if (displayedCities.size() > 0) {
                    if (!letter.equals("#")) {
                        // Linear scan for the first city whose initial equals the letter's first
                        // character. Example: letter "C" over displayed initials A, B, C gives i =
                        // 2, and with one header view the list selects position 3.
                        int position = -1;
                        int i = 0;
                        for (Iterator<City> iterator = displayedCities.iterator(); iterator
                                .hasNext();) {
                            City c = iterator.next();
                            if (c.getInitial() == letter.charAt(0)) {
                                position = i;
                                break;
                            } else {
                                i++;
                            }
                        }

                        // With no matching initial the list stays where it is; setSelection errors
                        // are only logged.
                        if (position >= 0) {
                            try {
                                cityList.setSelection(position + cityList.getHeaderViewsCount());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        cityList.setSelection(0);
                    }
                }
            }

        });
    }

	@Override
	public void onLocation(BDLocation location, boolean isSuccess,
            String province, String cityCode, String city, String district) {
        // Every callback stores the coordinates, whether or not isSuccess is set, so location
        // must not be null here.
        preferences.setLocation(new DelimitedRecord(
                String.valueOf(location.getLongitude()), String.valueOf(location
                        .getLatitude()), province, cityCode, city));
        // cityCode is passed as the first argument of updateLocationText, where it is compared
        // with "2911" and "2912"; the city name is the fallback lookup key.
        updateLocationText(cityCode, city);
	}

    /**
     * Replaces the full and displayed lists with allCities, which drops any active search filter
     * from the list. It then replaces the hot list and redraws the grid. The adapter check is
     * needed because this runs from onCreate before the adapter exists, and from CityLoadTask on
     * the UI thread.
     */
    public void updateCityLists(List<City> hotCities, List<City> allCities) {
        this.allCities.clear();
        this.allCities.addAll(allCities);
        displayedCities.clear();
        displayedCities.addAll(allCities);
        if (null != cityAdapter) {
            cityAdapter.notifyDataSetChanged();
        }

        this.hotCities.clear();
        this.hotCities.addAll(hotCities);
        refreshHotCities();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The header position yields no City from getItemAtPosition, so taps on it are ignored
        // here; the header offset is already accounted for by the ListView.
        Object item = parent.getItemAtPosition(position);

        if (item instanceof City) {
            finishWithCity((City) item);
        }
    }

    /**
     * Resolves the label in three cases. A first argument of "2911" or "2912" maps to city ids 657
     * and 656 in allCities. Otherwise the city name is used: names containing 香港 or 澳门 map to ids
     * 656 and 657, and others are looked up by name. With neither argument, the locating status is
     * shown. The text follows the UI language, and an empty result switches to the failure status.
     */
    private void updateLocationText(String province, String city) {
        City currentCity = null;
        
        // 省级代码为 2911（澳门）或 2912（香港）时按城市 id 查找
        if (null != province && (province.equals("2911") || province.equals("2912"))) {
            if (province.equals("2911")) {
                currentCity = findCityById(allCities, 657);
            } else if (province.equals("2912")) {
                currentCity = findCityById(allCities, 656);
            }
            if (null != currentCity) {
                if (Language.fromContext(this) == Language.TW) {
                    locationText.setText(currentCity.getCityNameTr());
                } else if (Language.fromContext(this) == Language.EN) {
                    locationText.setText(currentCity.getCityNameEn());
                } else {
                    locationText.setText(currentCity.getCityName());
                }
                // Tagging the City lets onClick return it directly. If the id is not yet in
                // allCities, the code string is tagged instead and onClick resolves it at tap
                // time, for example "2911" to id 657.
                locationText.setTag(currentCity);
            } else {
                if (province.equals("2911")) {
                    locationText.setText(R.string.macau);
                } else {
                    locationText.setText(R.string.hongkong);
                }
                locationText.setTag(province);
            }

            if (TextUtils.isEmpty(locationText.getText())) {
                locationText.setVisibility(View.GONE);
                locationStatusText.setVisibility(View.VISIBLE);
                locationStatusText.setText(getString(R.string.location_failed));
            } else {
                locationText.setVisibility(View.VISIBLE);
                locationStatusText.setVisibility(View.GONE);
            }
        } else if (null != city) {
            if (city.contains("香港")) { // 百度返回的地址为香港
                currentCity = findCityById(allCities, 656);
            } else if (city.contains("澳门")) {
                currentCity = findCityById(allCities, 657);
            } else {
                currentCity = findCityByName(allCities, city);
            }
            if (null != currentCity) {
                if (Language.fromContext(this) == Language.TW) {
                    locationText.setText(currentCity.getCityNameTr());
                } else if (Language.fromContext(this) == Language.EN) {
                    locationText.setText(currentCity.getCityNameEn());
                } else {
                    locationText.setText(currentCity.getCityName());
                }
                locationText.setTag(currentCity);
            } else if (city.contains("香港")) {
                locationText.setText(R.string.hongkong);
                // A string id tag; onClick maps "657" to id 657 and any other string to 656.
                locationText.setTag("656");
            } else if (city.contains("澳门")) {
                locationText.setText(R.string.macau);
                locationText.setTag("657");
            } else {
                // An unmatched name is shown with 市 removed and a null tag, so tapping the label
                // returns nothing.
                locationText.setText(city.replace("市", ""));
                locationText.setTag(null);
            }

            if (TextUtils.isEmpty(locationText.getText())) {
                locationText.setVisibility(View.GONE);
                locationStatusText.setVisibility(View.VISIBLE);
                locationStatusText.setText(getString(R.string.location_failed));
            } else {
                locationText.setVisibility(View.VISIBLE);
                locationStatusText.setVisibility(View.GONE);
            }
        } else {
            locationText.setVisibility(View.GONE);
            locationStatusText.setVisibility(View.VISIBLE);
            locationStatusText.setText(getString(R.string.location_ing));
        }
    }

    /** English names are longer, so the hot-city grid has fewer columns in English. */
    private int hotGridColumns() {
        return Language.fromContext(this) == Language.EN ? NARROW_GRID_COLUMNS : HOT_GRID_COLUMNS;
    }

    /**
     * The grid adapter is created on the first non-empty refresh and reused afterwards. The grid
     * height is set explicitly to rows × 40dp, with rows equal to count / columns rounded up.
     * Example: 10 hot cities in 4 columns give 2 rows plus 1 for the remainder, so 3 rows and
     * 120dp; with 3 English columns they give 4 rows.
     */
    private void refreshHotCities() {
        if (hotCities.isEmpty()) {  // 热门城市
            titleLayout.setVisibility(View.GONE);
            hotCityGrid.setVisibility(View.GONE); // 隐藏热门城市
            if (hotCityAdapter != null) {
                hotCityAdapter.notifyDataSetChanged();
            }
        } else {
            if (hotCityAdapter == null) {
                hotCityAdapter = new HotCityAdapter(this, hotCities);
                hotCityGrid.setAdapter(hotCityAdapter);
            } else {
                hotCityAdapter.notifyDataSetChanged();
            }
            titleLayout.setVisibility(View.VISIBLE);
            hotCityGrid.setVisibility(View.VISIBLE);

            // The cast requires the grid's parent in item_city_header to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hotCityGrid
                    .getLayoutParams();
            int columns = hotGridColumns();
            int totalHeight = hotCities.size()
                    / columns;
            if (hotCities.size() % columns != 0) {
                totalHeight += 1;
            }
            layoutParams.height = totalHeight * ToastUtil.dpToPx(this, 40);
            hotCityGrid.setLayoutParams(layoutParams);
        }
    }

    /**
     * Compares both the raw name and the name with 市 removed against the simplified and
     * traditional names, so a located name ending in 市 still matches a stored name without it.
     * Returns the first hit or null; English names are not checked.
     */
    private static City findCityByName(List<City> cities, String name) {
        int size = cities.size();
        if (size > 0){
            String n = name.replace("市", "");
            for (int i = 0; i < size; i++) {
                // 检查中文是否匹配
                if (name.equals(cities.get(i).getCityName())
                        || name.equals(cities.get(i).getCityNameTr())
                        || n.equals(cities.get(i).getCityName())
                        || n.equals(cities.get(i).getCityNameTr())) {
                    return cities.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Linear search by id; returns null on an empty list or no match, for example before any city
     * list has loaded.
     */
    private static City findCityById(List<City> cities,int id) {
        int size = cities.size();
        if (size > 0){
            for (int i = 0; i < size; i++) {
                if (id == cities.get(i).getId()){
                    return cities.get(i);
                }
            }
        }
        return null;
    }

    /**
     * On API 11 and up the task runs on the shared app pool instead of AsyncTask's default serial
     * executor; older versions use execute.
     */
    private void loadCities() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CityLoadTask().executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new CityLoadTask().execute();
        }
    }

    /**
     * Fetches the city list in the background, saves cities and provinces locally, splits out hot
     * cities, sorts the rest, and publishes both lists to onProgressUpdate, which applies them on
     * the UI thread. onPostExecute adds nothing to the returned result.
     */
    class CityLoadTask extends AsyncTask<Void, List<City>, ApiResult<CityEntity>> {

        @Override
        protected void onProgressUpdate(List<City>... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the hot list and progress[1] the full list, matching the array built
            // in doInBackground.
            updateCityLists(progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(ApiResult<CityEntity> result) {
            super.onPostExecute(result);
        }

        @Override
        protected ApiResult<CityEntity> doInBackground(Void... params) {
            // 如果没有城市数据，读取一次本地保存的列表
            if (allCities.isEmpty()) {
                List<City> cities = LocationRepository.queryAllCities(self);
                if (cities != null && !cities.isEmpty()) {
                    List<City> hotCities = extractTopCities(cities);
                    Collections.sort(cities);
                }
            }

            // The date is taken before the request, so the stored update time marks when the fetch
            // began.
            String lastDate = DateFormatUtil.formatDate(new Date());
            // 从网络加载最新的城市列表
            ApiResult<CityEntity> result = ActivityApi.getActivityCityList(self);
            if (result != null && result.isSuccess()) {
                CityEntity entity = result.getData();
                LocationRepository.saveCities(self, entity.getCityList());
                LocationRepository.saveProvinces(self, entity.getProvinceList());

                List<City> allCities = entity.getCityList();
                // 从城市列表中提取热门城市
                List<City> hotCities = extractTopCities(allCities);

                // removeAll compares by City.equals, because the hot entries are new copies rather
                // than the same objects.
                allCities.removeAll(hotCities);
                Collections.sort(allCities);

                // A raw array is used because generic arrays cannot be created; it is passed as
                // the varargs progress parameter.
                List[] lists = new List[2];
                lists[0] = hotCities;
                lists[1] = allCities;
                publishProgress(lists);

                // 更新最近一次的城市列表时间
                preferences.setCustomSetting("LASTCITYUPDATE", lastDate);
            }
            return result;
        }
    }
    
    
	/**
	 * Label and hot-grid taps return the tagged City or resolve a string tag: "2911" and "657"
	 * look up id 657, and any other string looks up 656. The delete button clears the search text,
	 * which through the watcher restores the header and full list. The finish button closes
	 * without setting a result, and any other click, such as on the header, hides the keyboard.
	 */
	@Override
    public void onClick(View view) {
	    int id=view.getId();
        if(id == R.id.tv_city || id == R.id.name){ // 热门城市以及当前城市
            Object city = view.getTag();
            if (city != null) {
                if (city instanceof City) {
                    finishWithCity((City) city);
                } else if (city instanceof String) {
                    City currentCity;
                    if (((String) city).equals("2911") || ((String) city).equals("657")) {
                        currentCity = findCityById(allCities, 657);
                    } else {
                        currentCity = findCityById(allCities, 656);
                    }

                    if (currentCity != null) {
                        finishWithCity(currentCity);
                    }
                }
            }
        }else if(id == R.id.iv_delete){
            searchEdit.setText("");
        }else if(id == R.id.iv_finish){
            finish();
        }else{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(),  
                     InputMethodManager.HIDE_NOT_ALWAYS); 
            }
        }
    }

    /**
     * Builds new City objects, in list order, from entries whose topCity is "top", copying the
     * province names, city names, pinyin, English name and id. The source list itself is not
     * changed.
     */
    private List<City> extractTopCities(List<City> allCities) {
        List<City> result = new ArrayList<City>();
        for (int i = 0; i < allCities.size(); i++) {
            City c = allCities.get(i);
            if ("top".equals(c.getTopCity())) {
                City city = new City();
                city.setProvinceName((c.getProvinceName()));
                city.setProvinceNameTr(c.getProvinceNameTr());
                city.setProvinceNameEn(c.getProvinceNameEn());
                city.setCityName(c.getCityName());
                city.setCityNameTr(c.getCityNameTr());
                city.setTopCity("top");
                city.setCityNamePy(c.getCityNamePy());
                city.setCityNameEn(c.getCityNameEn());
                city.setCityNamePySmal(c.getCityNamePySmal());
                city.setId(c.getId());
                result.add(city);
            }
        }
        return result;
    }
    
    /**
     * Holds the item_city row views so recycled rows skip the findViewById lookups.
     */
    private static class CityViewHolder {
        private RelativeLayout cityLayout;
        private View letterLayout;
        private TextView nameText;
        private TextView letterText;

        private CityViewHolder(View convertView) {
            nameText = (TextView) convertView.findViewById(R.id.tv_name);
            letterText = (TextView) convertView.findViewById(R.id.tv_letter);
            cityLayout = (RelativeLayout) convertView.findViewById(R.id.rl_city);
            letterLayout = convertView.findViewById(R.id.ll_letter);
        }
    }
    
    private static class CityListAdapter extends BaseAdapter {

        private final List<City> cities;

        private final CityActivity activity;

        public CityListAdapter(CityActivity activity, List<City> cities) {
            this.cities = cities;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_city, null);
                holder = new CityViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CityViewHolder) convertView.getTag();
            }

            bindCity(holder, position);

            return convertView;
        }

        /**
         * The name follows the UI language. The letter heading shows on the first row and wherever
         * the previous row is a hot city or has a different initial; for initials A, A, B,
         * headings appear on rows 0 and 2. Each branch sets the visibility again because
         * convertView may be a recycled row.
         */
        private void bindCity(CityViewHolder holder, int position) {
            City city = cities.get(position);

            if (Language.fromContext(activity) == Language.TW) {
                holder.nameText.setText(city.getCityNameTr());
            } else if (Language.fromContext(activity) == Language.EN) {
                holder.nameText.setText(city.getCityNameEn());
            } else {
                holder.nameText.setText(city.getCityName());
            }
            holder.nameText.setTextColor(this.activity.getResources().getColor(R.color.text_color_green));
            holder.letterLayout.setVisibility(View.GONE);
            holder.cityLayout.setBackgroundResource(R.color.transparent);
            
            holder.letterText.setText(String.valueOf(city.getInitial()));
            if(position==0){
                holder.letterLayout.setVisibility(View.VISIBLE);
            }else{
                City preCity = cities.get(position - 1);
                // 如果跟前一个城市不同，或者热门城市则显示拼音首字母
                if ("top".equals(preCity.getTopCity())
                        || preCity.getInitial() != city.getInitial()) {
                    holder.letterLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.letterLayout.setVisibility(View.GONE);
                }
            }
        }
    }
    
    
    private static class HotCityAdapter extends BaseAdapter {

        private final List<City> cities;

        private final CityActivity activity;

        public HotCityAdapter(CityActivity activity, List<City> hotCities) {
            this.cities = hotCities;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Returning false keeps the grid's own item clicks from firing. Each name TextView instead
         * gets the activity as click listener and its City as tag, so onClick handles it under
         * R.id.name.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_city_name, null);
            }
            TextView textView = (TextView) (convertView.findViewById(R.id.name));
            City city = cities.get(position);
            if (Language.fromContext(activity) == Language.TW) {
                textView.setText(city.getCityNameTr());
            } else if (Language.fromContext(activity) == Language.EN) {
                textView.setText(city.getCityNameEn());
            } else {
                textView.setText(city.getCityName());
            }
            textView.setTag(city);
            textView.setOnClickListener(activity);
            return convertView;
        }
    }  
}
