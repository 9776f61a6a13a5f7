/*
 * Runs the home tab: a pull-to-refresh list of recommended activities for the current city, with a
 * header run by MainHeaderController, a city button, a search box showing a random hot keyword,
 * and a scan button. Every load goes through startLoad, which allows one MovementLoadTask at a
 * time. The task publishes a cached first page, keyword lists and the network page back to the UI
 * thread, where appendEntry and updateSearchHints fold them into the movements and searchHints
 * lists behind the adapter and the search box. pageEntry holds the last page and drives paging
 * through LoadMoreHelper. Location fixes, picked cities and app events keep the city label and the
 * stored city in step, and the list, hints and page are saved into and restored from the instance
 * state bundle.
 */
package com.zebra.android.ui.tab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.location.BDLocation;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementRecommendAdapter;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.CityActivity;
import com.zebra.android.ui.SearchActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.LocationHelper;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.api.SearchApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.AppPrefs;
import app.settings.SettingsApi;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 首页，城市找活动和搜索
 *
 */
public class MainFragment extends BaseFragment implements View.OnTouchListener, AdapterView.OnItemClickListener, LocationHelper.LocationCallback,EventSubscriber {

    /**
     * Request codes only need to differ from each other; onRequestPermissionsResult tells the
     * location and camera answers apart by them.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 124;
    private static final int PERMISSION_REQUEST_CAMERA = 126;

    @BindView(R.id.listview)
    ListView mListView;
    @BindView(R.id.tv_location_fail)
    View tv_location_fail;
    @BindView(R.id.ll_search)
    View ll_search;
    @BindView(R.id.bt_city)
    TextView bt_city;
    @BindView(R.id.tv_search)
    TextView tv_search;
    @BindView(R.id.pulltorefresh_layout)
    PtrClassicFrameLayout mPtrFrame;
    /**
     * Runs the list header; it reads the same bundle in onCreate, writes into it in saveState, and
     * is told to reload when the city or user changes.
     */
    private MainHeaderController presenter;
    /**
     * Session store for the chosen city, the last location and the user id; it is read on the UI
     * thread and inside the background load.
     */
    private SettingsApi dataManager;
    /**
     * Set by startLoad and cleared in handleResult; while it is non-null startLoad starts nothing,
     * so only one page load runs at a time.
     */
    private MovementLoadTask loadTask;
    /**
     * Last page received, or null when nothing is loaded or the city was just changed; its lastId
     * is the offset for the next page and isHasNext gates load-more.
     */
    private MovementPageListEntry pageEntry;
    /**
     * Matched in onActivityResult to recognise the result of the city picker started from onClick.
     */
    private final int cityRequestCode=2;
    private MovementRecommendAdapter adapter;
    private LocationHelper locationHelper;

    private LoadMoreHelper lightUiHelper;
    /**
     * The same list instance is handed to the adapter, so changing it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private final List<Movement> movements=new ArrayList<>();
    /**
     * Hot search keywords; one is picked at random as the search box text.
     */
    private final List<String> searchHints=new ArrayList<>();

    private final Random random=new Random();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        dataManager=Navigator.getSession(getActivity());
        presenter=new MainHeaderController(this, dataManager,bundle);
        lightUiHelper=new LoadMoreHelper(getActivity(),bundle);
        // On restore, the saved list, hints and paging state are reused and no load starts. When
        // no page was restored, it loads at once from offset 0.
        if(bundle!=null){
            // Keys match onSaveInstanceState; a list that was empty when saved is absent, so a
            // null result is skipped.
            ArrayList datas=bundle.getParcelableArrayList("state_listdata");
            if(datas!=null){
                movements.addAll(datas);
            }
            ArrayList datas1=bundle.getStringArrayList("state_listdata1");
            if(datas1!=null){
                searchHints.addAll(datas1);
            }
            pageEntry= bundle.getParcelable("state_data");
        }

        // The adapter is built after the restore so it wraps the list that may already hold
        // restored rows.
        adapter =new MovementRecommendAdapter(getActivity(),dataManager,null,movements,MovementRecommendAdapter.TYPE_RECOMMEND);
        if(pageEntry==null){
            // refresh true gives offset 0, and forceLoad false lets the task publish the cached
            // first page before the network page.
            startLoad(true, false);
        }

        locationHelper=new LocationHelper(getActivity());
        locationHelper.setCallback(this);
        lightUiHelper.setLoadMoreChecker(
                new LoadMoreHelper.LoadMoreChecker() {
                    @Override
                    public boolean canLoadMore() {
                        // Returning startLoad's result tells the helper whether a load really
                        // began; it is false while another task runs or when the last page had no
                        // next page.
                        if(pageEntry!=null && pageEntry.isHasNext()){
                            return startLoad(false, false);
                        }
                        return false;
                    }
                });

        // Paired with the unregister in onDestroy, so events reach this fragment for its whole
        // lifetime.
        EventPoster.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListView.setAdapter(null);

        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates run only while the fragment is resumed; onPause stops them.
        locationHelper.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationHelper.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the picker returns OK with a city whose id differs from the stored one;
        // picking the same city changes nothing.
        if(resultCode==Activity.RESULT_OK && requestCode== cityRequestCode){
            City city=data.getParcelableExtra("constant_data");
            City oldCity = dataManager.getCity();
            if(oldCity==null || oldCity.getId() != city.getId()) {
                setCity(city);

                // The old city's page and rows are dropped so the next load starts at offset 0 and
                // the list stays empty until it arrives.
                pageEntry=null;
                movements.clear();
                adapter.notifyDataSetChanged();

                presenter.onResume();
                // forceLoad true skips the cached first page and cached keywords, so only the new
                // city's network result is shown; the header reloads as well.
                startLoad(true,true);
                presenter.loadData(true);

                if(mListView.getChildCount()>0){
                    // The list is scrolled back to the top only when it has children to scroll.
                    mListView.setSelection(0);
                }

                // Other subscribers learn of the new city through the event poster.
                EventPoster.getInstance().postCity(city);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The presenter and the load-more helper write into the same bundle that onCreate later
        // hands back to them.
        presenter.saveState(bundle);

        if(!movements.isEmpty()){
            // The cast holds because movements was created as an ArrayList; searchHints below
            // works the same way.
            bundle.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) movements);
        }
        if(!searchHints.isEmpty()){
            bundle.putStringArrayList("state_listdata1", (ArrayList<String>) searchHints);
        }
        if(pageEntry!=null){
            bundle.putParcelable("state_data", pageEntry);
        }
        lightUiHelper.saveState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view= inflater.inflate(R.layout.fragment_main, null);
        ButterKnife.bind(this,view);

        View head=inflater.inflate(R.layout.fragment_main_detail, null);
        // The header is handed to the presenter, then added before setAdapter, which ListView
        // requires on older platforms.
        presenter.bindViews(mListView,head);

        mListView.addHeaderView(head);

        adapter.setListView(mListView);
        mListView.setOnItemClickListener(this);

        ImageLoader config= ImageDisplayHelper.getImageLoader(getActivity());
        // Image loading pauses while the list is scrolled and while it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(config,true,true));
        mListView.setAdapter(adapter);
        lightUiHelper.attachListView(mListView);

        City city = dataManager.getCity();
        // A chosen city gives the label in the app language. The R.id.bt_city tag keeps the base
        // city name that located names are compared with, and the plain tag holds the City itself,
        // which marks that a city was chosen.
        if(city!=null) {
            if(Language.fromContext(getActivity()) == Language.TW) {
                bt_city.setText(city.getCityNameTr());
            } else if (Language.fromContext(getActivity()) == Language.EN){
                bt_city.setText(city.getCityNameEn());
            } else {
                bt_city.setText(city.getCityName());
            }
            bt_city.setTag(R.id.bt_city,city.getCityName());
            bt_city.setTag(city);
        }else {
            // Without a chosen city, the last stored location's city is used with both literal
            // suffix characters removed; for TW and EN the label changes only when the repository
            // knows a translated name, otherwise it keeps its layout text. The plain tag stays
            // null here, so later fixes can still relabel.
            DelimitedRecord store=dataManager.getLocation();
            if(store!=null && store.getCity()!=null){
                String cityName=store.getCity().replace("市","").replace("省","");
                bt_city.setTag(R.id.bt_city,cityName);
                if (Language.fromContext(getActivity()) == Language.TW) {
                    City queryCity = LocationRepository.queryCityByName(getActivity(), cityName);
                    if(queryCity!=null && queryCity.getCityNameTr()!=null){
                        bt_city.setText(queryCity.getCityNameTr());
                    }
                } else if (Language.fromContext(getActivity()) == Language.EN) {
                    City queryCity = LocationRepository.queryCityByName(getActivity(), cityName);
                    if(queryCity!=null && queryCity.getCityNameEn()!=null){
                        bt_city.setText(queryCity.getCityNameEn());
                    }
                } else {
                    bt_city.setText(cityName);
                }
            }

        }

        // Restored hints give the search box a random keyword at once.
        if(searchHints.size()>0){
            tv_search.setText(searchHints.get(random.nextInt(searchHints.size())));
        }

        // A mostly horizontal drag does not start a pull-to-refresh.
        mPtrFrame.disableWhenHorizontalMove(true);
        mPtrFrame.setPtrHandler(ptrHandler);

        mListView.setOnTouchListener(this);
        checkLocationPermission();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==PERMISSION_REQUEST_LOCATION) {
            // An empty result, as when the request is interrupted, is ignored.
            if(grantResults!=null && grantResults.length >0){
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    checkLocationPermission();
                }
            }
        }else if(requestCode==PERMISSION_REQUEST_CAMERA){
            // A granted camera permission opens the scanner at once; a denial shows a toast.
            if(grantResults!=null && grantResults.length >0){
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    BarCodeCheckActivity.startGeneralCheck(getActivity());
                }else {
                    ToastUtil.show(getActivity(), R.string.fail_take_photo);
                }
            }
        }
    }

    /**
     * Starts one MovementLoadTask and returns true, or returns false when one is already running.
     * Only a plain load-more (both flags false) continues from pageEntry's lastId; refresh or
     * forceLoad start at offset 0. The task's own refresh flag receives forceLoad. Example: with
     * pageEntry.getLastId() equal to 40, startLoad(false, false) creates a task with offset 40,
     * and its page is appended rather than replacing the rows.
     */
    private boolean startLoad(boolean refresh, boolean forceLoad){
        if(loadTask!=null){
            return false;
        }

        long lastId=0;
        if(!refresh && !forceLoad){
            if(pageEntry!=null){
                lastId = pageEntry.getLastId();
            }
        }

        // From API 11 the task runs on the shared ThreadPools executor; older platforms use plain
        // execute.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            loadTask =new MovementLoadTask(lastId, forceLoad);
            loadTask.executeOnExecutor(ThreadPools.getExecutor());
        }else {
            loadTask =new MovementLoadTask(lastId,forceLoad);
            loadTask.execute();
        }
        return true;
    }

    /**
     * Runs on the UI thread from onProgressUpdate. The task passes refresh as offset == 0, so any
     * page for offset 0, cached or fresh, replaces the rows while later pages are appended. A null
     * activity list still records the page and refreshes the adapter.
     */
    private void appendEntry(MovementPageListEntry pageEntry,boolean refresh){
        this.pageEntry=pageEntry;
        if(refresh){
            movements.clear();
        }

        if(pageEntry.getActivityList()!=null){
            movements.addAll(pageEntry.getActivityList());
        }
        adapter.notifyDataSetChanged();

        // Only page 1 scrolls back to the top, and the header title shows only when rows exist.
        if (pageEntry.getPageNo() == 1) {
            if (movements.size() > 0) {
                mListView.setSelection(0);
            }
        }
        presenter.setTitleVisible(movements.size()>0);
    }

    /**
     * Does nothing once the permission is held. The system request is made only while the stored
     * flag is set, and the flag is cleared first; after that, a missing permission only shows
     * tv_location_fail.
     */
    private void checkLocationPermission(){
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // If the stored flag is set, it is cleared and the permission is requested. Otherwise
            // tv_location_fail is shown.
            if (AppPrefs.isLocationRequest(getActivity())) {
                AppPrefs.disableLocationRequest(getActivity());
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            } else {
                tv_location_fail.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The city button opens the picker for a result, the scan icon needs the camera permission
     * before the scanner opens, and the search area opens the search screen.
     */
    @OnClick({R.id.bt_city,R.id.iv_scan,R.id.ll_search})
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_city) {
            Intent intent = new Intent(getActivity(), CityActivity.class);
            startActivityForResult(intent, cityRequestCode);
        } else if (id == R.id.iv_scan) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // With no rationale due, the system request is made directly. Otherwise a dialog
                // is shown first and the request is made once it is confirmed.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                } else {
                    AlertDialogBuilder alertDialog = new AlertDialogBuilder(getActivity());
                    alertDialog.setMessage(getString(R.string.allow_to_accesscamra));
                    // Cancelling is disabled on the rationale dialog; confirming dismisses it and
                    // then makes the request.
                    alertDialog.getDialog().setCancelEnabled(false);
                    alertDialog.setTitle("");
                    alertDialog.build();
                    alertDialog.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void onConfirm(ConfirmDialog d2) {
                            d2.dismiss();
                            MainFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                        }
                    });
                    alertDialog.show();
                }
            } else {
                BarCodeCheckActivity.startGeneralCheck(getActivity());
            }
        } else if (id == R.id.ll_search) {
           SearchActivity.start(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent,  View view, int position,long id) {
        // The header occupies position 0 and yields no Movement, so the instanceof check keeps
        // only real rows.
        Object item= parent.getItemAtPosition(position);
        if(item instanceof Movement){
            Movement movement= (Movement) item;

            MovementActivity.start(this,movement);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the list are passed to the header presenter; returning false leaves the list
        // to handle them as usual.
        if(v==mListView){
            presenter.handleTouch(event);
        }
        return false;
    }
    /**
     * An empty list keeps the current hints and text. Otherwise the hints are replaced and one is
     * picked at random; with 3 hints, nextInt(3) gives an index from 0 to 2.
     */
    private void updateSearchHints(List<String> strings){
        if(!strings.isEmpty()){
            searchHints.clear();
            searchHints.addAll(strings);

            tv_search.setText(searchHints.get(random.nextInt(searchHints.size())));
        }
    }
    /**
     * Stores the city in the session and labels the button as onCreateView does; setting the plain
     * tag marks a chosen city, which stops location fixes and events from relabeling it.
     */
    private void setCity(City city){
        dataManager.setCity(city);
        if(Language.fromContext(getActivity()) == Language.TW) {
            bt_city.setText(city.getCityNameTr());
        } else if (Language.fromContext(getActivity()) == Language.EN){
            bt_city.setText(city.getCityNameEn());
        } else {
            bt_city.setText(city.getCityName());
        }
        bt_city.setTag(R.id.bt_city,city.getCityName());
        bt_city.setTag(city);
    }

    /**
     * 后台线程
     *
     */
    class MovementLoadTask extends AsyncTask<Void,Object,ApiResult>{

        /**
         * Set once the synced keyword fetch succeeds within this task.
         */
        private boolean recommendLoaded=false;
        /**
         * Both values go to the cached and the network activity calls; the offset from startLoad
         * selects the page.
         */
        private static final int PAGE_COUNT = 5;
        private static final int PAGE_SIZE=20;
        private final long offset;
        /**
         * Holds the forceLoad flag from startLoad; when true, the cached first page and the cached
         * keywords are skipped.
         */
        private final boolean refresh;

        public MovementLoadTask( long offset, boolean refresh) {
            this.offset=offset;
            this.refresh=refresh;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Runs on the UI thread for each publishProgress call; a page goes to appendEntry and
            // a list to updateSearchHints, and one task can publish several times.
            Object obj=values[0];
            if(obj instanceof MovementPageListEntry){
                MovementPageListEntry pageEntry= (MovementPageListEntry) values[0];
                appendEntry(pageEntry,offset==0);
            }else if(obj instanceof List){
                updateSearchHints((List) obj);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            return loadData(voids);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            handleResult(apiResult);
        }

        /**
         * Clearing loadTask first lets the next startLoad proceed, and refreshComplete ends any
         * pull-to-refresh animation. Nothing else is touched once the fragment is detached. On
         * success the helper learns whether another page exists; on failure a first page (offset
         * 0) reports no more, while a later page only ends the loading state.
         */
        protected void handleResult(ApiResult result){
            super.onPostExecute(result);
            loadTask =null;
            mPtrFrame.refreshComplete();

            if (getActivity() != null) {
                if (result != null && result.isSuccess()) {
                    MovementPageListEntry pageEntry = (MovementPageListEntry) result.getData();
                    lightUiHelper.setHasMore(pageEntry.isHasNext());
                } else {
                    if (offset == 0) {
                        lightUiHelper.setHasMore(false);
                    } else {
                        lightUiHelper.onLoadComplete();
                    }
                }
            }
        }

        /**
         * Runs on the background thread and returns the network page result, or null when the
         * fragment has no activity.
         */
        protected ApiResult loadData(Void... voids){
            ApiResult apiResult=null;
            if(getActivity()!=null){
                String loginId= Session.getUserId(dataManager);
                // On an unforced first page the cached page is shown before the network call, so
                // the list fills early and is then replaced by the fresh page.
                if(offset ==0 && !refresh){
                    ApiResult activityCacheResult= ActivityApi.getChosenActivitiesCached(getActivity(), loginId, 0, PAGE_COUNT, PAGE_SIZE);
                    if(activityCacheResult!=null && activityCacheResult.isSuccess()){
                        MovementPageListEntry pageEntry= (MovementPageListEntry) activityCacheResult.getData();
                        publishProgress(pageEntry);
                    }
                }

                if(!recommendLoaded || searchHints.isEmpty()){
                    // Unforced loads publish the cached keywords first; the synced fetch then
                    // publishes again and marks them loaded.
                    if(!refresh){
                        ApiResult hotKeyResult= SearchApi.getHotKeyWords(getActivity());
                        if(hotKeyResult!=null && hotKeyResult.isSuccess()){
                            List<String> keyWords= (List<String>) hotKeyResult.getData();
                            publishProgress(hotKeyResult.getData());
                        }
                    }

                    ApiResult syncedHotKeyResult=SearchApi.fetchHotKeyWordsSync(getActivity());
                    if(syncedHotKeyResult!=null && syncedHotKeyResult.isSuccess()){
                        publishProgress(syncedHotKeyResult.getData());
                        recommendLoaded=true;
                    }
                }

                // A chosen city sends its id with no location record; otherwise the stored
                // location record is sent with city id 0.
                City city = dataManager.getCity();
                DelimitedRecord record=null;
                int cityId = 0;
                if(city!=null){
                    cityId=city.getId();
                }else {
                    record= dataManager.getLocation();
                    // neither a chosen city nor a known location: use city id 66
                    if(record==null){
                        cityId=66;
                    }
                }

                apiResult= ActivityApi.chooseActivities(getActivity(), loginId, record,cityId,
                        0, PAGE_COUNT, 0,0,0,0,offset,PAGE_SIZE);
                // Only a successful page is published; the raw result, failed or not, still
                // reaches handleResult.
                if(apiResult!=null && apiResult.isSuccess()){
                    MovementPageListEntry pageEntry= (MovementPageListEntry) apiResult.getData();
                    publishProgress(pageEntry);
                }
            }
            return  apiResult;
        }
    }

    @Override
    public void onLocation(BDLocation bdLocation, boolean isSuccess, String province, String cityCode, String city, String district) {
        // Only a successful fix is acted on. Once the label is no longer the placeholder "city"
        // text, the scan span is set to 300000 ms, which is 5 minutes.
        if(isSuccess){
            // The fix is stored as longitude, latitude, province, city code and city, the same
            // record loadData sends when no city is chosen.
            DelimitedRecord record = new DelimitedRecord(String.valueOf(bdLocation.getLongitude()), String.valueOf(bdLocation.getLatitude()), province, cityCode, city);
            dataManager.setLocation(record);

            if(!bt_city.getText().equals(getString(R.string.city))){
                locationHelper.setScanSpan(300000);
            }

            try{
                tv_location_fail.setVisibility(View.GONE);
                // The label follows the location only while the plain tag holds no City, so a
                // picked city is never overwritten.
                if(bt_city!=null && bt_city.getTag()==null &&!TextUtils.isEmpty(city)){
                    // The city codes 2911 and 2912 set a fixed label and skip the lookup and
                    // setCity.
                    if(cityCode!=null && (cityCode.equals("2911") || cityCode.equals("2912"))){
                        if(cityCode.equals("2911")){
                            bt_city.setText(R.string.macau);
                        }else {
                            bt_city.setText(R.string.hongkong);
                        }
                    }else {
                        String locationCity=city.replace("市","");
                        // It is relabeled when the located name differs from the name in the
                        // R.id.bt_city tag, or the label is still the placeholder. Example: a
                        // located city with the suffix becomes the bare name; if the tag already
                        // holds that name and the label is not the placeholder, nothing changes.
                        if(!locationCity.equals(bt_city.getTag(R.id.bt_city)) || bt_city.getText().equals(getString(R.string.city))){
                            bt_city.setTag(R.id.bt_city,locationCity);
                            City queryCity = LocationRepository.queryCityByName(getActivity(), locationCity);
                            if (Language.fromContext(getActivity()) == Language.TW) {
                                if(queryCity!=null && queryCity.getCityNameTr()!=null){
                                    bt_city.setText(queryCity.getCityNameTr());
                                }
                            } else if (Language.fromContext(getActivity()) == Language.EN){
                                if(queryCity!=null && queryCity.getCityNameEn()!=null){
                                    bt_city.setText(queryCity.getCityNameEn());
                                }
                            } else {
                                bt_city.setText(locationCity);
                            }

                            // A matched city is stored in the session, but the plain tag stays
                            // empty, so later fixes can still relabel the button.
                            if(queryCity!=null){
                                dataManager.setCity(queryCity);
                            }
                        }
                    }
                }
            }catch (Throwable e){
                // Any failure while relabeling is printed and swallowed, so the location callback
                // never throws.
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onEventMainThread(AppEvent appEvent) {
        // Events are ignored once the fragment is detached.
        if(getActivity()!=null){
            try {
                if (appEvent instanceof AppEvent.LocationEvent) {
                    AppEvent.LocationEvent locationEvent = (AppEvent.LocationEvent) appEvent;
                    // Same relabeling as onLocation, keyed on the event tag, but with no
                    // placeholder check and no city stored; the failure hint is hidden for every
                    // location event.
                    if (bt_city.getTag() == null &&!TextUtils.isEmpty(locationEvent.getTag())) {
                        String locationCity = locationEvent.getTag().replace("市", "");
                         if (!locationCity.equals(bt_city.getTag(R.id.bt_city))) {
                            bt_city.setTag(R.id.bt_city, locationCity);
                            if (Language.fromContext(getActivity()) == Language.TW) {
                                City queryCity = LocationRepository.queryCityByName(getActivity(), locationCity);
                                if (queryCity != null && queryCity.getCityNameTr() != null) {
                                    bt_city.setText(queryCity.getCityNameTr());
                                }
                            } else if (Language.fromContext(getActivity()) == Language.EN) {
                                City queryCity = LocationRepository.queryCityByName(getActivity(), locationCity);
                                if (queryCity != null && queryCity.getCityNameEn() != null) {
                                    bt_city.setText(queryCity.getCityNameEn());
                                }
                            } else {
                                bt_city.setText(locationCity);
                            }
                         }
                    }
                    tv_location_fail.setVisibility(View.GONE);
                } else if (appEvent instanceof AppEvent.UserEvent) {
                    try {
                        // A user change redraws the rows and makes the header reload its data.
                        adapter.notifyDataSetChanged();
                        presenter.reload();
                        presenter.loadData(true);
                    } catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                } else if (appEvent instanceof AppEvent.MovementIndexEvent) {
                    AppEvent.MovementIndexEvent event = (AppEvent.MovementIndexEvent) appEvent;
                    // The presenter updates the given movement at the event's position.
                    presenter.updateMovement(event.getMovement(), event.getPosition());
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with the fragment, so it already exists when onCreateView installs it.
     */
    private PtrDefaultHandler ptrHandler =new PtrDefaultHandler() {

        @Override
        public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
            // If a load is already running, the refresh header closes at once; otherwise
            // handleResult closes it when the forced load ends.
            if(startLoad(true,true)){
                presenter.loadData(true);
            }else {
                mPtrFrame.refreshComplete();
            }
        }

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // Each check passes a null event to the presenter before deferring to the default
            // test.
            presenter.handleTouch(null);
            return super.checkCanDoRefresh(frame, content, header);
        }
    };
}
