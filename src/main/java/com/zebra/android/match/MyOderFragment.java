/*
 * Shows the user's own ranking entries for one content type, grouped into titled sections in a
 * single list with no refresh and no paging. loadInBackground fetches the rank lists for the
 * current user and passes the result through runner.run to onProgress. onProgress rebuilds items
 * with a header row before each non-empty section and notifies RankAdapter. The fragment and the
 * adapter share the same items list, which is saved and restored across recreation, so headers are
 * Parcelable too.
 */
package com.zebra.android.match;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.api.RankApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import com.zebra.android.bo.OrderPageListEntry;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.ui.base.RefreshListFragmentBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

public class MyOderFragment extends RefreshListFragmentBase
                                  implements View.OnClickListener {

    /**
     * Set from the "contant_type" argument, 1 or 2 as given by MyOrderActivity; a missing key
     * reads as 0 and takes the non-1 branch in onProgress.
     */
    private int contentType; // 擂台、联赛

    private RankAdapter adapter;
    /**
     * Mixed RankHeader and RankDetail rows, shared with the adapter, so every rebuild is followed
     * by notifyDataSetChanged.
     */
    private final List<Parcelable> items = new ArrayList<>();

    private SettingsApi session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be set before creation, since args is dereferenced without a null check.
        contentType = args.getInt("contant_type");
        session = Navigator.getSession(getActivity());

        if (savedInstanceState != null) {
            ArrayList<?> parcelables = savedInstanceState.getParcelableArrayList("state_listdata");
            if (parcelables != null) {
                items.addAll((List<? extends Parcelable>) parcelables);
            }
        }
        adapter = new RankAdapter(getActivity(), contentType, items);

        if (savedInstanceState == null) {
            // 重新创建时，不用去刷新数据
            loadPage(1, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when non-empty; the cast holds because items is created as an ArrayList.
        if (!items.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) items);
        }
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {
        // Fills the empty view with a no-ranking tip and makes its find button open
        // RecommendMatchActivity through onClick.
        TextView tipView = (TextView) emptyView.findViewById(R.id.tip);
        tipView.setText(R.string.no_rank_list);

        Button findButton = (Button) emptyView.findViewById(R.id.bt_find);
        findButton.setText(R.string.find_match);
        findButton.setOnClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        listView.setAdapter(adapter);
    }

    /**
     * Both this and useLoadMore return false, so no refresh layout and no load-more footer are
     * asked of the base class.
     */
    @Override
    protected boolean useRefreshLayout() {
        return false;
    }

    @Override
    protected boolean isEmpty2() {
        // Emptiness is judged by adapter rows, headers included, so any section with data makes
        // the list non-empty.
        return adapter.getCount() == 0;
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected void onProgress(Object... data) {
        // data[0] is the OrderPageListEntry passed to runner.run in loadInBackground.
        OrderPageListEntry pageListEntry = (OrderPageListEntry) data[0];
        // 1，擂台 2，联赛
        if (contentType == 1) {
            // 显示同城+门店榜
            showCityAndStoreRanks(pageListEntry);
        } else {
            // 显示国家+省+城市
            showCountryProvinceCityRanks(pageListEntry);
        }
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean isRefresh) {
        // The request is not paged: page and isRefresh are ignored, and the whole rank list for
        // the current user id and contentType comes back at once.
        String uid = Session.getUserId(session);
        ApiResult apiResult = RankApi.getMyRankList(getActivity(), uid, contentType);

        if (apiResult != null && apiResult.isSuccess()) {
            // Only a successful result is handed on to onProgress; a failed result is just
            // returned.
            runner.run((OrderPageListEntry) apiResult.getData());
        }

        return apiResult;
    }

    /**
     * Clears and rebuilds items as a city section then a store section, each a header followed by
     * its details and skipped when null or empty; e.g. 3 city entries and no store entries give 4
     * rows.
     */
    private void showCityAndStoreRanks(OrderPageListEntry pageListEntry) {
        items.clear();

        List<RankDetail> cityRankList = pageListEntry.getCityRankList();
        if (cityRankList != null && cityRankList.size() > 0) {
            RankHeader header = new RankHeader(getString(R.string.match_city_list));
            items.add(header);
            items.addAll(cityRankList);
        }

        List<RankDetail> storeRankList = pageListEntry.getStoreRankList();
        if (storeRankList != null && storeRankList.size() > 0) {
            RankHeader header = new RankHeader(getString(R.string.match_store_list));
            items.add(header);
            items.addAll(storeRankList);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild as showCityAndStoreRanks with three sections in the order country, province,
     * city.
     */
    private void showCountryProvinceCityRanks(OrderPageListEntry pageListEntry) {
        items.clear();

        List<RankDetail> countryRankList = pageListEntry.getCountryRankList();
        if (countryRankList != null && countryRankList.size() > 0) {
            RankHeader header = new RankHeader(getString(R.string.match_country_list));
            items.add(header);
            items.addAll(countryRankList);
        }

         List<RankDetail> provinceRankList = pageListEntry.getProvinceRankList();
        if (provinceRankList != null && provinceRankList.size() > 0) {
            RankHeader header = new RankHeader(getString(R.string.match_province_list));
            items.add(header);
            items.addAll(provinceRankList);
        }

        List<RankDetail> cityRankList = pageListEntry.getCityRankList();
        if (cityRankList != null && cityRankList.size() > 0) {
            RankHeader header = new RankHeader(getString(R.string.match_city_list));
            items.add(header);
            items.addAll(cityRankList);
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_find) {
            RecommendMatchActivity.start(getActivity());
        }
    }

    /**
     * Adapter over the fragment's items list with two row types; getItemViewType lets the ListView
     * hand back only a convertView of the same type, which the header and detail branches in
     * getView rely on.
     */
    private static class RankAdapter extends BaseAdapter {

        public static final int TYPE_DETAIL = 0;
        public static final int TYPE_HEADER = 1;

        private final Context context;
        private final List<Parcelable> items;
        private final int contentType;

        RankAdapter(Context context, int contentType, List<Parcelable> items) {
            this.context = context;
            this.items = items;
            this.contentType = contentType;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Parcelable p = items.get(position);
            return p instanceof RankHeader ? TYPE_HEADER : TYPE_DETAIL;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            Parcelable p = items.get(position);

            if (viewType == TYPE_HEADER) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_rank_order_head, null);
                }
                TextView tvHead = (TextView) convertView.findViewById(R.id.tv_head);
                tvHead.setText(((RankHeader) p).title);

            } else { // TYPE_DETAIL
                // Detail rows cache their child views in a RankViewHolder stored as the view's
                // tag, so recycled rows skip the findViewById lookups.
                RankViewHolder holder;
                RankDetail detail = (RankDetail) p;
                if (convertView == null) {
                    holder = new RankViewHolder();
                    convertView = View.inflate(context, R.layout.item_rank_order, null);

                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_rank_name);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.iv_match_icon).
                                             findViewById(R.id.iv_icon);
                    holder.subjectView = (TextView) convertView.findViewById(R.id.tv_subject_name);
                    holder.rankView = (TextView) convertView.findViewById(R.id.tv_rank);
                    holder.scoreLayout = (LinearLayout) convertView.findViewById(R.id.ll_score);
                    holder.scoreView = (TextView) convertView.findViewById(R.id.tv_score);

                    convertView.setTag(holder);
                } else {
                    holder = (RankViewHolder) convertView.getTag();
                }

                holder.nameView.setText(detail.getRankListName());
                // Circle subjects get the icon display style and all others the portrait style,
                // through ImageDisplayHelper.
                if (detail.getSubjectType() == RankDetail.TYPE_CIRCLE) {
                    ImageDisplayHelper.displayIcon(context, holder.iconView, detail.getIconUrl());
                } else {
                    ImageDisplayHelper.displayPortrait(context, holder.iconView, detail.getIconUrl());
                }
                holder.subjectView.setText(detail.getName());
                holder.rankView.setText(String.valueOf(detail.getRank()));

                // 联赛显示 积分
                if (!TextUtils.isEmpty(detail.getRankListId())) {
                    // The score row is shown only when the rank list id is non-empty and starts
                    // with "2"; every other case sets it GONE explicitly, because a recycled row
                    // may still have it visible.
                    if (detail.getRankListId().startsWith("2")) {
                        holder.scoreView.setText(String.valueOf(detail.getScore()));
                        holder.scoreLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.scoreLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.scoreLayout.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    private static class RankViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private TextView subjectView;
        private TextView rankView;
        private LinearLayout scoreLayout;
        private TextView scoreView;
    }

    /**
     * Parcelable so headers can be saved in the same parcelable list as the detail rows; the
     * Parcel constructor reads title in the same order that writeToParcel writes it.
     */
    private static class RankHeader implements Parcelable {
        private final String title;

        private RankHeader(String title) {
            this.title = title;
        }

        private RankHeader(Parcel in) {
            title = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
        }

        /**
         * Used by the framework to rebuild headers when items is read back from saved state.
         */
        public static final Parcelable.Creator<RankHeader> CREATOR =
                new Creator<RankHeader>() {
                    @Override
                    public RankHeader createFromParcel(Parcel source) {
                        return new RankHeader(source);
                    }

                    @Override
                    public RankHeader[] newArray(int size) {
                        return new RankHeader[size];
                    }
                };
    }

}
