/*
 * Lets the user choose filters for a rank list (sports type, scope, and a two-level location) and
 * returns them to the caller as a RankSearchData in the result intent. The search type passed at
 * launch decides what the two location rows mean: type 1 is city then store, type 2 is province
 * then city. Selections start from saved state or from a preset passed at launch. They change
 * through action sheets and through picker activities started for result, and each change is
 * followed by a refresh method that redraws its row. A background task stores fresh battle types
 * and match states locally for later lookups.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zebra.android.bo.City;
import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchStore;
import com.zebra.android.bo.Province;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.ui.CityActivity;
import com.zebra.android.ui.CityStoreActivity;
import com.zebra.android.ui.ProvinceActivity;
import com.zebra.android.ui.ProvinceCityActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.data.session.Language;
import app.http.ApiResult;
import app.dialog.ActionSheet;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.List;

public class MatchRankSearchActivity extends ActivityBase implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell the picker results apart, so each one must
     * be distinct.
     */
    private static final int REQUEST_CITY = 2;
    private static final int REQUEST_STORE = 3;
    private static final int REQUEST_PROVINCE = 4;
    private static final int REQUEST_PROVINCE_CITY = 5;

    private TopTitleView titleBar;
    private ImageTextItemView matchTypeItem;
    private ImageTextItemView scopeItem;
    private ImageTextItemView locationItem;
    private ImageTextItemView storeItem;
    private Button searchButton;

    /**
     * Preset handed over by the launcher, which may be null; its battleType is read again in
     * refreshSportsType.
     */
    private MatchRankListPage.RankSearchData rankSearchData;

    private MatchSportsType sportsType;
    /**
     * 1 is shown as circle and any other value as personal; showScopeDialog only sets 0 or 1. It
     * stays 1 when there is neither saved state nor a preset.
     */
    private int scope = 1;
    private City city;
    private MatchStore store;
    private Province province;
    /**
     * 1 selects city/store mode and 2 selects province/city mode; a missing extra gives 1. Any
     * other value leaves the location rows unlabeled and never refreshed.
     */
    private int searchType;

    /**
     * The caller gets the chosen RankSearchData under "constant_data" in its own onActivityResult
     * for requestCode; a null data simply starts without a preset.
     */
    public static void launch(Activity context, int type, MatchRankListPage.RankSearchData data, int requestCode) {
        Intent intent = new Intent(context, MatchRankSearchActivity.class);
        intent.putExtra("contant_type", type);
        if (data != null) {
            intent.putExtra("constant_data", data);
        }
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_search);

        rankSearchData = getIntent().getParcelableExtra("constant_data");
        searchType = getIntent().getIntExtra("contant_type", 1);
        // Saved state is checked before the preset, so a recreated screen keeps the user's edits
        // instead of resetting to the launch values; the keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            sportsType = savedInstanceState.getParcelable("state_data");
            scope = savedInstanceState.getInt("state_state");
            city = savedInstanceState.getParcelable("state_data1");
            province = savedInstanceState.getParcelable("state_data2");
            store = savedInstanceState.getParcelable("state_data3");
        } else if (rankSearchData != null) {
            // sportsType is not taken from the preset here. refreshSportsType() looks it up later
            // from rankSearchData.battleType.
            scope = rankSearchData.subjectType;
            city = rankSearchData.city;
            province = rankSearchData.province;
            store = rankSearchData.store;
        }
        initViews();
        // Runs off the main thread after initViews has already read the local battle types, so the
        // refreshed data only affects later lookups such as the type dialog.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                syncUserData();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null selections are not written, and on restore their absent keys read back as null.
        if (sportsType != null) {
            outState.putParcelable("state_data", sportsType);
        }
        outState.putInt("state_state", scope);
        if (city != null) {
            outState.putParcelable("state_data1", city);
        }
        if (province != null) {
            outState.putParcelable("state_data2", province);
        }
        if (store != null) {
            outState.putParcelable("state_data3", store);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves every selection unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CITY) {
                City c = data.getParcelableExtra("constant_data");
                // A new city clears the store because the store was chosen within the old city and
                // sent the old city to CityStoreActivity; picking the same city id keeps the store
                // and skips the redraw.
                if (city == null || city.getId() != c.getId()) {
                    city = c;
                    store = null;
                    refreshLocation();
                }
            } else if (requestCode == REQUEST_PROVINCE) {
                // A null result clears both province and city; picking the same province returns
                // early so the city is kept, while a different province drops the city chosen
                // under the old one.
                if (data == null) {
                    province = null;
                    city = null;
                } else {
                    Province p = data.getParcelableExtra("constant_data");
                    if (province != null && province.getProvinceId() == p.getProvinceId()) {
                        return;
                    }
                    province = p;
                    city = null;
                }

                refreshLocation();
            } else if (requestCode == REQUEST_PROVINCE_CITY) {
                // A null result from the province's city list clears the city, otherwise an
                // unchanged id returns without a redraw.
                if (data == null) {
                    city = null;
                } else {
                    City c = data.getParcelableExtra("constant_data");
                    if (city != null && city.getId() == c.getId()) {
                        return;
                    }
                    city = c;
                }
                refreshLocation();
            } else if (requestCode == REQUEST_STORE) {
                // A null result clears the store back to unlimited; the same store id returns
                // without a redraw.
                if (data == null) {
                    store = null;
                } else {
                    MatchStore s = data.getParcelableExtra("constant_data");
                    if (store != null && store.getStoreId() == s.getStoreId()) {
                        return;
                    }
                    store = s;
                }
                refreshLocation();
            }
        }
    }

    /**
     * With no type chosen, it looks up the preset's battleType, or 1 without a preset, in local
     * data, and a hit becomes the chosen type. If the lookup fails, sportsType stays null and the
     * search button then shows the select-type toast.
     */
    private void refreshSportsType(){
        if(sportsType == null){
            MatchSportsType type = MatchDataAccess.getBattleType(this, rankSearchData != null ? rankSearchData.battleType : 1);
            if(type != null) {
                sportsType = type;
                matchTypeItem.setRightText(type.getSportsName());
            }
        }else{
            matchTypeItem.setRightText(sportsType.getSportsName());
        }
    }

    private void refreshScope() {
        if (scope == 1) {
            scopeItem.setRightText(getString(R.string.circle));
        } else {
            scopeItem.setRightText(getString(R.string.personal));
        }
    }

    /**
     * Mode 1 shows the city on locationItem (blank if none) and the store or "unlimit" on
     * storeItem; mode 2 shows the province and then the city, each falling back to "unlimit".
     * Names follow the app language: TW uses the Tr name, EN the En name, and anything else the
     * default name.
     */
    private void refreshLocation() {
        if (searchType == 1) {
            if (city != null) {
                String cityStr = city.getCityName();
                if (Language.fromContext(this) == Language.TW) {
                    cityStr = city.getCityNameTr();
                } else if (Language.fromContext(this) == Language.EN) {
                    cityStr = city.getCityNameEn();
                }
                locationItem.setRightText(cityStr);
            } else {
                locationItem.setRightText("");
            }
            if (store != null) {
                storeItem.setRightText(store.getStoreName());
            } else {
                storeItem.setRightText(getString(R.string.unlimit));
            }
        } else if(searchType == 2) {
            if (province != null) {
                String provinceStr = province.getProvinceName();
                if (Language.fromContext(this) == Language.TW) {
                    provinceStr = province.getProvinceNameTr();
                } else if (Language.fromContext(this) == Language.EN) {
                    provinceStr = province.getProvinceNameEn();
                }
                locationItem.setRightText(provinceStr);
            } else {
                locationItem.setRightText(getString(R.string.unlimit));
            }
            if (city != null) {
                String cityStr = city.getCityName();
                if (Language.fromContext(this) == Language.TW) {
                    cityStr = city.getCityNameTr();
                } else if (Language.fromContext(this) == Language.EN) {
                    cityStr = city.getCityNameEn();
                }
                storeItem.setRightText(cityStr);
            } else {
                storeItem.setRightText(getString(R.string.unlimit));
            }
        }
    }

    /**
     * Must run after the fields are restored in onCreate, because the three refresh calls at the
     * end read them; the row labels and title depend on searchType.
     */
    private void initViews() {
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        matchTypeItem = (ImageTextItemView) findViewById(R.id.it_iv_search1);
        matchTypeItem.setText(getString(R.string.match_type));
        scopeItem = (ImageTextItemView) findViewById(R.id.it_iv_search2);
        scopeItem.setText(getString(R.string.match_numbers));
        locationItem = (ImageTextItemView) findViewById(R.id.it_iv_search3);
        storeItem = (ImageTextItemView) findViewById(R.id.it_iv_search4);

        matchTypeItem.setOnClickListener(this);
        scopeItem.setOnClickListener(this);
        locationItem.setOnClickListener(this);
        storeItem.setOnClickListener(this);

        if(searchType == 1){
            titleBar.setTitle(getString(R.string.search_arena_list));
            locationItem.setText(getString(R.string.rank_city));
            storeItem.setText(getString(R.string.rank_store));
        }else if(searchType == 2){
            titleBar.setTitle(getString(R.string.search_league_list));
            locationItem.setText(getString(R.string.rank_province));
            storeItem.setText(getString(R.string.rank_city));
        }

        searchButton = (Button) findViewById(R.id.bt_search);
        searchButton.setOnClickListener(this);

        refreshSportsType();
        refreshScope();
        refreshLocation();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Type is required in both modes, but a city is required only in mode 1; mode 2 may return
        // with null province and city, meaning unlimited.
        if (id == R.id.bt_search) {
            if (sportsType == null) {
                ToastUtil.showToast(this, R.string.request_select_battletype);
            } else if (searchType == 1 && city == null) {
                ToastUtil.showToast(this, R.string.request_select_city);
            } else {
                // A new object is built rather than editing rankSearchData, and only the fields of
                // the current mode are filled.
                MatchRankListPage.RankSearchData rankSearch = new MatchRankListPage.RankSearchData();
                rankSearch.battleType = sportsType.getSportsId();
                rankSearch.subjectType = scope;
                if(searchType == 1) {
                    rankSearch.city = city;
                    rankSearch.store = store;
                }else{
                    rankSearch.province = province;
                    rankSearch.city = city;
                }
                Intent intent = new Intent();
                intent.putExtra("constant_data", rankSearch);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (id == R.id.it_iv_search1) {// 对战类型
            showMatchTypeDialog();
        } else if (id == R.id.it_iv_search2) { // 我和圈子
            showScopeDialog();
        } else if (id == R.id.it_iv_search3) { // 城市或省份
            if (searchType == 1) {
                Intent intent = new Intent(this, CityActivity.class);
                startActivityForResult(intent, REQUEST_CITY);
            } else {
                Intent intent = new Intent(this, ProvinceActivity.class);
                startActivityForResult(intent, REQUEST_PROVINCE);
            }

        } else if (id == R.id.it_iv_search4) { // 场馆或城市
            // The store picker needs both a type and a city because both are passed to
            // CityStoreActivity as extras.
            if(searchType == 1){
                if (sportsType == null) {
                    ToastUtil.showToast(this, R.string.request_select_battletype);
                } else if (city == null) {
                    ToastUtil.showToast(this, R.string.request_select_city);
                } else {
                    Intent intent = new Intent(this, CityStoreActivity.class);
                    intent.putExtra("constant_data", city);
                    intent.putExtra("constant_id", sportsType.getSportsId());
                    startActivityForResult(intent, REQUEST_STORE);
                }
            } else {
                // The city picker in mode 2 lists cities of a province, so a province must be
                // chosen first.
                if(province == null){
                    ToastUtil.showToast(this, R.string.request_select_province);
                }else{
                    Intent intent = new Intent(this, ProvinceCityActivity.class);
                    intent.putExtra("constant_data", province);
                    startActivityForResult(intent, REQUEST_PROVINCE_CITY);
                }
            }
        }
    }

    /**
     * Labels are built from the same list handed to setItems and returned as data, so pos indexes
     * both alike. An empty or null list shows no sheet, and a negative pos is ignored, so the
     * current type is kept.
     */
    private void showMatchTypeDialog() {
        List<MatchSportsType> list = MatchDataAccess.getAllBattleTypes(this);
        if (list != null && !list.isEmpty()) {
            int len = list.size();
            String[] items = new String[len];
            for (int i = 0; i < len; i++) {
                items[i] = list.get(i).getSportsName();
            }
            ActionSheet sheet = new ActionSheet(this);
            sheet.setItems(list);
            ActionSheet.OnItemSelectListener itemSelectListener = new ActionSheet.OnItemSelectListener() {
                @Override
                public void onItemSelect(View v, int pos, String title, Object data) {
                    if (pos >= 0) {
                        @SuppressWarnings("unchecked")
                        List<MatchSportsType> l = (List<MatchSportsType>) data;
                        sportsType = l.get(pos);
                        refreshSportsType();
                    }
                }
            };
            sheet.setOnItemSelectListener(itemSelectListener);
            sheet.showItems(items, null);
        }
    }

    /**
     * Item 0 is personal and maps to scope 0, item 1 is circle and maps to scope 1, matching
     * refreshScope's test for 1.
     */
    private void showScopeDialog() {
        String[] items = new String[] { getString(R.string.personal), getString(R.string.circle) };
        ActionSheet sheet = new ActionSheet(this);
        ActionSheet.OnItemSelectListener itemSelectListener = new ActionSheet.OnItemSelectListener() {
            @Override
            public void onItemSelect(View v, int pos, String title, Object data) {
                if (pos >= 0) {
                    if (pos == 0) {
                        scope = 0;
                    } else {
                        scope = 1;
                    }
                    refreshScope();
                }
            }
        };
        sheet.setOnItemSelectListener(itemSelectListener);
        sheet.showItems(items, null);
    }

    /**
     * Called on a pool thread; only a non-null successful result overwrites the stored sports
     * types and match states, otherwise local data is left as it was.
     */
    private void syncUserData(){
        ApiResult ret =  BattleApi.getBattleTypesCached(self);
        if(ret != null && ret.isSuccess()){
            MatchFilter filter = (MatchFilter) ret.getData();
            MatchDataAccess.saveBattleTypes(self, filter.getSportsTypes());
            MatchDataAccess.saveMatchStates(self, filter.getStates());
        }
    }
}
