/*
 * Runs the feed screen of a circle: it loads pages of dynamics, keeps photos the user has just
 * posted, and lets members like entries. It owns three lists: dynamics from the server, photos
 * still uploading, and the mixed list that it hands to CircleDynamicAdapter, which rebuilds that
 * list from the first two. LoadTask fetches pages off the UI thread and hands results to
 * applyPage, while its final result sets the pull-to-refresh and load-more state. Posting pictures
 * adds photo entries at once and starts the upload service; onPhotoResult later turns a finished
 * upload into a dynamic at the top. initView must run before any load, because LoadTask's result
 * handling uses the refresh layout and the load-more helper that initView creates.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleDynamic;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.User;
import com.zebra.android.data.AlbumDataHelper;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.service.MovementAlbumService;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.paoyou.R;
import app.api.DynamicApi;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class CircleDynamicPanel implements AdapterView.OnItemClickListener {

    /**
     * Request code used when the detail screen is opened for a result.
     */
    private static final int DETAIL_REQUEST_CODE = 8;
    /**
     * A server page holding this many entries means another page may exist.
     */
    private static final int PAGE_SIZE = 20;
    private final CircleActivity activity;
    private final SettingsApi account;
    private PtrClassicFrameLayout refreshLayout;
    private ListView listView;
    private LoadMoreHelper loadMoreController;
    private View rootView;
    private final List<CircleDynamic> dynamics = new ArrayList<CircleDynamic>();
    private final List<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
    private final List<Parcelable> mixedItems = new ArrayList<Parcelable>();
    private CircleDynamicAdapter adapter;
    /**
     * The last page applied by applyPage; the load-more callback asks for the page after it.
     */
    private int pageIndex = 1;

    CircleDynamicPanel(CircleActivity activity, SettingsApi account) {
        this.activity = activity;
        this.account = account;
        CircleInfo info = this.activity.getCircleInfo();
        // The circle info is read once here, so the adapter keeps this object even if the activity
        // later swaps it.
        adapter = new CircleDynamicAdapter(this.activity, this.account, this, info, mixedItems, adapterListener);
    }

    /**
     * With a saved state, the lists and page index are restored from the bundle; in either case
     * setData then rebuilds the mixed list from photos and dynamics.
     */
    public void initView(View rootView, Bundle savedState) {
        if (savedState != null) {
            ArrayList<CircleDynamic> list1 = savedState.getParcelableArrayList("state_data_dynamic");
            if (list1 != null) {
                dynamics.addAll(list1);
            }
            ArrayList<AlbumPhoto> list2 = savedState.getParcelableArrayList("state_data1_dynamic");
            if (list2 != null) {
                photos.addAll(list2);
            }
            ArrayList<Parcelable> list3 = savedState.getParcelableArrayList("state_data2_dynamic");
            if (list3 != null) {
                mixedItems.addAll(list3);
            }
            // getInt gives 0 when the key is missing.
            pageIndex = savedState.getInt("state_pageIndex_dynamic");
        } else {
            resetState();
        }
        loadMoreController = new LoadMoreHelper(activity, savedState);
        adapter.setData(dynamics, photos);
        listView = (ListView) rootView.findViewById(R.id.listview);
        loadMoreController.attachListView(listView);
        listView.setOnItemClickListener(this);
        adapter.setListView(listView);
        listView.setAdapter(adapter);

        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.pulltorefresh_layout);
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // refresh always returns false, so the spinner is stopped by LoadTask's result
                // handling and not here.
                if (refresh(true)){
                    refreshLayout.refreshComplete();
                }
            }
        });
        loadMoreController.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                // Starts loading the next page and reports that loading has begun.
                loadPage(pageIndex + 1, false);
                return true;
            }
        });
    }

    private void resetState() {
    }

    public void loadFirstPage() {
        // Nothing loads until the activity has circle info, because fetches and later taps depend
        // on it.
        if (activity.getCircleInfo() != null){
            loadPage(1, false);
        }
    }

    /**
     * The casts hold because all three lists are created as ArrayList; an empty list is not saved
     * and comes back as null, which initView ignores.
     */
    public void saveState(Bundle outState) {
        if (!dynamics.isEmpty()) {
            outState.putParcelableArrayList("state_data_dynamic", (ArrayList<CircleDynamic>) dynamics);
        }
        if (!photos.isEmpty()) {
            outState.putParcelableArrayList("state_data1_dynamic", (ArrayList<AlbumPhoto>) photos);
        }
        if (!mixedItems.isEmpty()){
            outState.putParcelableArrayList("state_data2_dynamic", (ArrayList<Parcelable>) mixedItems);
        }
        if (loadMoreController != null) {
            loadMoreController.saveState(outState);
        }
        outState.putInt("state_pageIndex_dynamic", pageIndex);
    }

    /**
     * The byUser flag becomes LoadTask's useCache: a pull by the user gives true and skips the
     * quick first fetch, while false makes page 1 also fetch the quick list.
     */
    public boolean refresh(boolean byUser) {
        loadPage(1, byUser);
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof CircleDynamic) {
            CircleDynamic d = (CircleDynamic) item;
            CircleInfo circleInfo = activity.getCircleInfo();
            // 如果是屏蔽消息
            String userId = Session.getUserId(account);
            // Logged-out users open the detail screen directly, with no lookup of the circle
            // setting.
            if (userId == null){
                Intent intent = new Intent(activity, DynamicDetailActivity.class);
                intent.putExtra("cloudconstant_data", d);
                intent.putExtra("cloudconstant_circleInfo", circleInfo);
                activity.startActivityForResult(intent, DETAIL_REQUEST_CODE);
            }else if (CircleDao.getCircleSetting(activity, userId, circleInfo.getCircleId()) == 11) {
                ToastUtil.showToast(activity, R.string.circle_im_notifiy_tip);
                return;
            }else{
                Intent intent = new Intent(activity, DynamicDetailActivity.class);
                intent.putExtra("cloudconstant_data", d);
                intent.putExtra("cloudconstant_circleInfo", circleInfo);
                activity.startActivityForResult(intent, DETAIL_REQUEST_CODE);
            }
        }
    }

    /**
     * Progress values carry each fetched list to the UI thread; for page 1 there can be two such
     * updates, one per request.
     */
    class LoadTask extends AsyncTask<Void, List<CircleDynamic>, ApiResult> {

        private final int page;
        private final boolean useCache;

        public LoadTask(int page, boolean useCache) {
            this.page = page;
            this.useCache = useCache;
        }

        @Override
        protected void onProgressUpdate(List<CircleDynamic>... values) {
            super.onProgressUpdate(values);
            List<CircleDynamic> items = values[0];
            // Runs on the UI thread, so applyPage can change the lists and the adapter safely
            // here.
            applyPage(items, page);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        protected ApiResult fetchPage(Void... params) {
            String userId = Session.getUserId(account);
            final String circleId = activity.getCircleId();
            // Without useCache, page 1 first shows the quick list, then the paged result replaces
            // it, since both are applied as page 1.
            if (page == 1 && !useCache) {
                ApiResult quickResult = DynamicApi.getDynamicList(activity, userId, circleId);
                if (quickResult != null && quickResult.isSuccess()) {
                    publishProgress((List<CircleDynamic>) quickResult.getData());
                }
            }
            ApiResult result = DynamicApi.getDynamicListPage(activity, userId, circleId, page, PAGE_SIZE);
            if (result != null && result.isSuccess()) {
                publishProgress((List<CircleDynamic>) result.getData());
            }
            return result;
        }

        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            // The spinner stops on every result, including failure and null.
            refreshLayout.refreshComplete();
            if (result != null) {
                if (result.isSuccess()) {
                    List<CircleDynamic> list = (List<CircleDynamic>) (result.getData());
                    // A full page turns load-more on, e.g. 20 entries give true and 13 give false;
                    // a null list gives false.
                    loadMoreController.setHasMore(list != null && list.size() >= PAGE_SIZE);
                } else {
                    // A failure with no message changes nothing and shows no toast.
                    if (result.getMessage() != null){
                        // A failed first page turns load-more off; a failed later page only ends
                        // the current load-more attempt.
                        if (page == 1){
                            loadMoreController.setHasMore(false);
                        }else{
                            loadMoreController.onLoadComplete();
                        }
                        ToastUtil.showToast(activity, result.getMessage());
                    }
                }
            }
        }

    }

    private void loadPage(int page, boolean allowCache) {
        // From Honeycomb on, tasks run on the app's shared pool rather than the default AsyncTask
        // executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadTask(page, allowCache).executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new LoadTask(page, allowCache).execute();
        }
    }

    /**
     * Page 1 replaces the dynamics and rebuilds the mixed list with photos still on top; later
     * pages are added to the end of both lists.
     */
    private void applyPage(List<CircleDynamic> items, int page) {
        pageIndex = page;
        if (page == 1) {
            dynamics.clear();
            this.dynamics.addAll(items);
            adapter.setData(items, photos);
        } else {
            this.dynamics.addAll(items);
            adapter.appendDynamics(items);
        }
    }

    public void onPhotoResult(Intent data) {
        // The result flag decides the outcome; the photo is matched by its local uuid, and the
        // last match in the list wins.
        boolean result = data.getBooleanExtra("cloudconstant_result", false);
        CircleDynamic dynamic = data.getParcelableExtra("constant_data");
        AlbumPhoto p = data.getParcelableExtra("cloudconstant_data");
        AlbumPhoto old = null;
        for(AlbumPhoto ap: photos){
            // p is read without a null check, so the intent must carry the photo.
            if (ap.getPhotoLocalUuid() != null && ap.getPhotoLocalUuid().equals(p.getPhotoLocalUuid())){
                old = ap;
            }
        }
        if (old != null){
            if (result){
                notifyPhotoFinish(old, p, dynamic);
            }else{
                notifyPhotoFailed(old, p, dynamic);
            }
        }
    }

    private void notifyPhotoFailed(AlbumPhoto old, AlbumPhoto p, CircleDynamic dynamic) {
        old.setState(AlbumPhoto.UploadState.FAIL);
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the server's ids and URLs into the local photo and clears its local uuid so later
     * results no longer match it.
     */
    private void notifyPhotoFinish(AlbumPhoto old, AlbumPhoto p, CircleDynamic dynamic) {
        old.setState(AlbumPhoto.UploadState.NORMAL);
        old.setPhotoId(dynamic.getPhotoId());
        old.setPhotoUrl(dynamic.getPhotoUrl());
        old.setPhotoUrlSmall(dynamic.getPhotoUrlSmall());
        old.setPhotoUuid(p.getPhotoUuid());

        old.setPhotoLocalUuid(null);
        //放到动态里面
        User me = Session.getUser(account);
        // Gives the new dynamic the current user's id and name so its row shows as the user's own.
        if (me != null) {
            dynamic.setUserId(me.getUserId());
            dynamic.setUserName(me.getUserName());
        }
        // Moves the entry from photos into the top of dynamics, then rebuilds the mixed list so
        // the row changes type.
        photos.remove(old);
        dynamics.add(0, dynamic);
        adapter.setData(dynamics, photos);
    }

    /**
     * 点赞监听
     */
    private final CircleDynamicAdapter.OnHotCheckListener adapterListener = new CircleDynamicAdapter.OnHotCheckListener() {

        @Override
        public void onHotCheck(CircleDynamicAdapter adapter, View view, CircleDynamic item) {

            CircleInfo circleInfo = activity.getCircleInfo();
            String userId = Session.getUserId(account);
            // A logged-out user skips the setting lookup; only toggles of the like checkbox start
            // a request.
            if (userId == null){
                if (view.getId() == R.id.cb_hot) {
                    new LikeTask(view, item).execute();
                }
            }else if (CircleDao.getCircleSetting(activity, userId, circleInfo.getCircleId()) == 11) {
                ToastUtil.showToast(activity, R.string.circle_im_notifiy_tip);
            } else {
                if (view.getId() == R.id.cb_hot) {
                    new LikeTask(view, item).execute();
                }
            }
        }
    };

    public void onPublishPictures(Intent data) {
        ArrayList<String> pictures = data.getStringArrayListExtra("cloudconstant_data");
        // Falls back to a second extra when the first is missing or empty.
        if (pictures == null || pictures.isEmpty()){
            pictures = data.getStringArrayListExtra("constant_picture");
        }
        String content = data.getStringExtra("cloudconstant_CONTENT");
        if (pictures != null && !pictures.isEmpty()){
            CircleInfo circle = activity.getCircleInfo();
            if (circle != null) {
                final List<AlbumPhoto> newPhotos = new ArrayList<AlbumPhoto>(pictures.size());
                // One id shared by the whole batch as photoUuid; each photo also gets its own
                // local uuid, which onPhotoResult later uses to find it.
                String groupId = UUID.randomUUID().toString();
                for(String picture: pictures){
                    AlbumPhoto p = new AlbumPhoto();
                    p.setParentId(circle.getCircleId());
                    p.setParentName(circle.getName());
                    p.setAlbumType(3);
                    p.setFilePath(picture);
                    p.setUserId(Session.getUserId(account));
                    p.setAlbumId(circle.getAlbumId());
                    p.setState(AlbumPhoto.UploadState.UPLOADING);
                    p.setPhotoUuid(groupId);
                    p.setPhotoLocalUuid(UUID.randomUUID().toString());
                    p.setDescription(content);
                    p.setImageCount(pictures.size());
                    // Every photo in the batch gets the same description and image count.
                    p.setCreateTime(new Date().getTime());
                    newPhotos.add(p);
                }
                // Both the panel's photos and the adapter's mixed list get the photos at the
                // front, keeping the two in the same order as setData would build.
                photos.addAll(0, newPhotos);
                adapter.addPhotosFirst(newPhotos);

                // The database insert and the service start run on a pool thread, while the rows
                // are already visible.
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        AlbumDataHelper.insertAlbumPhotos(activity, newPhotos);
                        Intent intent = new Intent(activity, MovementAlbumService.class);
                        intent.putParcelableArrayListExtra("cloudconstant_data", (ArrayList<? extends Parcelable>) newPhotos);
                        activity.startService(intent);
                    }
                });
            }
        }
    }

    /**
     * 点赞
     */
    private class LikeTask extends AsyncTask<Void, Void, ApiResult> {
        /**
         * Sends one like or unlike for a dynamic and updates it locally once the server agrees.
         */
        private final View view;

        public LikeTask(View view, CircleDynamic data) {
            this.view = view;
            this.dynamic = data;
        }

        private final CircleDynamic dynamic;

        @Override
        protected ApiResult doInBackground(Void... params) {
            return sendLike(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            applyLikeResult(result);
        }

        protected ApiResult sendLike(Void... params) {
            String userId = Session.getUserId(account);
            final CircleInfo circleInfo = activity.getCircleInfo();
            // Sends the opposite of the current state, using the dynamic's photo id, so a liked
            // entry is unliked and the reverse.
            ApiResult result = DynamicApi.praiseDynamic(activity, userId, circleInfo.getCircleId(), dynamic.getPhotoId(), !dynamic.isUserPraised());
            return result;
        }

        protected void applyLikeResult(ApiResult result) {
            // The model is changed only after success, e.g. liked with 5 likes becomes not liked
            // with 4.
            if (result != null && result.isSuccess()) {
                if (dynamic.isUserPraised()) {
                    dynamic.setUserPraised(false);
                    dynamic.setPraiseCount(dynamic.getPraiseCount() - 1);
                } else {
                    dynamic.setUserPraised(true);
                    dynamic.setPraiseCount(dynamic.getPraiseCount() + 1);
                }
                // Called only on success; it lets this dynamic be reported again and redraws the
                // row with the new count.
                adapter.removeDynamic(dynamic);
            }
        }

    }
}
