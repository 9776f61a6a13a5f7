/*
 * Shows the discover tab: a list of recent movement operations under a header that holds an
 * advertisement image and is also handed to DiscoverPresenter, with pull-to-refresh and load-more
 * paging. Each load runs one MovementLoadTask off the UI thread. Its fetchData calls DiscoverApi
 * in a fixed order and publishes each successful result. onProgressUpdate then runs on the UI
 * thread and passes page data to applyPage and advertisements to applyAdvertisement.
 * MovementAdapter holds the same operations list by reference, so applyPage changes it in place
 * and then notifies the adapter. The rows, the last page and the advertisement are saved to the
 * instance-state bundle and restored from it under matching keys.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.api.DiscoverApi;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import com.zebra.android.bo.DiscoverAdvertisement;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementOperation;
import com.zebra.android.bo.MovementOperationPageListEntry;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.paoyou.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * tab发现界面
 *
 */
public class DiscoverFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    static final String MORE_TYPE = "MORE";
    //数据源
    private final List<MovementOperation> operations = new ArrayList<>();
    //适配器
    private MovementAdapter adapter;
    //头部广告图片
    private ImageView topicImage;

    // 上次分页信息
    private MovementOperationPageListEntry lastPage;
    //广告实体类
    private DiscoverAdvertisement advertisement;
    /**
     * The running load, or null when idle. startLoad refuses to start another load while this is
     * set, and handleResult clears it when a task that was not cancelled finishes.
     */
    private MovementLoadTask loadTask;

    /**
     * Receives the header view in onCreateView, the bundle in onSaveInstanceState, and
     * stopAutoScroll and release calls when the view and then the fragment are torn down.
     */
    private DiscoverPresenter presenter;
	private SettingsApi accountManager;

    /**
     * Filled by ButterKnife.bind in onCreateView through DiscoverFragment_ViewBinding, so it is
     * null before the view exists.
     */
    @BindView(R.id.listview)
    ListView mListView;
    @BindView(R.id.pulltorefresh_layout)
    PtrClassicFrameLayout mPtrFrame;

    /**
     * 包装类，实现load more
     */
    private LoadMoreHelper lightUi;

    /**
     * Restores list data, last page and advertisement from the bundle. A fresh load runs only when
     * no last page was restored, so a recreated fragment with saved rows skips the network call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.accountManager = Navigator.getSession(getActivity());
        presenter = new DiscoverPresenter(this, accountManager, savedInstanceState);
        lightUi = new LoadMoreHelper(getActivity(), savedInstanceState);
        if (savedInstanceState != null) {
            // The key matches onSaveInstanceState. An absent or empty list leaves operations
            // empty.
            List<MovementOperation> ops = savedInstanceState.getParcelableArrayList("state_listdata");
            if (ops != null && !ops.isEmpty()) {
                operations.addAll(ops);
            }
            lastPage = savedInstanceState.getParcelable("state_data");
            advertisement = savedInstanceState.getParcelable("state_data1");
        }
        // The adapter shares this operations list, so rows added or cleared in applyPage appear
        // after notifyDataSetChanged.
        adapter = new MovementAdapter(getActivity(), accountManager, operations);
        if (lastPage == null) {
            // restore we don't load any more
            loadPage(null, false);
        }
        // LoadMoreHelper calls this when more rows are wanted. It returns true whenever the last
        // page reports a next page, even if startLoad then drops the request because a task is
        // still running. It returns false before any page has arrived or once the server says
        // there is no next page.
        lightUi.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                boolean loading = false;
                if (lastPage != null && lastPage.isHasNext()) {
                    loadPage(lastPage, false);
                    loading = true;
                }
                return loading;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListView.setAdapter(null);
        presenter.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
        // Empty or null values are not saved, so onCreate reads null for those keys and, with no
        // lastPage, loads from scratch. The cast holds because operations is created as an
        // ArrayList.
        if (!operations.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<MovementOperation>) operations);
        }
        if (lastPage != null) {
            outState.putParcelable("state_data", lastPage);
        }
        if (advertisement != null) {
            outState.putParcelable("state_data1", advertisement);
        }
        lightUi.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View discoverView = inflater.inflate(R.layout.fragment_discover, null);
        ButterKnife.bind(this, discoverView);
        // header view
        View header = inflater.inflate(R.layout.fragment_discover_header, null);
        topicImage = (ImageView) header.findViewById(R.id.iv_topic);
        // The header height keeps a 176:375 ratio to screen width. For example, a width of 1080
        // gives 1080*176/375 = 506 after integer division.
        int h = ToastUtil.getScreenWidth(getActivity()) * 176 / 375;
        topicImage.getLayoutParams().height = h;
        presenter.bindViews(header);
        // The header is added as non-selectable with null data, so a tap on it reaches onItemClick
        // as a non-MovementOperation item and is ignored there.
        mListView.addHeaderView(header, null, false);
        mListView.setOnItemClickListener(this);
        ImageLoader imageLoader = ImageDisplayHelper.getImageLoader(getActivity());
        // Image loading pauses while the list scrolls or flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        mListView.setAdapter(adapter);
        lightUi.attachListView(mListView);
        // pull to refresh
        mPtrFrame.disableWhenHorizontalMove(true);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh loads from offset 0 with fromTop true. If a load is already
                // running, startLoad drops this request, and the spinner stops when the running
                // task finishes.
                loadPage(null, true);
            }
        });
        // A restored advertisement is shown at once because this header is newly inflated.
        // Otherwise the image stays hidden until applyAdvertisement receives one.
        if (advertisement != null) {
            topicImage.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displayActivityLoadingWithListener(getActivity(),
                    topicImage, advertisement.getImageUrl(), null);
        } else {
            topicImage.setVisibility(View.GONE);
        }
        topicImage.setOnClickListener(this);
        return discoverView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.stopAutoScroll();
    }

    /**
     * 加载数据
     */
    private void loadPage(MovementOperationPageListEntry next, boolean fromTop) {
        // cancalOld is always false here, so a call made while a task runs does nothing.
        startLoad(next, fromTop, false);
    }

    /**
     * 启动加载任务，cancalOld为true时取消正在进行的任务，否则忽略本次请求
     */
    private void startLoad(MovementOperationPageListEntry next, boolean fromTop, boolean cancalOld) {
        if (loadTask != null) {
            if (cancalOld) {
                loadTask.cancel(true);
            } else {
                // ignore
                return;
            }
        }
        // Offset 0 means the first page; otherwise the request starts at the previous page's last
        // id. For example, a page whose getLastId is 120 makes the next request start at 120. A
        // refresh always resets to 0.
        long start = fromTop || (next == null) ? 0 : next.getLastId();
        // From Honeycomb on, the task runs on the shared pool; both branches build the same task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask = new MovementLoadTask(start, fromTop);
            loadTask.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
        } else {
            loadTask = new MovementLoadTask(start, fromTop);
            loadTask.execute(new Void[0]);
        }
    }

    /**
     * 显示数据
     */
    private void applyPage(long start, MovementOperationPageListEntry page) {
        lastPage = page;
        // A start of 0 replaces the whole list and scrolls back to the top. Any other start
        // appends the page's rows below the current ones.
        if (start == 0) {
            operations.clear();
        }
        operations.addAll(page.getSignUpList());
        adapter.notifyDataSetChanged();
        if (start == 0) {
            mListView.setSelection(0);
        }
    }

    /**
     * 显示广告
     */
    private void applyAdvertisement(DiscoverAdvertisement advertisement) {
        this.advertisement = advertisement;
        // A null advertisement hides the header image.
        if (this.advertisement != null) {
            topicImage.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displayActivityLoadingWithListener(getActivity(),
                    topicImage, this.advertisement.getImageUrl(), null);
        } else {
            topicImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header row, so positions map to the right operation
        // and the header yields nothing that passes the instanceof check.
        Object obj = parent.getItemAtPosition(position);
        if (obj != null && obj instanceof MovementOperation) {
            MovementOperation op = (MovementOperation) obj;
            Movement move = op.toMovement();
            MovementActivity.start(getActivity(), move);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The link opens only when an advertisement is loaded and its link URL is non-empty. The
        // page title passed is empty.
        if (id == R.id.iv_topic && advertisement != null
                && !TextUtils.isEmpty(advertisement.getLinkUrl())) {
            WebActivity.start(getActivity(), "", advertisement.getLinkUrl());
        }
    }

    /**
     * Caches a row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    class ViewHolder {

        public TextView username;
        public TextView theme;
        public TextView operation;
        public TextView position;
        public TextView date;
        public ImageView cover;
        private View portrait;
        public ImageView icon;
        public TextView collectNum;

        public ViewHolder(View convertView) {
            username = (TextView) convertView.findViewById(R.id.tv_username);
            theme = (TextView) convertView.findViewById(R.id.tv_theme);
            operation = (TextView) convertView.findViewById(R.id.tv_operation);
            position = (TextView) convertView.findViewById(R.id.tv_position);
            date = (TextView) convertView.findViewById(R.id.tv_date);
            cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            portrait = convertView.findViewById(R.id.iv_portrait);
            icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            collectNum = (TextView) convertView.findViewById(R.id.tv_collect_num);
        }
    }

    /**
     * Renders each MovementOperation as an item_movement_operation row, reusing recycled row views
     * through the ViewHolder kept in their tags.
     */
    public class MovementAdapter extends BaseAdapter {

        private final Activity activity;
        private final SettingsApi session;
        private final List<MovementOperation> operations;

        public MovementAdapter(Activity activity, SettingsApi session, List<MovementOperation> operations) {
            super();
            this.activity = activity;
            this.session = session;
            this.operations = operations;
        }

        /**
         * One listener is shared by every row. The tapped portrait's tag, set in bindItem, gives
         * the operation whose sign-up user's profile opens.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MovementOperation op = (MovementOperation) v.getTag();
                Navigator.startUserInfo(activity, op.getSignUpUserId(),
                        op.getSignUpUserName(), false, false);
            }
        };

        private void bindItem(ViewHolder holder, MovementOperation op) {
            holder.username.setText(op.getSignUpUserName());
            holder.theme.setText(op.getTheme());
            holder.position.setText(op.getCityName());
            String date = MatchTextFormatter.formatTimeRange(activity,
                    op.getStartingTime(), op.getEndTime());
            holder.date.setText(date);
            // Types 1 to 4 map to the publish, sign-up, collect and share labels. Any other value
            // sets no text, so the view keeps whatever text it already had.
            int operation = op.getType();
            if (operation == 1) {
                holder.operation.setText(R.string.operation_pulish);
            } else if (operation == 2) {
                holder.operation.setText(R.string.operation_signup);
            } else if (operation == 3) {
                holder.operation.setText(R.string.operation_collect);
            } else if (operation == 4) {
                holder.operation.setText(R.string.operation_share);
            }
            holder.collectNum.setText(
                    getString(R.string.operation_collect_num,
                            op.getCollectionTimes()));
            // The tag is reset on every bind so that a recycled portrait always points at the
            // operation now shown.
            holder.portrait.setOnClickListener(clickListener);
            holder.portrait.setTag(op);
            String url = op.getHomeImgUrl();
            // Asks for a smaller image variant: a URL not ending in _small gets _little appended,
            // so x.jpg becomes x.jpg_little, while x_small is left as is. Empty URLs pass through
            // unchanged.
            if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
                url = url + "_little";
            }
            ImageDisplayHelper.displayActivityLoadingWithListener(activity,
                    holder.cover, url, null);
            ImageDisplayHelper.displayBorderedPortrait(activity, holder.icon,
                    op.getSignUpUserIconUrlSmall());
        }

        @Override
        public int getCount() {
            return operations.size();
        }

        @Override
        public Object getItem(int position) {
            return operations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change when rows are cleared or prepended.
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup container) {
            ViewHolder holder ;
            if (contentView == null) {
                contentView = View.inflate(activity, R.layout.item_movement_operation, null);
                holder = new ViewHolder(contentView);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            bindItem(holder, operations.get(position));
            return contentView;
        }
    }

    /**
     * Runs one load cycle: it fetches in the background, publishes each result to the UI thread as
     * it arrives, and then updates the refresh and load-more state. offset is the id the page
     * starts from, and refresh marks a pull-to-refresh.
     */
    class MovementLoadTask extends AsyncTask<Void, Object, ApiResult> {
        //读取页面大小
        private static final int PAGE_SIZE = 15;

        private final long offset;
        private final boolean refresh;

        public MovementLoadTask(long offset, boolean fromTop) {
            super();
            this.offset = offset;
            this.refresh = fromTop;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Values are dispatched by runtime type, and any other type is dropped. A refresh is
            // applied with start 0 so that it replaces the list.
            if (values[0] instanceof MovementOperationPageListEntry) {
                MovementOperationPageListEntry page = (MovementOperationPageListEntry) values[0];
                applyPage(refresh ? 0 : offset, page);
            } else if (values[0] instanceof DiscoverAdvertisement) {
                DiscoverAdvertisement advertisement = (DiscoverAdvertisement) values[0];
                applyAdvertisement(advertisement);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            // A cancelled task leaves the spinner, loadTask and load-more state untouched.
            if (!isCancelled()) {
                // 刷新完成
                mPtrFrame.refreshComplete();
                loadTask = null;
                // result here is the page request's result, because fetchData overwrites it with
                // each call and the page call comes last.
                if (result != null && result.isSuccess()) {
                    MovementOperationPageListEntry page = (MovementOperationPageListEntry) result
                            .getData();
                    if (page != null) {
                        lightUi.setHasMore(page.isHasNext());
                    }
                } else {
                    // no data, we should ignore below loads
                    if (offset == 0) {
                        // A failed first page turns load-more off. A failed later page only ends
                        // the current load-more state.
                        lightUi.setHasMore(false);
                    } else {
                        lightUi.onLoadComplete();
                    }
                }
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return fetchData(params);
        }

        protected ApiResult fetchData(Void... params) {
            ApiResult result = null;
            // A task cancelled before it starts returns null; handleResult skips it anyway because
            // it checks isCancelled.
            if (isCancelled()) {
                result = null;
            } else {
                // The first load that is not a refresh also requests the push data, which is
                // published like every other result.
                if (offset == 0 && !refresh) {
                    result = DiscoverApi.getActivityOperationPush(getActivity());
                    if (result != null && result.isSuccess()) {
                        publishProgress(result.getData());
                    }
                }
                // The advertisement is requested while the fragment holds none and this is not a
                // refresh. The fragment field is read here from the background thread.
                if (advertisement == null && !refresh) {
                    result = DiscoverApi.getAdvertisement(getActivity());
                    if (result != null && result.isSuccess()) {
                        publishProgress(result.getData());
                    }
                }
                // getAdvertisementOnce runs on a refresh, on the first page, or while no
                // advertisement is held. It is skipped only on a later page once an advertisement
                // is shown.
                if (refresh || offset == 0 || advertisement == null) {
                    result = DiscoverApi.getAdvertisementOnce(getActivity());
                    if (result != null && result.isSuccess()) {
                        publishProgress(result.getData());
                    }
                }
                // This call always comes last, so its result is the one returned and cast to a
                // page in handleResult.
                result = DiscoverApi.getActivityOperationPushPage(getActivity(), offset, PAGE_SIZE);
                if (result != null && result.isSuccess()) {
                    publishProgress(result.getData());
                }
            }
            return result;
        }
    }
}
