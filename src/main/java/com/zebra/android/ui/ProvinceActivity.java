/*
 * Lists provinces under a fixed first row labelled R.string.unlimit and returns the choice with
 * RESULT_OK. A background task first publishes provinces cached by LocationRepository. If nothing
 * was cached, or the stored "LASTCITYUPDATE" date is not today, it then fetches the city list from
 * ActivityApi, saves cities and provinces, publishes the fresh provinces and records today's date.
 * Each publish reaches setProvinces on the UI thread, which refills the list the adapter shares.
 * Picking the first row returns no data extra; picking a province returns it under
 * "constant_data".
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

import app.concurrent.ThreadPools;

import app.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProvinceActivity extends ActivityBase implements AdapterView.OnItemClickListener {

	private ListView listView;
	private SettingsApi prefs;

	private ProvinceAdapter adapter;
	private final List<Province> provinces = new ArrayList<Province>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);

		// Session settings hold the "LASTCITYUPDATE" date that limits network refreshes to one per
		// day.
		prefs = Navigator.getSession(this);

		initViews();

		if (null != savedInstanceState) {
			ArrayList<Province> listData = savedInstanceState.getParcelableArrayList("state_listdata");
			if (null != listData) {
				provinces.addAll(listData);
			}
		}

		adapter = new ProvinceAdapter(this, provinces);
		listView.setAdapter(adapter);

		// Loading starts only on a fresh start. A restored instance shows whatever was saved,
		// including nothing if the list was empty when state was saved.
		if (null == savedInstanceState) {
			loadProvinces();
		}
	}

	private void loadProvinces() {
		// On API 11 and later the task runs on the shared ThreadPools executor; earlier versions
		// use the default execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadProvincesTask().executeOnExecutor(ThreadPools.getExecutor());
		} else
			new LoadProvincesTask().execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!provinces.isEmpty()) {
			outState.putParcelableArrayList("state_listdata", (ArrayList<Province>) provinces);
		}
	}

	private void initViews() {
		listView = (ListView) findView(R.id.listview);
		listView.setOnItemClickListener(this);
	}

	private void finishWithResult(Province result) {
		// A null result still sets RESULT_OK but with no data, which callers can read as "no
		// province restriction".
		if (null != result) {
			Intent intent = new Intent();
			intent.putExtra("constant_data", result);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	/**
	 * Must run on the UI thread because the adapter reads this list; the task calls it only from
	 * onProgressUpdate.
	 */
	public void setProvinces(List<Province> list) {
		provinces.clear();
		provinces.addAll(list);
		adapter.notifyDataSetChanged();
	}

	class LoadProvincesTask extends AsyncTask<Void, List<Province>, ApiResult> {

		protected ApiResult fetchProvinces(Void... params) {
			List<Province> result;
			ApiResult apiResult = null;
			boolean noCache = true;
			// Auto load from db
			if (provinces.isEmpty()) {
				result = LocationRepository.queryAllProvinces(self);
				if (null != result && !result.isEmpty()) {
					noCache = false;
					publishProgress(result);
				}
			}

			// Today's date string is compared with the stored one: a date from an earlier day, or
			// no cache, forces a fetch. With a cache already filled today, no request is made and
			// null is returned.
			String currnetDate = DateFormatUtil.formatDate(new Date());
			if (noCache || !currnetDate.equals(prefs.getCustomSetting("LASTCITYUPDATE"))) {
				apiResult = ActivityApi.getActivityCityList(self);
				if (null != apiResult && apiResult.isSuccess()) {
					CityEntity entity = (CityEntity) apiResult.getData();
					// Cities and provinces are saved before publishing, so the database matches
					// what is shown.
					LocationRepository.saveCities(self, entity.getCityList());
					LocationRepository.saveProvinces(self, entity.getProvinceList());
					publishProgress(entity.getProvinceList());
					// The date is stored only after a successful fetch, so a failed request is
					// retried the next time the screen opens.
					prefs.setCustomSetting("LASTCITYUPDATE", currnetDate);
				}
			}
			return apiResult;
		}

		protected void handleResult(ApiResult result) {
			// Adds nothing beyond AsyncTask's default; the result is not used.
			super.onPostExecute(result);
		}

		protected void applyProvinces(List<Province>... values) {
			// Progress always carries a single list, so values[0] is the full province list to
			// show.
			super.onProgressUpdate(values);
			setProvinces(values[0]);
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return fetchProvinces(params);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			handleResult(result);
		}

		@Override
		protected void onProgressUpdate(List<Province>[] values) {
			applyProvinces(values);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// The adapter returns itself for position 0, so this identity check picks out the fixed
		// first row.
		if (item == adapter) {
			finishWithResult(null);
		} else if (item instanceof Province) {
			finishWithResult((Province) item);
		}
	}

	private static class ProvinceAdapter extends BaseAdapter {
		private final List<Province> provinces;
		private final Activity activity;

		public ProvinceAdapter(Activity act, List<Province> list) {
			provinces = list;
			activity = act;
		}

		@Override
		public int getCount() {
			// One extra row for the fixed first entry; province i shows at position i + 1, e.g.
			// provinces.get(0) at position 1.
			return provinces.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (0 != position)
				return provinces.get(position - 1);
			else
				return this;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProvinceViewHolder holder = null;
			if (null == convertView) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_city, null);
				holder = new ProvinceViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ProvinceViewHolder) convertView.getTag();
			}
			bindView(holder, position);
			return convertView;
		}

		private void bindView(ProvinceViewHolder holder, int position) {
			// The letter heading is hidden on every row. The title line is hidden only on province
			// rows, so row 0 keeps the layout's own setting.
			holder.letterView.setVisibility(View.GONE);
			if (0 == position) {
				holder.nameView.setText(activity.getString(R.string.unlimit));
			} else {
				Province item = provinces.get(position - 1);
				if (Language.fromContext(activity) == Language.TW) {
					holder.nameView.setText(item.getProvinceNameTr());
				} else if (Language.fromContext(activity) == Language.EN) {
					holder.nameView.setText(item.getProvinceNameEn());
				} else {
					holder.nameView.setText(item.getProvinceName());
				}
				holder.titleLine.setVisibility(View.GONE);
			}
		}
	}

	private static class ProvinceViewHolder {

		TextView nameView;
		TextView letterView;
		View titleLine;
		RelativeLayout rowLayout;

		public ProvinceViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.tv_name);
			letterView = (TextView) view.findViewById(R.id.tv_letter);
			rowLayout = (RelativeLayout) view.findViewById(R.id.rl_city);
			titleLine = view.findViewById(R.id.title_line);
		}
	}

}
