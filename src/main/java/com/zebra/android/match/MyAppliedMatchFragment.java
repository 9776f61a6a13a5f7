/*
 * Shows the matches the current user has applied to as a paged list of 20 rows, fetched with
 * BattleApi.getBattleListByUser using type 1. loadInBackground fetches each server page and passes
 * it to taskRunner.run. onProgress applies it: page 1 replaces the shared matches list and later
 * pages append to it. The adapter renders that same list, so every change is followed by
 * notifyDataSetChanged. Row buttons branch on the match status to record a result, open details or
 * withdraw the application. Results from those screens patch the list before page 1 is reloaded.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.api.BattleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;

import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.ui.base.RefreshListFragmentBase;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class MyAppliedMatchFragment extends RefreshListFragmentBase  implements View.OnClickListener {

    /**
     * Rows asked for per request, and also the row count onResult takes as a sign that another
     * page may exist.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request codes for the record-result and detail screens, told apart in onActivityResult.
     */
    static final int REQUEST_CODE_RECORD_RESULT = 1;
    static final int REQUEST_CODE_DETAIL = 3;

    private SettingsApi account;
    /**
     * Backing list handed to the adapter by reference, so it is only changed in place (clear,
     * addAll, setStatus), never reassigned.
     */
    private final List<Match> matches = new ArrayList<Match>();

    /**
     * Last applied server page; while it is null, getLoadMorePage reports no further page.
     */
    private MatchPageListEntry pageEntry;
    private MyMatchAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = Navigator.getSession(getActivity());

        // On re-creation the page state and rows come back under the keys onSaveInstanceState
        // writes; a missing list leaves matches empty.
        if (savedInstanceState != null) {
            pageEntry = (MatchPageListEntry) savedInstanceState.getParcelable("state_data");

            final ArrayList<Match> cachedData = savedInstanceState
                    .getParcelableArrayList("state_listdata");
            if (cachedData != null) {
                matches.addAll(cachedData);
            }
        }

        adapter = new MyMatchAdapter(getActivity(), matches, MyMatchAdapter.MODE_MANAGE);
        // Taps on a row's status area open the detail screen for a result, which onActivityResult
        // uses to spot cancelled applications.
        adapter.setItemListener(new MyMatchAdapter.MatchItemListener() {

            @Override
            public void onItemStatusClick(Match data, int status) {
                MatchDetailActivity.startForResult(MyAppliedMatchFragment.this, data,
                        REQUEST_CODE_DETAIL);
            }

            @Override
            public void onItemClick(Match data) {
            }
        });

        // Action buttons branch on the match status; statuses other than 2, 3 or 4 do nothing.
        adapter.setActionListener(new MyMatchAdapter.MatchActionListener() {

            @Override
            public void onSee(Match match) {
                int status = match.getStatus();
                if (status == 2) {
                    //记录结果
                    long time = match.getStartingTime();
                    long now = System.currentTimeMillis();
                    // A start time still in the future gives a negative difference, e.g. start
                    // 1000 and now 900 gives -100, so the user is told the match has not begun;
                    // from the start time on, the result screen opens.
                    if (now - time < 0) {
                        ToastUtil.show(getActivity(), R.string.match_notyet_start);
                    } else {
                        RecordResultActivity.start(MyAppliedMatchFragment.this, match, REQUEST_CODE_RECORD_RESULT);
                    }
                } else if (status == 3) {
                    ToastUtil.show(getActivity(), R.string.match_goto_message);
                } else if (status == 4){
                    ToastUtil.show(getActivity(), R.string.match_goto_message);
                }
            }

            @Override
            public void onEdit(Match match) {
                int status = match.getStatus();
                String matchId = match.getActivityId();
                // Only status 2 can be withdrawn, after confirming in the dialog; 3 and 4 report
                // that the application can no longer be cancelled.
                if (status == 2) {
                    //取消报名
                    showCancelDialog(matchId);
                } else if (status == 3) {
                    ToastUtil.show(getActivity(), R.string.match_apply_nocancelable);
                } else if (status == 4){
                    ToastUtil.show(getActivity(), R.string.match_apply_nocancelable);
                }
            }
        });

        // A fresh fragment loads page 1; a restored one relies on the saved rows and does not
        // fetch here.
        if (savedInstanceState == null) {
            loadPage(1, false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list or null page is not written, so a restore then yields an empty list or
        // null pageEntry; the cast holds because matches is created as an ArrayList.
        if (!matches.isEmpty()) { // 保存列表数据
            outState.putParcelableArrayList("state_listdata", (ArrayList<Match>) matches);
        }

        if (pageEntry != null) { // 分页数据
            outState.putParcelable("state_data", pageEntry);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled screen leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_DETAIL) {
                // 详情回来后,改状态
                String matchId = data.getStringExtra("constant_id");
                boolean cancelApply = data.getBooleanExtra("contant_flag", false);
                if (cancelApply && matchId != null) {
                    for (Match m : matches) {
                        if (matchId.equals(m.getActivityId())) {
                            m.setStatus(1);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    // Runs whether or not the id was found among the current rows.
                    loadPage(1, true);
                }
            } else if (requestCode == REQUEST_CODE_RECORD_RESULT) {
                // 记录结果回来后,改状态
                String matchId = data.getStringExtra("constant_id");

                // After a result is recorded the row is set to status 3 and its detail screen
                // opened; if the row is no longer in the list, page 1 is refetched instead.
                Match findMatch = null;
                for (Match m : matches) {
                    if (matchId.equals(m.getActivityId())) {
                        findMatch = m;
                        break;
                    }
                }

                if (findMatch != null) {
                    findMatch.setStatus(3);
                    adapter.notifyDataSetChanged();
                    MatchDetailActivity.startForResult(this, findMatch,
                            REQUEST_CODE_DETAIL);
                } else {
                    loadPage(1, true);
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the empty view's find button is wired to this listener, in onEmptyViewCreated.
        if (id == R.id.bt_find) {
            RecommendMatchActivity.start(getActivity());
        }
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {
        // Fills the empty-list placeholder with a no-match tip and a button that leads to
        // recommended matches.
        TextView tMessage = (TextView) emptyView.findViewById(R.id.tip);
        tMessage.setText(R.string.no_match);

        Button buttonFind = (Button) emptyView.findViewById(R.id.bt_find);
        buttonFind.setText(R.string.find_match);
        buttonFind.setOnClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView lv) {
        lv.setAdapter(adapter);
    }

    @Override
    protected boolean useRefreshLayout() {
        return false;
    }

    @Override
    protected boolean isEmpty2() {
        // Emptiness is read from the backing list rather than from the adapter.
        return matches.isEmpty();
    }

    @Override
    protected int getLoadMorePage() {
        // Returns the next page number while the last page says more exist, e.g. page 2 with
        // hasNext gives 3; -1 means nothing more to load, including before any page has arrived.
        if (pageEntry != null && pageEntry.isHasNext()) {
            return pageEntry.getPageNo() + 1;
        }

        return -1;
    }

    @Override
    protected void onResult(ApiResult result) {
        // When the server marks no next page, a full page is taken as a sign there may be more: 20
        // rows sets hasNext true, while 15 rows or a null list leaves it false. A true flag from
        // the server is never cleared.
        if (result != null && result.isSuccess()) {
            final MatchPageListEntry d = (MatchPageListEntry) result.getData();

            if (!d.isHasNext()) {
                d.setHasNext(d.getMatches() != null && d.getMatches().size() >= PAGE_SIZE);
            }
        }

    }

    @Override
    protected ApiResult loadInBackground(TaskRunner taskRunner, int pageNumber, boolean isRefresh) {
        // The user id comes from the session read in onCreate; type 1 asks for applied matches.
        final String userId = Session.getUserId(account);

        ApiResult rs = null;
        // 获取数据
        rs = BattleApi.getBattleListByUser(getActivity(), userId, 1, pageNumber,
                PAGE_SIZE);
        // Only a successful page is passed to taskRunner.run, but the result, even a failed or
        // null one, is still returned for onResult.
        if (rs != null && rs.isSuccess()) {
            final MatchPageListEntry pageEntry = (MatchPageListEntry) rs.getData();
            taskRunner.run(pageEntry);
        }
        return rs;
    }

    @Override
    protected void onProgress(Object... values) {

        // Only MatchPageListEntry values are applied; anything else is ignored.
        final Object progress = values[0];
        if (progress instanceof MatchPageListEntry) {
            applyPageEntry((MatchPageListEntry) progress);
        }

    }


    /**
     * Stores the page for getLoadMorePage, then clears the rows on page 1 so a reload replaces
     * rather than duplicates them; later pages append, and a page with null matches only updates
     * the page state.
     */
    private void applyPageEntry(MatchPageListEntry pageEntry) {
        this.pageEntry = pageEntry;

        if (pageEntry.getPageNo() == 1) {
            matches.clear();
        }

        // 更新列表
        final List<Match> ds = this.pageEntry.getMatches();
        if (ds != null) {
            matches.addAll(ds);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a confirm dialog whose confirm button dismisses it and starts the cancel task for the
     * given match id.
     */
    private void showCancelDialog(final String matchId) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.request_cancel_match));

        builder.setCancelable();
        builder.setMessage("");

        ConfirmDialog dialog = builder.create();
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                startCancelTask(matchId);
            }
        });
    }

    private void startCancelTask(String matchId) {
        // executeOnExecutor needs API 11 (HONEYCOMB); there the task runs on the shared
        // ThreadPools executor, while older devices fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CancelMatchTask(matchId).executeOnExecutor(ThreadPools.executor(), new Void[0]);
        } else {
            new CancelMatchTask(matchId).execute(new Void[0]);
        }
    }

    /**
     * Withdraws the user's application to one match off the main thread and reloads page 1 once
     * the server confirms.
     */
    class CancelMatchTask extends BaseTask{

        private String matchId;

        @Override
        protected Object doInBackground(Object[] params) {
            // doInBackground and onPostExecute only forward to typed helpers, casting the untyped
            // parameters and result.
            return requestCancel((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCancelFinished((ApiResult) result);
        }

        public CancelMatchTask(String id) {
            super(getActivity());
            this.matchId = id;
        }

        protected ApiResult requestCancel(Void... params) {
            final String userId = Session.getUserId(account);
            final ApiResult rs = BattleApi.quitBattle(getActivity(), matchId, userId);
            if (rs != null && rs.isSuccess()) {
            }
            return rs;
        }

        protected void onCancelFinished(ApiResult rs) {
            // Calls BaseTask's own onPostExecute, which this class overrides, so the base handling
            // still runs before the reload.
            super.onPostExecute(rs);
            if (rs != null && rs.isSuccess()) {
                // A successful withdrawal reloads page 1 as a normal load, which clears and
                // replaces the rows.
                loadPage(1, false);
            }
        }

    };

}
