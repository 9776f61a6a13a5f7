/*
 * Fills two grids, one of sports types and one of match states, and remembers which entry of each
 * is selected. The constructor reads saved selection indexes from the "SharedClass" preferences.
 * Clicks update them in memory and in a pending editor, and only save() writes them out. load()
 * binds both adapters to the panel's own lists and starts LoadTask, which can deliver up to three
 * filter sets: local store, network call and cached call. Each one passes through applyResult on
 * the UI thread, which replaces the list contents and refreshes both grids. Selections reach the
 * caller only through the listeners set with setSportsListener and setStateListener.
 */
package com.zebra.android.match;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchState;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.view.MyGridView;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.http.ApiResult;
import app.concurrent.ThreadPools;

import java.util.ArrayList;
import java.util.List;

public class MatchFilterPanel {
	private Context context;
	
	/**
	 * Both lists are shared by reference with the adapters created in load(), so applyResult
	 * changes them in place and then only notifies the adapters.
	 */
	private final List<MatchSportsType> sportsTypes =  new ArrayList<MatchSportsType>();
	private final List<MatchState> states =  new ArrayList<MatchState>();
	
	private MyGridView sportsGrid;
	private MyGridView stateGrid;
	
	private SportsSelectListener sportsListener;
	private StateSelectListener stateListener;
	
	private SportsAdapter sportsAdapter;
	private StateAdapter stateAdapter;
	
	private SharedPreferences prefs;
	/**
	 * A single editor collects selection changes from selectClass and selectState, and nothing is
	 * persisted until save() commits it.
	 */
	private Editor editor;
	
	/**
	 * These are indexes into the lists, not ids. They default to 0, which is the "All" entry after
	 * applyResult when showAll is false.
	 */
	private int classPosition = 0;
	private int statePosition = 0;
	
	/**
	 * When true, no "All" entries are prepended and only sports types are filled in.
	 */
	private boolean showAll;
	
	public MatchFilterPanel(Context context, boolean showAll, MyGridView sportsGrid, MyGridView stateGrid) {
		this.prefs = context.getSharedPreferences("SharedClass", Context.MODE_PRIVATE);
		this.editor = this.prefs.edit();
		this.classPosition = this.prefs.getInt("ClassPosition", 0);
		this.statePosition = this.prefs.getInt("StatePosition", 0);
		this.context = context;
		this.sportsGrid = sportsGrid;
		this.stateGrid = stateGrid;
		this.showAll = showAll;
	}
	
	public void setSportsListener(SportsSelectListener l) {
		sportsListener = l;
	}
	
	public void setStateListener(StateSelectListener l) {
		stateListener = l;
	}
	
	/**
	 * Both adapters must exist before LoadTask publishes, because applyResult calls
	 * notifyDataSetChanged on both.
	 */
	public void load() {
		sportsAdapter = new SportsAdapter(this.context, this, sportsTypes);
		sportsGrid.setAdapter(sportsAdapter);
		stateAdapter = new StateAdapter(context, this, states);
		stateGrid.setAdapter(stateAdapter);
		
		// From Honeycomb on, the task runs on the shared ThreadPools executor; older platforms use
		// the default execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadTask().executeOnExecutor(ThreadPools.getExecutor());
		else
			new LoadTask().execute();
	}
	
	/**
	 * Runs on the UI thread through onProgressUpdate, so each published filter fully replaces the
	 * one before it. The "All" entry is inserted into the list the MatchFilter itself returns,
	 * before copying. For example, sports [Running, Cycling] become [All(-1), Running, Cycling],
	 * so position 0 selects All.
	 */
	private void applyResult(MatchFilter data) {
		sportsTypes.clear();
		states.clear();
		final List<MatchSportsType> tempSports = data.getSportsTypes();
		final List<MatchState> tempStates = data.getStates();
		// With showAll, states were cleared above and are not refilled, so the state grid stays
		// empty.
		if (showAll) {
			if (tempSports != null) {
				sportsTypes.addAll(tempSports);
			}
		}
		else {
			if (tempSports != null) {
				MatchSportsType type = new MatchSportsType();
				type.setSportsName(context.getString(R.string.all));
				type.setSportsId(-1);
				tempSports.add(0, type);
				sportsTypes.addAll(tempSports);
			}
			if (tempStates != null) {
				MatchState state = new MatchState();
				state.setStateId(-1);
				state.setStateName(context.getString(R.string.all));
				tempStates.add(0, state);
				states.addAll(tempStates);
			}
		}
		sportsAdapter.notifyDataSetChanged();
		stateAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Results go out as progress updates rather than through onPostExecute, so each source reaches
	 * the grids as soon as it is ready and a later source overwrites an earlier one.
	 */
	private class LoadTask extends AsyncTask<Void, MatchFilter, Void> {

		@Override
		protected void onProgressUpdate(MatchFilter... values) {
			super.onProgressUpdate(values);
			MatchFilter mf = values[0];
			applyResult(mf);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Stored data is published only when both stored lists are non-null.
			List<MatchSportsType> types = MatchDataAccess.getAllBattleTypes(context);
			List<MatchState> mss = MatchDataAccess.getAllMatchStates(context);
			if (types != null && mss != null) {
				MatchFilter mf = new MatchFilter(types, mss);
				publishProgress(mf);
			}
			
			// A successful getBattleTypes result is cast to MatchFilter and shown without being
			// stored.
			ApiResult result = BattleApi.getBattleTypes(context);
			if (result != null && result.isSuccess()) {
				MatchFilter mf1 = (MatchFilter) result.getData();
				publishProgress(mf1);
			}
			
			// A successful cached call is written back to the local store, where the first step of
			// the next load reads it, and is published last.
			ApiResult responseMatchFilter = BattleApi.getBattleTypesCached(context);
			if(responseMatchFilter!=null&&responseMatchFilter.isSuccess()){
				MatchFilter matchFilter = (MatchFilter) responseMatchFilter.getData();
				MatchDataAccess.saveBattleTypes(context, matchFilter.getSportsTypes());
				MatchDataAccess.saveMatchStates(context, matchFilter.getStates());
				publishProgress(matchFilter);
			}
			return null;
		}
	}
	
	/**
	 * A non-static inner class, so getView reads the panel's classPosition and the click listener
	 * calls the panel's selectClass.
	 */
	private class SportsAdapter extends BaseAdapter {

		private Context context;
		private List<MatchSportsType> types;
		private MatchFilterPanel owner;
		
		public SportsAdapter(Context context, MatchFilterPanel owner, List<MatchSportsType> types) {
			this.context = context;
			this.owner = owner;
			this.types = types;
		}
		
		@Override
		public int getCount() {
			return types.size();
		}

		@Override
		public Object getItem(int position) {
			return types.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and text, colours, tag and listener are all set again on
			// each call so nothing from the previous position remains.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_match_class, null);
			}
			
			final TextView textView = (TextView) convertView.findViewById(R.id.tv_class_item);
			final MatchSportsType type = types.get(position);
			// The selected index gets green text on the pressed shape, and every other row gets
			// black text on the normal shape.
			if (classPosition == position) {
				textView.setTextColor(context.getResources().getColor(R.color.text_color_green));
				textView.setBackgroundResource(R.drawable.shape_class_item_down);
			}
			else {
				textView.setTextColor(context.getResources().getColor(R.color.text_color_black));
				textView.setBackgroundResource(R.drawable.shape_class_item_up);
			}
			textView.setText(type.getSportsName());
			
			// The item is stored on the row so the click listener can hand it to the callback
			// without a list lookup.
			convertView.setTag(type);
			convertView.setOnClickListener(new SportsClickListener(position));
			
			return convertView;
		}
		
		/**
		 * Captures the position at bind time; a fresh listener is attached on every getView.
		 */
		class SportsClickListener implements OnClickListener {

			private int position;
			
			public SportsClickListener(int position) {
				this.position = position;
			}
			
			@Override
			public void onClick(View v) {
				MatchSportsType type = (MatchSportsType) v.getTag();
				// Without a registered listener a click does nothing, not even moving the
				// highlight. With one, the highlight and the pending preference change happen
				// before the callback.
				if (owner.sportsListener != null) {
					selectClass(position);
					owner.sportsListener.onSportsSelected(type);
				}
			}
			
		}
	}
	
	public interface SportsSelectListener {
		public void onSportsSelected(MatchSportsType type);
	}
	
	/**
	 * Mirrors SportsAdapter for states, reading the panel's statePosition.
	 */
	private class StateAdapter extends BaseAdapter {
		
		private final Context context;
		private final List<MatchState> states;
		private final MatchFilterPanel owner;
		
		public StateAdapter(Context context, MatchFilterPanel owner, List<MatchState> states) {
			this.context = context;
			this.owner = owner;
			this.states = states;
		}
		
		@Override
		public int getCount() {
			return states.size();
		}

		@Override
		public Object getItem(int position) {
			return states.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_match_class, null);
			}
			
			final TextView textView = (TextView) convertView.findViewById(R.id.tv_class_item);
			final MatchState ms = states.get(position);
			// Only the text colour marks the selected state; unlike the sports grid, the
			// background is not changed.
			if (statePosition == position) {
				textView.setTextColor(context.getResources().getColor(R.color.white));
			}
			else {
				textView.setTextColor(context.getResources().getColor(R.color.text_color_black));
			}
			textView.setText(ms.getStateName());
			
			convertView.setTag(ms);
			convertView.setOnClickListener(new StateClickListener(position));
			
			return convertView;
		}

		class StateClickListener implements OnClickListener {

			private int position;
			
			public StateClickListener(int position) {
				this.position = position;
			}
			
			@Override
			public void onClick(View v) {
				MatchState type = (MatchState) v.getTag();
				// Same rule as sports clicks: without a listener there is no selection change.
				if (owner.stateListener != null) {
					selectState(position);
					owner.stateListener.onStateSelected(type);
				}
			}
		}
	}
	
	public interface StateSelectListener {
		public void onStateSelected(MatchState state);
	}
	
	/**
	 * commit() writes synchronously, and positions chosen since the last save are not persisted
	 * unless this is called.
	 */
	public void save() {
		editor.commit();
	}

	/**
	 * Stores the index, queues it under "ClassPosition" and redraws the grid so the highlight
	 * moves.
	 */
	private void selectClass(int position) {
		classPosition = position;
		editor.putInt("ClassPosition", classPosition);
		sportsAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as selectClass, for the state grid under "StatePosition".
	 */
	private void selectState(int position) {
		statePosition = position;
		editor.putInt("StatePosition", statePosition);
		stateAdapter.notifyDataSetChanged();
	}
	
}
