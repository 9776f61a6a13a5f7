/*
 * Shows the signed-in user's own movements as one list that joins locally stored posts (still
 * posting or failed) with pages loaded from the server. loadInBackground runs on a task runner: it
 * reads the local list from MovementDao and requests server pages, and hands each result to
 * taskRunner.run. onProgress receives these results and either replaces the pending list or
 * applies a page; both paths rebuild visibleMovements, the list the adapter shows. A local
 * broadcast from the upload process flips a row's post status, and taps on rows or row buttons
 * open editing, ticket checking (after a camera permission check) or delegation screens. All three
 * lists and the last page are kept across recreation through the saved-state bundle.
 */
package com.zebra.android.movement;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.data.MovementDao;
import com.zebra.android.ui.BarCodeCardActivity;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.base.RefreshListFragmentBase;
import com.zebra.paoyou.R;
import app.api.ActivityApi;
import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 已发布活动列表：合并发布中的活动与服务器分页数据一起显示
 */

public class PostedMovementFragment extends RefreshListFragmentBase implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code for the new-post screen; an OK result reloads page 1 as a refresh.
     */
    private static final int REQUEST_POST=3;
    /**
     * Besides being the first page number, this value 1 is passed as the request code to
     * MovementActivity.startForResult, so it matches the requestCode == 1 check in
     * onActivityResult.
     */
    private static final int FIRST_PAGE=1;
    private static final int REQUEST_EDIT=100;
    private static final int REQUEST_DELEGATE_PICKUP =101;
    private static final int REQUEST_DELEGATE_REMOVE =102;
    /**
     * Used both as the server page size and as the threshold in onResult for guessing whether more
     * pages exist.
     */
    private static final int PAGE_SIZE=20;


    /**
     * Session object from Navigator; every user id and login check in this fragment goes through
     * it.
     */
    private SettingsApi account;
    private MovementAdapter adapter;
    /**
     * The page most recently applied; getLoadMorePage reads its number and hasNext flag, and it is
     * saved with the instance state.
     */
    private MovementPageListEntry currentPage;
    /**
     * Movements already on the server, in page order; page 1 replaces this list and later pages
     * append to it.
     */
    private final List<Movement> serverMovements = new ArrayList<>();
    /**
     * Local movements still being posted or that failed to post; these are listed ahead of server
     * items.
     */
    private final List<Movement> pendingMovements = new ArrayList<>();
    /**
     * The list the adapter shows: pending entries first, then server entries whose activity id
     * matches no pending entry.
     */
    private final List<Movement> visibleMovements = new ArrayList<>();
    /**
     * Created once in registerUploadReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver uploadReceiver;
    /**
     * Holds the movement picked for ticket checking until the camera permission comes back, since
     * the permission callback gets no movement of its own.
     */
    private Movement cameraMovement = new Movement();
    private boolean hasLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before loadPage below, because loadInBackground reads the user id from this session.
        this.account = Navigator.getSession(getActivity());
        // On restore, the lists come back from the bundle and the first load is skipped (see
        // below), so the screen shows the saved data with no network call.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            currentPage = savedInstanceState.getParcelable("state_data2post");
            ArrayList<Movement> items = savedInstanceState.getParcelableArrayList("state_listdata2");
            if (items != null) {
                serverMovements.addAll(items);
            }

            items=savedInstanceState.getParcelableArrayList("state_listdata2publish");
            if (items != null) {
                pendingMovements.addAll(items);
            }

            // The visible list is restored as saved rather than rebuilt, so it stays as it was
            // until the next page or pending change triggers a merge.
            items=savedInstanceState.getParcelableArrayList("state_listdata2visible");
            if (items != null) {
                visibleMovements.addAll(items);
            }

            hasLoaded = savedInstanceState.getBoolean("state_state2", false);
        }
        // The adapter holds the visibleMovements instance itself, so that list is only ever
        // cleared and refilled, never replaced.
        adapter = new MovementAdapter(getActivity(), visibleMovements,MovementAdapter.MODE_POST);
        // Registered in onCreate and removed in onDestroy, so status broadcasts are handled for
        // the fragment's whole life, even while its view is gone.
        registerUploadReceiver();
        adapter.setListener(new MovementAdapter.OnMovementActionListener() {
            @Override
            public void onEdit(Movement movement) {
                // The edit button takes the same route as the action logic in onMovementAction.
                onMovementAction(movement);
            }

            @Override
            public void onSee(Movement movement) {
                // Marks the current user as publisher on the shown movement object before it is
                // passed on.
                movement.setPublisherUserId(Session.getUserId(account));
                SignedUpActivity.startWithFlag(getActivity(), movement,true);
            }

            @Override
            public void onCheck(Movement movement) {
                cameraMovement = movement;
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)!=
                        PackageManager.PERMISSION_GRANTED){
                    // Code 126 must match the check in onRequestPermissionsResult. When no
                    // rationale is needed the system dialog is shown; otherwise an
                    // explanation is shown first and the request follows its confirmation.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)){
                        //请求权限
                        requestPermissions(new String[]{Manifest.permission.CAMERA},126);
                    }else{
                        AlertDialogBuilder builder=new AlertDialogBuilder(getActivity());
                        builder.setMessage(getString(R.string.allow_to_accesscamra));
                        // With cancel hidden, the confirm button is the only choice offered, and
                        // it leads straight to the permission request.
                        builder.getDialog().setShowCancel(false);
                        builder.setTitle("");
                        builder.build();
                        builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(ConfirmDialog view) {
                                view.dismiss();
                                // Requested through the fragment so the answer comes back to this
                                // fragment's onRequestPermissionsResult.
                                PostedMovementFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA},126);
                            }
                        });
                        builder.show();
                    }
                }else{//检票内容
                    // The permission is already held, so the scanner opens at once.
                    BarCodeCheckActivity.startTicketCheck(PostedMovementFragment.this,movement);
                }
            }
        });
        // A non-refresh first load, which makes loadInBackground send both the first-list and the
        // paged request.
        if (savedInstanceState == null) {
            loadPage(FIRST_PAGE, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        unregisterUploadReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty lists are not written; onCreate treats a missing key as an empty list.
        if (!serverMovements.isEmpty()) {
            // The cast holds only because these fields are always created as ArrayList.
            outState.putParcelableArrayList("state_listdata2", (ArrayList<Movement>) serverMovements);
        }
        if (!pendingMovements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata2publish", (ArrayList<Movement>) pendingMovements);
        }
        if(!visibleMovements.isEmpty()){
            outState.putParcelableArrayList("state_listdata2visible", (ArrayList<Movement>) visibleMovements);
        }
        if (currentPage != null) {
            outState.putParcelable("state_data2post", currentPage);
        }
        // Written every time, unlike the lists, so the restored flag always reflects the saved
        // state.
        outState.putBoolean("state_state2", hasLoaded);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results reload; a cancelled return leaves the list untouched. Code 1 is also the
        // value of FIRST_PAGE used when opening MovementActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_POST) {//发布成功
                // A refresh reload: loadInBackground rereads the local list and sends only the
                // paged request.
                loadPage(FIRST_PAGE,true);
            } else if (requestCode == 1 || requestCode == REQUEST_EDIT) {
                //修改（删除或编辑成功）
                loadPage(FIRST_PAGE,true);
            }
        }
    }

    /**
     * Pull-to-refresh is turned off for this list.
     */
    @Override
    protected boolean useRefreshLayout() {
        return false;
    }

    /**
     * Auto-load is off because onCreate starts the first load itself, or skips it when state was
     * restored.
     */
    @Override
    protected boolean shouldAutoLoad() {
        return false;
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {
        // The empty view's button becomes the post button; onClick tells it apart by the bt_find
        // id.
        TextView tip = (TextView) emptyView.findViewById(R.id.tip);
        tip.setText(R.string.no_movement_yet);

        Button btFind = (Button) emptyView.findViewById(R.id.bt_find);
        btFind.setText(R.string.post_movement);
        btFind.setOnClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);
        // The adapter was built in onCreate, so it already holds any restored rows when the list
        // view attaches.
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean isEmpty2() {
        // Based on the merged list, so a single pending post is enough to hide the empty view.
        return visibleMovements.isEmpty();
    }

    @Override
    protected int getLoadMorePage() {
        // -1 means no further page; the next page number is the last loaded page number plus 1.
        return currentPage != null && currentPage.isHasNext() ? currentPage.getPageNo() + 1 : -1;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_find) {//发布
            // Checks run in order: login first, then at most one post in progress per user, as
            // reported by MovementDao.hasPostingMovement.
            if (!Session.isLoggedIn(account)) {//没登录
                AccountFlow.promptLogin(getActivity());
            }
            else if(!MovementDao.hasPostingMovement(getActivity(), Session.getUserId(account))){//未发布
                Intent intent = new Intent(getActivity(), PostMovementActivity.class);
                // Marks the editor as opened for a brand new post.
                intent.putExtra("EXTRA_IS_MOVEMENTNEWPOST",true);
                startActivityForResult(intent, REQUEST_POST);
            } else{
                ToastUtil.show(getActivity(), R.string.is_posting);
            }

        }
    }

    private void onMovementAction(Movement movement) {
        // Expired movements are resent, pending or failed ones are edited, and only live published
        // ones get the action sheet.
        if (movement.isExpired()) {
            // REQUEST_EDIT makes an OK result reload page 1.
            PostMovementActivity.startResend(this, movement.getActivityId(), REQUEST_EDIT);
        } else if (movement.getPostStatus() != null) {
            // The third argument says whether the server already has this movement.
            PostMovementActivity.startWithMovement(this, movement, serverMovements.contains(movement), true, REQUEST_EDIT);
        } else {
            // The order of these titles must match the position checks in onItemSelect: 0 barcode,
            // 1 add delegate, 2 remove delegate.
            String onActionTitle[] = {getString(R.string.movement_barcode),
                    getString(R.string.add_delegated),
                    getString(R.string.remove_delegated)};
            ActionSheet actionSheet = new ActionSheet(getActivity());
            // The movement travels with the sheet and comes back as the data argument, so the
            // listener reads it from there.
            actionSheet.setData(movement);
            actionSheet.setOnItemSelectListener(new ActionSheet.OnItemSelectListener() {
                @Override
                public void onItemSelect(View parent, int position, String item, Object data) {
                    Movement m = (Movement) data;
                    if (position == 0) {//二维码
                        BarCodeCardActivity.start(getActivity(),m);
                    }else if(position==1){//添加代取
                        DelegatePickupActivity.start(PostedMovementFragment.this,m,REQUEST_DELEGATE_PICKUP);
                    }else if(position==2){//取消代取
                        DelegateRemoveActivity.start(PostedMovementFragment.this,m,REQUEST_DELEGATE_REMOVE);
                    }
                }
            });
            actionSheet.show(onActionTitle, null);
        }
    }

    private void registerUploadReceiver() {
        // On a second call the old receiver is unregistered and then registered again, so it is
        // never registered twice.
        if (uploadReceiver == null) {
            uploadReceiver = new BroadcastReceiver() {//发帖处理结果
                @Override
                public void onReceive(Context context, Intent intent) {
                    Movement movement = intent.getParcelableExtra("cloudconstant_data");
                    boolean success = intent.getBooleanExtra("cloudconstant_type", false);
                    Movement his=null;
                    // Only rows currently shown are searched; a broadcast for a movement not in
                    // the visible list changes nothing.
                    for(Movement temp:visibleMovements){
                        // The broadcast is matched to a shown row by activity id, not by identity,
                        // because the movement in the broadcast is a separate parcelled copy.
                        if (temp.getActivityId().equals(movement.getActivityId())){//找到要修改状态的
                            his=temp;
                            break;
                        }
                    }
                    if (his!=null){
                        if(success){
                            // A null post status marks the movement as published. It moves from
                            // pending to server, and page 1 is reloaded to get the server's
                            // version.
                            his.setPostStatus(null);
                            if(pendingMovements.contains(his)){
                                pendingMovements.remove(his);
                            }

                            if(!serverMovements.contains(his)){
                                serverMovements.add(his);
                            }

                            adapter.notifyDataSetChanged();
                            loadPage(FIRST_PAGE,true);
                        }else{
                            // The movement stays in the pending list marked FAILED, so a tap on it
                            // later goes through the FAILED branch of onItemClick.
                            his.setPostStatus(ActivityObject.PostStatus.FAILED);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            };
        }else{
            unregisterUploadReceiver();
        }
        // The action string must match the one used by the sender of the upload broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver,
                new IntentFilter("com.zebra.core.upload.movement"));
    }

    private void unregisterUploadReceiver() {
        // Used from onDestroy and before a repeated registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
    }

    @Override
    protected void onProgress(Object... args) {
        // args[0] is either a page from the server or the list of local movements, depending on
        // which taskRunner.run call produced it.
        if (args[0] instanceof MovementPageListEntry) {
            applyPage((MovementPageListEntry)args[0]);
        }else
        if (args[0] instanceof List){
            // The local list replaces the pending list wholesale, so posts that finished or were
            // deleted drop out.
            List<Movement> res = (List<Movement>)args[0];
            pendingMovements.clear();
            pendingMovements.addAll(res);
            refreshVisibleList();
        }
    }

    private void applyPage(MovementPageListEntry entry) {
        // Set for every page, so after a refresh currentPage points at page 1 and paging starts
        // again from 2.
        this.currentPage = entry;
        // Page 1 resets the server list, so a refresh does not duplicate entries.
        if (currentPage.getPageNo() == FIRST_PAGE) {
            serverMovements.clear();
        }
        if (currentPage.getActivityList() != null) {
            // Pages after the first are appended, so serverMovements grows in page order.
            serverMovements.addAll(currentPage.getActivityList());
        }
        visibleMovements.clear();
        if(!pendingMovements.isEmpty()){//有pending
            visibleMovements.addAll(pendingMovements);
            // This works on a copy so that serverMovements keeps every item while server
            // duplicates of pending movements are dropped from the display. A pending item is
            // locked when the server already has its activity id. For example, pending [A] and
            // server [A, B] display as [A(locked), B].
            List<Movement> tempServerList=new ArrayList<>(serverMovements);
            for(Movement obj:pendingMovements){
                // The lock flag is reset on every merge, so a pending item whose activity id the
                // server no longer lists becomes unlocked again.
                obj.setLocked(false);
                Movement findObj=null;
                for(Movement temp:tempServerList){
                    if (temp.getActivityId().equals(obj.getActivityId())){
                        obj.setLocked(true);
                        findObj=temp;
                        break;
                    }
                }
                if (findObj!=null){
                    // Only the first server match is removed from the copy, one per pending item.
                    tempServerList.remove(findObj);
                }
            }
            visibleMovements.addAll(tempServerList);
        }else{
            visibleMovements.addAll(serverMovements);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * This does the same merge as applyPage but does not load a new page, so it is used after
     * pending movements change.
     */
    private void refreshVisibleList(){

        // Rebuilds from scratch in the same order as applyPage: pending first, then unmatched
        // server entries.
        visibleMovements.clear();
        if(!pendingMovements.isEmpty()){//有pending
            visibleMovements.addAll(pendingMovements);
            List<Movement> tempServerList=new ArrayList<>(serverMovements);
            for(Movement obj:pendingMovements){
                obj.setLocked(false);
                Movement findObj=null;
                for(Movement temp:tempServerList){
                    if (temp.getActivityId().equals(obj.getActivityId())){
                        obj.setLocked(true);
                        findObj=temp;
                        break;
                    }
                }
                if (findObj!=null){
                    tempServerList.remove(findObj);
                }
            }
            visibleMovements.addAll(tempServerList);
        }else{
            visibleMovements.addAll(serverMovements);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    protected ApiResult loadInBackground(TaskRunner taskRunner, int page, boolean isRefresh) {
        String userId = Session.getUserId(account);
        ApiResult result = null;
        // A detached fragment returns null with nothing loaded; onResult ignores a null result.
        if (getActivity() == null) return result;
        // Later pages send the number already loaded so the server can offset; page 1 sends 0.
        int excludeCount = (page == FIRST_PAGE) ? 0 : serverMovements.size();
        if (page == FIRST_PAGE || isRefresh) {
            // Later pages leave the pending list as it is; only page 1 or a refresh rereads it.
            taskRunner.run(MovementDao.listMovements(getActivity(), userId));
        }
        // A first load that is not a refresh gets two requests: the first list and then the paged
        // list. Both results reach onProgress, and the second, being page 1, replaces the first.
        if (page == FIRST_PAGE && !isRefresh) {
            result = ActivityApi.getReleasedActivities(getActivity(), userId, PAGE_SIZE);
            if (result != null && result.isSuccess()) {
                // The cast assumes the payload of a successful result is a MovementPageListEntry.
                taskRunner.run((MovementPageListEntry) result.getData());
            }
        }
        // This paged request is sent for every page and every load mode.
        result = ActivityApi.getReleasedActivityPage(getActivity(), userId, excludeCount, page, PAGE_SIZE);
        if (result != null && result.isSuccess()) {//装配数据
            taskRunner.run((MovementPageListEntry) result.getData());
        }
        // The paged request's result is returned, so that is the one onResult adjusts.
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        if (result != null && result.isSuccess()) {
            MovementPageListEntry entry = (MovementPageListEntry) result.getData();
            // If the server reports no next page, a full page (at least PAGE_SIZE items) is still
            // treated as possibly having more.
            if (!entry.isHasNext()) {
                // Example: hasNext false with 20 items sets it to true; with 19 items it stays
                // false.
                entry.setHasNext(entry.getActivityList() != null && entry.getActivityList().size() >= PAGE_SIZE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Movement movement = (Movement)parent.getItemAtPosition(position);
        // Activity status 3 shows the blocked message instead of opening the movement.
        if (movement.getActivityStatus() == 3) {//活动被封
            AlertDialogBuilder builder=new AlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.is_block_movement));
            builder.build();
            builder.show();
            builder.setTitle("");
        }
        else{
            ActivityObject.PostStatus status = movement.getPostStatus();
            // A movement still posting opens read-only with request code 1, so an OK result
            // reloads page 1.
            if (status == ActivityObject.PostStatus.POSTING) {
                MovementActivity.startForResult(this,movement,FIRST_PAGE);
            } else if (status == ActivityObject.PostStatus.FAILED) {
                // A failed movement the server already has is opened as a normal movement, and its
                // local draft is deleted. One the server does not have is reopened in the editor.
                boolean onServer =serverMovements.contains(movement);
                if(onServer){
                    MovementActivity.startForResult(this,movement,1);
                    // The local draft is deleted while the movement screen opens; when the task
                    // finishes it drops the draft from pending and rebuilds the list.
                    new RemoveMovementTask(movement).execute();
                }else{
                    // Here onServer is always false, so the editor knows the server lacks this
                    // movement.
                    PostMovementActivity.startWithMovement(this, movement, onServer, true, REQUEST_EDIT);
                }

            } else {
                MovementActivity.startForResult(this, movement, FIRST_PAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which can come from an interrupted request, is ignored.
        if (requestCode==126 && grantResults!=null && grantResults.length>0){
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED){//已允许申请拍照
                // Uses the movement saved in onCheck; the field starts as an empty Movement if no
                // check was started.
                BarCodeCheckActivity.startTicketCheck(getActivity(),cameraMovement);
            }else{
                ToastUtil.show(getContext(),R.string.fail_take_photo);
            }
        }
    }

    /**
     * Deletes a local draft by activity id on a worker thread, then removes it from the pending
     * list on the UI thread.
     */
    private class RemoveMovementTask extends AsyncTask<Void, Void,Void> {
        /**
         * The same object passed in is later removed from pendingMovements, so the removal depends
         * on List.remove matching it.
         */
        private final Movement movement;

        private RemoveMovementTask(Movement movement) {
            this.movement = movement;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getActivity() is checked on both threads because the fragment may be detached before
            // the task runs or finishes.
            if (getActivity() != null) {
                MovementDao.deleteMovementById(getActivity(), Session.getUserId(account), movement.getActivityId());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() != null) {
                // The pending list is only touched on the UI thread here, like the other list
                // changes in this fragment.
                pendingMovements.remove(movement);
                refreshVisibleList();
            }
        }
    }
}
