/*
 * Shows a paged list of movements for the session's user: ones the user released when the type
 * extra is SELF_TYPE, and participated ones for any other type. It uses the
 * RefreshListActivityBase cycle. loadInBackground fetches pages through ActivityApi and passes
 * each MovementPageListEntry to task.run. onProgress takes that entry from its first data argument
 * and gives it to appendPage, which fills the movements list shared with the adapter and keeps the
 * page in currentPage for getLoadMorePage. In choice mode a tapped movement goes back to the
 * caller; otherwise its ticket screen opens, and an OK return from there, or a StatusEvent,
 * reloads page 1.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ActivityApi;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;
import app.dialog.AlertDialogBuilder;
import app.http.ApiResult;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class MyMovementActivity extends RefreshListActivityBase implements View.OnClickListener,
        AdapterView.OnItemClickListener, EventSubscriber {

    /**
     * Opens the list of joined movements in normal mode; no choice flag is set, so taps open the
     * ticket screen instead of returning a result.
     */
    public static void launchJoined(Activity context) {
        Intent i = new Intent(context, MyMovementActivity.class);
        i.putExtra("contant_type", JOIN_TYPE);
        context.startActivity(i);
    }

    /**
     * 以选择模式启动活动列表，并等待选择活动返回
     */
    public static void launchForResult(Activity context, String type, int reqId) {
        // In choice mode onItemClick puts the tapped Movement in the "constant_data" extra and
        // finishes with RESULT_OK.
        Intent i = new Intent(context, MyMovementActivity.class);
        i.putExtra("contant_type", type);
        i.putExtra("contant_flag", true);
        context.startActivityForResult(i, reqId);
    }

    public static final String SELF_TYPE = "SELF";

    public static final String JOIN_TYPE = "JOIN";

    /**
     * Page length sent with every request; onResult also uses it to guess whether more pages
     * exist.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Passed when opening the ticket screen; onActivityResult reloads page 1 when that request
     * returns RESULT_OK.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    private SettingsApi session;

    private MovementAdapter adapter;

    /**
     * Last page received; getLoadMorePage reads its page number and next flag, and it is saved
     * across state restore.
     */
    private MovementPageListEntry currentPage;

    /**
     * This same list instance is handed to the adapter, so changing it and calling
     * notifyDataSetChanged is enough to update the view.
     */
    private final List<Movement> movements = new ArrayList<Movement>();

    private String contentType;

    private boolean isChoice;// 选择活动后返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);
        Intent data = getIntent();

        contentType = data.getStringExtra("contant_type");

        isChoice = data.getBooleanExtra("contant_flag", false);

        // On restore the saved page and rows are reused, and the first load further down is
        // skipped, so no request runs.
        if (savedInstanceState != null // 状态恢复
                ) {
            currentPage = savedInstanceState.getParcelable("state_data");
            // 临时存放页面数据
            ArrayList<Movement> ms = savedInstanceState.getParcelableArrayList("state_listdata");
            if (ms != null) {
                movements.addAll(ms);
            }
        }

        // Choice mode builds the adapter in MODE_SEARCH and normal mode in MODE_NOTICE.
        adapter = new MovementAdapter(this, movements, isChoice ? MovementAdapter.MODE_SEARCH : MovementAdapter.MODE_NOTICE);

        initViews(savedInstanceState);

        if (savedInstanceState == null) {
            loadPage(1, false);
        }
        // 注册事件监听
        EventPoster.getInstance().register(this);
    }

    @Override
    protected void initViews(Bundle data) {
        super.initViews(data);
        TopTitleView topview = (TopTitleView)findView(R.id.title_bar);
        // Only SELF_TYPE gets the "posted" title; JOIN_TYPE or any other type falls to the general
        // title.
        if (contentType.equals(SELF_TYPE)) {
            topview.setTitle(R.string.my_post_movement);
        } else {
            topview.setTitle(R.string.my_movement);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) { // 状态保存
        super.onSaveInstanceState(outState);
        // Nothing is saved for an empty list, so after a restore onCreate finds no rows and the
        // list stays empty until a refresh. The cast holds because the field is always an
        // ArrayList.
        if (!movements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<Movement>)movements);
        }
        if (currentPage != null) {
            outState.putParcelable("state_data", currentPage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消事件监听
        EventPoster.getInstance().unregister(this);
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {
        // The empty view starts hidden; onResult later makes R.id.empty_layout visible once a load
        // has finished.
        emptyView.setVisibility(View.GONE);
        ((TextView)emptyView.findViewById(R.id.tip)).setText(R.string.no_movement_yet);
        Button findBt = (Button)emptyView.findViewById(R.id.bt_find);
        findBt.setText(R.string.find_movement);
        findBt.setOnClickListener(this); // 发现活动
    }

    @Override
    protected void onListViewReady(ListView list) {
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
    }

    @Override
    protected boolean useStatusLayout() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return movements.isEmpty();
    }

    @Override
    protected int getLoadMorePage() {
        // Returns -1 when there is no page yet or the last page has no next; for example,
        // currentPage at page 2 with a next page gives 3.
        int page = -1;
        if (currentPage != null && currentPage.isHasNext()) {
            page = currentPage.getPageNo() + 1;
        }
        return page;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_LOGIN) {
                // 刷新页面
                loadPage(1, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The find button opens the main tab on its MOVEMENT section and then closes this list.
        if (v.getId() == R.id.bt_find) {
            ZebraActivity.start(this, "TAG_TAB_MAIN", "MOVEMENT");
            finish(); // 结束自身
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /* item点击事件 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Movement m = (Movement)parent.getItemAtPosition(position);
        // A movement whose status is 3 is not opened or returned; only a one-button dialog with
        // the is_block_movement text is shown.
        if (m.getActivityStatus() == 3) {
            AlertDialogBuilder ab = new AlertDialogBuilder(this);
            ab.setMessage(getString(R.string.is_block_movement));
            ab.setSingleButton();
            ab.show();
            ab.setTitle("");
            return;
        }

        if (isChoice) {
            Intent ret = new Intent();
            ret.putExtra("constant_data", m);
            setResult(RESULT_OK, ret);
            finish();
        } else {
            // The ticket screen is started with REQUEST_CODE_LOGIN, so an OK result from it
            // reloads the list in onActivityResult.
            MovementTicketActivity.startForResult(this, m, REQUEST_CODE_LOGIN);
        }

    }

    private void appendPage(MovementPageListEntry data) {
        this.currentPage = data;
        /* 第一页数据直接处理 其余页处理分页数据 */
        int thisPg = currentPage.getPageNo(); /* 当前页码 */
        // Page 1 replaces all rows, which is how a refresh clears old data; any later page is
        // appended after the rows already shown.
        if (thisPg == 1) {
            movements.clear();
        }
        List<Movement> ms = currentPage.getActivityList(); /* 页数据 */
        if (ms != null) {
            movements.addAll(ms);
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgress(int page, Object param, Object... datas) {
        // Only MovementPageListEntry values are taken; any other first data value is ignored.
        if (datas[0] instanceof MovementPageListEntry) {
            appendPage((MovementPageListEntry)datas[0]);
        }
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner task, int pageNo, boolean refresh, Object data) {
        String luid = Session.getUserId(session);
        // On a first load that is not a refresh, a quick first-screen request runs before the
        // paged request, and its entry is shown at once; both entries then go through task.run.
        if (pageNo == 1 && !refresh) { // 等待首屏数据
            ApiResult result;
            if (contentType.equals(SELF_TYPE)) {
                result = ActivityApi.getReleasedActivities(this, luid, PAGE_SIZE);
            } else {
                result = ActivityApi.getParticipateActivities(this, luid, PAGE_SIZE);
            }
            if (result != null && result.isSuccess()) {
                // 填充首屏
                task.run((MovementPageListEntry)result.getData());
            }
        }
        // The offset is the number of rows already held, or 0 for page 1; for example, with 40
        // rows loaded, page 3 is asked for with offset 40.
        int curSize = movements.size();
        if (pageNo == 1) {
            curSize = 0;
        }
        ApiResult result;
        if (contentType.equals(SELF_TYPE)) {
            result = ActivityApi.getReleasedActivityPage(this, luid, curSize, pageNo, PAGE_SIZE);
        } else {
            result = ActivityApi.getParticipateActivityPage(this, luid, curSize, pageNo, PAGE_SIZE);
        }
        if (result != null && result.isSuccess()) {
        	task.run((MovementPageListEntry)result.getData());
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        if (result != null && result.isSuccess()) {
            MovementPageListEntry movement = (MovementPageListEntry)result.getData();
            // A page that reports no next is treated as having one when it came back full: 20
            // items (PAGE_SIZE) sets hasNext true, 12 items or a null list sets it false.
            if (!movement.isHasNext()) {
            	boolean hasNext = movement.getActivityList() != null
						&& movement.getActivityList().size() >= PAGE_SIZE;
            	movement.setHasNext(hasNext);
            }
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // Any StatusEvent reloads page 1 as a refresh; the subscription is made in onCreate and
        // removed in onDestroy.
        if (event instanceof AppEvent.StatusEvent) {
            // 刷新页面
            loadPage(1, true);
        }
    }
}
