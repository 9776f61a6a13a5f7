/*
 * Lists the session user's vouchers, styled by whether each is unused or used, and lets a tap on
 * an unused one open MovementListActivity with it. The activity and the adapter share one
 * ArrayList: loadInBackground fetches it once and passes it to runner.run, onProgress refills the
 * shared list, and the adapter redraws it. A boolean from the launching intent decides where back
 * and the title bar's close action lead. The list is kept in saved state and requested again only
 * when nothing was restored.
 */
package com.zebra.android.integral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.LevelApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.http.ApiResult;
import app.util.ToastUtil;

import com.zebra.android.bo.Voucher;
import com.zebra.android.movement.MovementListActivity;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserCouponActivity extends RefreshListActivityBase
        implements AdapterView.OnItemClickListener, TopTitleView.OnTopTitleViewClickListener {

    /**
     * Shared with CouponAdapter by reference and refilled in place, so the adapter always sees the
     * current vouchers.
     */
    private final List<Voucher> coupons = new ArrayList<Voucher>();
    private CouponAdapter adapter;
    private SettingsApi session;
    /**
     * True only when opened through start(); any other launch reads the default false, and back
     * then opens ZebraActivity with the tag TAG_TAB_MSG.
     */
    private boolean fromContactFlag;

    /**
     * Sets the flag so back and close just finish this screen.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UserCouponActivity.class);
        intent.putExtra("contant_flag", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);
        fromContactFlag = getIntent().getBooleanExtra("contant_flag", false);
        // Restores vouchers under the same key onSaveInstanceState writes; a missing key gives
        // null and is skipped.
        if (savedInstanceState != null) {
            List<Voucher> voucherList = savedInstanceState.getParcelableArrayList("state_listdata");
            if (voucherList != null && !voucherList.isEmpty()) {
                coupons.addAll(voucherList);
            }
        }
        this.initViews(savedInstanceState);
        // Requests the list only on a fresh start or when no vouchers were restored.
        if (savedInstanceState == null || coupons.isEmpty()) {
            loadPage(1, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!this.coupons.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<Voucher>) this.coupons);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TopTitleView titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setRightButtonDrawable(R.drawable.btn_explain);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setTitle(R.string.voucher);
    }

    /**
     * The adapter is created here, not in onCreate, so refreshCoupons relies on this having run
     * before any onProgress. A zero divider height and the 12dp top padding set the spacing of the
     * coupon cards.
     */
    @Override
    protected void onListViewReady(ListView listView) {
        this.adapter = new CouponAdapter(this, session, coupons);

        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);
        listView.setBackgroundResource(R.color.bg_grey);
        listView.setPadding(0, ToastUtil.dip2px(this, 12), 0, 0);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onStatusHelperReady(LoadingView statusHelper) {
        statusHelper.setTextResources(R.string.common_loading, R.string.no_voucher);
        statusHelper.setRefreshImageRes(R.drawable.no_coupon);
    }

    @Override
    protected boolean isEmpty() {
        return coupons.isEmpty();
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    private void refreshCoupons(List<Voucher> coupons) {
        this.coupons.clear();
        this.coupons.addAll(coupons);
        this.adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgress(int page, Object param, Object... progress) {
        this.refreshCoupons((List<Voucher>) progress[0]);
    }

    /**
     * Makes one request with no earlier stage, whatever page or isRefresh say; the list is passed
     * on only on success, so a failure keeps the current vouchers.
     */
    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean isRefresh,
                                             Object param) {
        ApiResult result = LevelApi.getUserVoucherList(this, Session.getUserId(session));

        if (result != null && result.isSuccess()) {
            runner.run(result.getData());
        }
        return result;
    }

    /**
     * Does nothing with the result, so no failure message comes from this screen's code.
     */
    @Override
    protected void onResult(ApiResult result) {
        return;
    }
    // ---------------------------------General-------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only unused vouchers react; a tap on a used voucher does nothing.
        Voucher voucher = (Voucher) parent.getItemAtPosition(position);
        if (voucher.getStatus() == Voucher.STATUS_UNUSED) {
            MovementListActivity.startWithVoucher(this, voucher);
        }
    }

    /**
     * Without the flag, back opens ZebraActivity with TAG_TAB_MSG and then finishes; with it, the
     * default back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (!fromContactFlag) {
            ZebraActivity.start(this, "TAG_TAB_MSG");
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View v, int actionId) {
        // Action 0 mirrors onBackPressed but finishes in both cases; action 1 opens a help page
        // whose address is the site string resource with the help path resource appended.
        if (actionId == 0) {
            if (!fromContactFlag) {
                ZebraActivity.start(this, "TAG_TAB_MSG");
            }
            finish();
        } else if (actionId == 1) {
            WebActivity.start(this, getString(R.string.coupon_help), getString(R.string.
                    about_official_website_content).concat(getString(R.string.coupon_help_url)));
        }
    }

    /**
     * Finds a row's views once so recycled rows skip the lookups; container carries the coupon
     * background.
     */
    static class CouponViewHolder {

        private View container;
        private TextView date;
        private TextView content1;
        private TextView content2;
        private TextView freeText;

        public CouponViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.tv_date);
            content1 = (TextView) view.findViewById(R.id.tv_coupon_content1);
            content2 = (TextView) view.findViewById(R.id.tv_coupon_content2);
            freeText = (TextView) view.findViewById(R.id.tv_free_text);
            container = view.findViewById(R.id.ll_coupon);
        }
    }

    /**
     * An inner, not static, class, so getString in getView resolves against the enclosing
     * activity.
     */
    class CouponAdapter extends BaseAdapter {

        private final List<Voucher> coupons;
        private final SettingsApi session;
        private final Activity activity;

        public CouponAdapter(Activity activity, SettingsApi session, List<Voucher> coupons) {
            this.coupons = coupons;
            this.session = session;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CouponViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_coupon, null);
                holder = new CouponViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (CouponViewHolder) convertView.getTag();
            }

            Voucher voucher = coupons.get(position);
            // Formats getVoucherTime as epoch milliseconds in the device's default time zone; with
            // the zone set to UTC, 86400000 becomes 1970-01-02 00:00. A new formatter is made for
            // each row.
            String pattern = "yyyy-MM-dd HH:mm";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            Date date = new Date(voucher.getVoucherTime());
            holder.date.setText(getString(R.string.voucher_gain_date).concat(simpleDateFormat.format(date)));
            // Unused vouchers take the normal background and colours, used ones the matching
            // _trans variants; both branches set all four text colours, so a recycled row does not
            // keep the other style.
            if (voucher.getStatus() == Voucher.STATUS_UNUSED) {
                holder.container.setBackgroundResource(R.drawable.coupon_normal);
                holder.content1.setTextColor(activity.getResources().getColor(R.color.coupon_text_color));
                holder.content2.setTextColor(activity.getResources().getColor(R.color.coupon_text_color));
                holder.date.setTextColor(activity.getResources().getColor(R.color.coupon_date_color));
                holder.freeText.setTextColor(activity.getResources().getColor(R.color.coupon_free_color));
            } else if (voucher.getStatus() == Voucher.STATUS_USED) {
                holder.container.setBackgroundResource(R.drawable.coupon_used);
                
                holder.content1.setTextColor(activity.getResources().getColor(R.color.coupon_text_color_trans));
                holder.content2.setTextColor(activity.getResources().getColor(R.color.coupon_text_color_trans));
                holder.date.setTextColor(activity.getResources().getColor(R.color.coupon_date_color_trans));
                holder.freeText.setTextColor(activity.getResources().getColor(R.color.coupon_free_color_trans));
            }

            return convertView;

        }

    }
}
