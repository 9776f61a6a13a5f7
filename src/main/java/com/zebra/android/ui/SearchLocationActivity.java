/*
 * Searches places by keyword within a city and returns the chosen one to the caller. Each edit to
 * the search box, or a pull-to-refresh with non-blank text, calls searchPoi, which sends a
 * single-page city search through PoiSearch. Results arrive in onGetPoiResult, which replaces the
 * shared poiList that PoiListAdapter displays. Tapping a row finishes the activity with that
 * PoiInfo as its result. The list is saved across recreation under "state_listdata", and poiSearch
 * is released in onDestroy.
 */
package com.zebra.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.poi.PoiListAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, row-click and search-result listener, so every callback lands on this one
 * instance.
 */
public class SearchLocationActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, OnGetPoiSearchResultListener {
    private PtrClassicFrameLayout pullToRefreshLayout;
    private ListView listView;
    private EditText searchEdit;
    private String city;
    private ImageView clearButton;
    private PoiSearch poiSearch;
    private PoiListAdapter resultAdapter;
    private LoadingView loadingStateView;

    /**
     * Shared by reference with resultAdapter and only ever cleared and refilled, never reassigned,
     * so the adapter always sees the same list and the ArrayList cast in onSaveInstanceState
     * holds.
     */
    private List<PoiInfo> poiList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.loadingStateView = new LoadingView(this, savedInstanceState);
        // initViews() must run before initAdapter(), because it is what assigns listView.
        initViews();
        // Needs listView, so it has to follow initViews.
        this.loadingStateView.attachById(this.listView, R.id.empty_layout);
        // Without a "city" extra the field stays null and searchPoi sends an empty city.
        if (this.getIntent().hasExtra("city")) {
            this.city = this.getIntent().getStringExtra("city");
        }
        // A restored list is shown as it is without touching the empty state; only a fresh start
        // shows the empty view.
        if (savedInstanceState != null) {
            List<PoiInfo> storedList = savedInstanceState.getParcelableArrayList("state_listdata");
            if (storedList != null && !storedList.isEmpty()) {
                this.poiList.addAll(storedList);
            }
        } else {
            this.loadingStateView.showEmpty(true);
        }

        this.initAdapter();
        this.poiSearch = PoiSearch.newInstance();
        // Routes every search result to onGetPoiResult on this activity.
        this.poiSearch.setOnGetPoiSearchResultListener(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written for an empty list, so on recreation onCreate finds no stored list and
        // starts empty.
        if (!this.poiList.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList)this.poiList);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the search client created in onCreate.
        this.poiSearch.destroy();
    }

    private void initViews() {
        this.findViewById(R.id.tv_cancle).setOnClickListener(this);
        this.listView = (ListView) this.findView(R.id.listview);
        this.clearButton = (ImageView) this.findViewById(R.id.iv_delete);
        this.clearButton.setOnClickListener(this);
        this.searchEdit = (EditText) this.findView(R.id.et_search);
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every non-empty edit starts a new search, so typing "park" sends four requests:
                // "p", "pa", "par" and "park". Clearing the text only hides the clear button and
                // leaves the last results listed.
                if (!TextUtils.isEmpty(s.toString())) {
                    SearchLocationActivity.this.searchPoi(s.toString());
                    SearchLocationActivity.this.clearButton.setVisibility(View.VISIBLE);
                } else {
                    SearchLocationActivity.this.clearButton.setVisibility(View.INVISIBLE);
                }

            }
        });
        this.pullToRefreshLayout = (PtrClassicFrameLayout) this.findView(R.id.pulltorefresh_layout);
        this.pullToRefreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Blank or whitespace-only text ends the refresh at once. Otherwise the untrimmed
                // text is searched, and refreshComplete is left to onGetPoiResult.
                if (!TextUtils.isEmpty(SearchLocationActivity.this.searchEdit.getText().toString().trim())) {
                    SearchLocationActivity.this.loadingStateView.showLoading();
                    SearchLocationActivity.this.searchPoi(SearchLocationActivity.this.searchEdit.getText().toString());
                } else {
                    SearchLocationActivity.this.pullToRefreshLayout.refreshComplete();
                }

            }
        });
    }

    /**
     * Always asks for page 1 with a capacity of 20, so one search lists at most 20 places. The two
     * branches differ only in passing the stored city or an empty one.
     */
    private void searchPoi(String name) {
        PoiCitySearchOption option = new PoiCitySearchOption();
        if (!TextUtils.isEmpty(this.city)) {
            option.keyword(name).city(this.city).pageNum(1).pageCapacity(20);
        } else {
            option.keyword(name).city("").pageNum(1).pageCapacity(20);
        }

        this.poiSearch.searchInCity(option);
    }

    private void initAdapter() {
        this.resultAdapter = new PoiListAdapter(this, this.poiList);
        this.listView.setAdapter(this.resultAdapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // Called for every result, so a pending pull-to-refresh always stops.
        this.pullToRefreshLayout.refreshComplete();
        // A null POI list leaves the previous results in place, so the empty view appears only if
        // nothing was listed before.
        if (poiResult.getAllPoi() != null) {
            this.poiList.clear();
            this.poiList.addAll(poiResult.getAllPoi());
            this.resultAdapter.notifyDataSetChanged();
            this.loadingStateView.showEmpty(this.poiList.isEmpty());
        } else {
            this.loadingStateView.showEmpty(this.poiList.isEmpty());
        }

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_delete:
                // Setting empty text fires afterTextChanged, which hides this button without
                // searching.
                this.searchEdit.setText("");
                break;
            case R.id.tv_cancle:
                this.finish();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PoiInfo selectedPoi = (PoiInfo) adapterView.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("constant_data", selectedPoi);
        // -1 is Activity.RESULT_OK; the caller reads the chosen PoiInfo from the "constant_data"
        // extra.
        SearchLocationActivity.this.setResult(-1, intent);
        SearchLocationActivity.this.finish();
    }
}
