/*
 * Shows the stores for a category and a City passed in the intent, after a leading "unlimited"
 * row, and returns the chosen MatchStore under "constant_data". On a fresh start StoreLoadTask
 * fetches stores in the background, and each successful response replaces the list through
 * setStores on the UI thread. With saved state the list is restored and no fetch runs.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.MatchStore;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.RankApi;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺选择列表
 */
public class CityStoreActivity extends ActivityBase implements OnItemClickListener {

    private TopTitleView titleBar;

    private ListView storeList;
    private StoreListAdapter adapter;

    private final List<MatchStore> stores = new ArrayList<MatchStore>();

    /**
     * Read from "constant_id"; it is 0 when the extra is absent.
     */
    private int categoryId;

    private SettingsApi preferences;

    /**
     * Read from "constant_data". StoreLoadTask calls city.getId(), so the intent must carry a
     * City.
     */
    private City city;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

        preferences = Navigator.getSession(this);

        categoryId = this.getIntent().getIntExtra("constant_id", 0);
        city = (City) this.getIntent().getParcelableExtra("constant_data");

		initViews();

        if (null != savedInstanceState) {
            ArrayList<MatchStore> stores = savedInstanceState
                    .getParcelableArrayList("state_listdata");

            if (stores != null) {
                this.stores.addAll(stores);
            }
        }

        adapter = new StoreListAdapter(this, stores);
        storeList.setAdapter(adapter);

        // 从网络读取店铺列表
        if (null == savedInstanceState) {
            loadStores();
        }
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when not empty; the cast holds because stores is created as an ArrayList.
        if (!stores.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<MatchStore>) stores);
        }
    }

	private void initViews() {
		storeList = findView(R.id.listview);
        titleBar = findView(R.id.title_bar);
        titleBar.setTitle(R.string.please_select);

        storeList.setOnItemClickListener(this);
	}
	
	/**
	 * A null store stands for the "unlimited" row and finishes with RESULT_OK and no data Intent.
	 */
	private void finishWithStore(MatchStore store) {
        if (store != null) {
            Intent data = new Intent();
            data.putExtra("constant_data", store);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_OK);        
        }
        finish();
	}
	
    /**
     * Replaces the contents of the list the adapter holds, and null data empties it; it must run
     * on the UI thread, as onProgressUpdate does.
     */
    public void setStores(List<MatchStore> stores) {
        this.stores.clear();
        if (stores != null) {
            this.stores.addAll(stores);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Object item = parent.getItemAtPosition(position);
        // The adapter returns itself for position 0, so an identity check marks the "unlimited"
        // row.
        if (item == adapter) { // 不限
            finishWithStore(null);
        } else if (item instanceof MatchStore) {
            finishWithStore((MatchStore)item);
        }
    }
    
    
    private static class StoreViewHolder {
        private RelativeLayout cityLayout;
        private View titleLine;
        private TextView nameText;
        private TextView letterText;

        private StoreViewHolder(View convertView) {
            nameText = (TextView) convertView.findViewById(R.id.tv_name);
            letterText = (TextView) convertView.findViewById(R.id.tv_letter);
            cityLayout = (RelativeLayout) convertView.findViewById(R.id.rl_city);
            titleLine = convertView.findViewById(R.id.title_line);
        }
    }
    
    private static class StoreListAdapter extends BaseAdapter {

        private final List<MatchStore> stores;

        private final Activity activity;

        public StoreListAdapter(Activity activity, List<MatchStore> stores) {
            this.stores = stores;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // One extra row leads the list: 3 stores give 4 rows, and row 2 maps to stores.get(1).
            return stores.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? this : stores.get(position-1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StoreViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_city, null);
                holder = new StoreViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (StoreViewHolder) convertView.getTag();
            }

            bindStore(holder, position);

            return convertView;
        }

        /**
         * Reuses the item_city layout with the letter label always hidden. Row 0 shows the
         * "unlimited" string, and store rows hide the title line.
         */
        private void bindStore(StoreViewHolder holder, int position) {
            holder.letterText.setVisibility(View.GONE);
            if (position == 0) {
                holder.nameText.setText(activity.getString(R.string.unlimit));
            } else {
                MatchStore store = stores.get(position-1);
                holder.nameText.setText(store.getStoreName());
                holder.titleLine.setVisibility(View.GONE);
            } 
        }
    }
    
    /**
     * On API 11 and up the task runs on the shared app pool; older versions use execute.
     */
    private void loadStores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new StoreLoadTask().executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new StoreLoadTask().execute();
        }
    }

    /**
     * Makes up to two requests: getStoreList only while stores is empty, then getStoreListByBattle
     * every time. Each success publishes its list, and onProgressUpdate applies them in order, so
     * a successful second response replaces the first. Only the second result is returned.
     */
    class StoreLoadTask extends AsyncTask<Void, List<MatchStore>, ApiResult<List<MatchStore>>> {

        @Override
        protected void onProgressUpdate(List<MatchStore>... progress) {
            super.onProgressUpdate(progress);
            setStores(progress[0]);
        }

        @Override
        protected void onPostExecute(ApiResult<List<MatchStore>> result) {
            super.onPostExecute(result);
        }

        @Override
        protected ApiResult<List<MatchStore>> doInBackground(Void... params) {

            if (stores.isEmpty()) {
                // 从网络加载店铺列表
                ApiResult<List<MatchStore>> result = RankApi.getStoreList(
                        self, categoryId, city.getId());
                if (result != null && result.isSuccess()) {
                    List<MatchStore> stores = result.getData();
                    publishProgress(stores);
                }
            }

            // 从网络加载店铺列表
            ApiResult<List<MatchStore>> result = RankApi.getStoreListByBattle(
                    self, categoryId, city.getId());

            if (result != null && result.isSuccess()) {
                List<MatchStore> stores = result.getData();
                publishProgress(stores);
            }
            return result;
        }
    }
}
