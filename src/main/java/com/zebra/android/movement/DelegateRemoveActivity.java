/*
 * Shows the current delegates of a Movement, lets the user tick some of them, and removes the
 * ticked ones on the server after a confirmation dialog. On a fresh start loadPage(1, false)
 * starts a fetch: loadInBackground passes the list through the runner to onProgress, which calls
 * setDelegatedUsers. delegatedUsers is the adapter's data and removeUsers holds the ticked rows,
 * and both are saved across recreation. RemoveDelegateTask sends removeUsers and on success drops
 * those users from delegatedUsers, clears the ticks and refreshes the list state.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityConsignApi;
import app.api.ApiClient;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;
import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class DelegateRemoveActivity extends RefreshListActivityBase implements TopTitleView.OnTopTitleViewClickListener {
    private SettingsApi account;
    private Movement movement;

    private TopTitleView titleBar;
    private ContactAdapter contactAdapter;
    private View footerView;
    private final List<MovementSignUpUser> delegatedUsers = new ArrayList<>();
    private final List<MovementSignUpUser> removeUsers = new ArrayList<>();

    public final static void start(Fragment fragment, Movement movement, int requestCode){
        Intent intent = new Intent(fragment.getActivity(), DelegateRemoveActivity.class);
        intent.putExtra("constant_data", movement);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        movement = (Movement)getIntent().getParcelableExtra("constant_data");
        account = Navigator.getSession(this);

        // Restored lists are the only data shown after recreation, because the fetch below runs
        // only when there is no saved state.
        if(savedInstanceState != null){
            List<MovementSignUpUser> userList = savedInstanceState.getParcelableArrayList("state_data");
            if(userList != null){
                delegatedUsers.addAll(userList);
            }

            userList = savedInstanceState.getParcelableArrayList("state_data1");
            if(userList != null){
                removeUsers.addAll(userList);
            }
        }

        // The adapter takes both lists by reference, so later in-place changes show after
        // notifyDataSetChanged.
        contactAdapter = new ContactAdapter(this, delegatedUsers, removeUsers);

        initViews(savedInstanceState);
        // updateFooter reads footerView, which onListViewReady assigns, so that callback must
        // already have run by this point.
        updateFooter();
        if(savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(!delegatedUsers.isEmpty()){
            outState.putParcelableArrayList("state_data", (ArrayList)delegatedUsers);
        }
        if(!removeUsers.isEmpty()){
            outState.putParcelableArrayList("state_data1", (ArrayList)removeUsers);
        }
    }

    @Override
    protected void onStatusHelperReady(LoadingView statusHelper) {
    }

    @Override
    protected void initViews(Bundle state) {
        super.initViews(state);

        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTitle(R.string.remove_delegated);
        titleBar.setLeftButtonVisible(View.GONE);
        titleBar.setLeftButton2Text(0, R.string.cancel);
        updateTitleBar();

        titleBar.setTopTitleViewClickListener(this);
    }

    /**
     * The remove button depends on delegatedUsers, not on the ticks, so it can be tapped with
     * nothing ticked; onTopTitleClick then shows a tip.
     */
    private void updateTitleBar(){
        if(delegatedUsers.isEmpty()){
            titleBar.hideRightButtons();
        } else{
            titleBar.setRightButtonText(R.string.delegated_remove);
        }
    }

    @Override
    protected void onListViewReady(ListView listView) {
        footerView = View.inflate(this, R.layout.item_circle_bottom, null);
        // The footer is added as non-selectable before the adapter is set.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(contactAdapter);
    }

    @Override
    protected boolean isEmpty() {
        return delegatedUsers.isEmpty();
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the tip text and shows the footer only while there is at least one delegate.
     */
    private void updateFooter(){
        TextView tipLabel = (TextView)footerView.findViewById(R.id.tip);
        tipLabel.setText(R.string.friend_removedelegated_tip);

        footerView.setVisibility(delegatedUsers.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Refills the list in place so the adapter's reference stays valid, then refreshes the footer
     * and title bar.
     */
    private void setDelegatedUsers(List<MovementSignUpUser> userList){
        delegatedUsers.clear();
        delegatedUsers.addAll(userList);

        contactAdapter.notifyDataSetChanged();
        updateFooter();
        updateTitleBar();
    }

    private static final  class ContactViewHolder {
        ImageView avatar;
        CheckBox checkBox;
        TextView nameView;
    }

    /**
     * An inner class whose selectedUsers is the activity's removeUsers list. Each row's checkbox
     * is tagged with its user, and the row's click handler uses that tag to toggle membership.
     */
    class ContactAdapter extends BaseAdapter implements View.OnClickListener {
        private final Context context;
        private final List<MovementSignUpUser> users;
        private final List<MovementSignUpUser> selectedUsers;

        public ContactAdapter(Context ctx, List<MovementSignUpUser> users, List<MovementSignUpUser> selectedUsers){
            context = ctx;
            this.users = users;
            this.selectedUsers = selectedUsers;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ContactViewHolder holder;

            if(view == null) {
                holder = new ContactViewHolder();
                view = View.inflate(context, R.layout.item_contact_check, null);
                holder.avatar = (ImageView)view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
                holder.checkBox = (CheckBox)view.findViewById(R.id.cb_select);
                holder.nameView = (TextView)view.findViewById(R.id.tv_name);

                view.setTag(holder);
            } else{
                holder = (ContactViewHolder)view.getTag();
            }

            MovementSignUpUser u = users.get(position);

            ImageDisplayHelper.displayBorderedPortrait(context, holder.avatar, u.getSmallIconUrl());

            RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.con_linkman_item);
            holder.checkBox.setTag(u);
            // The checked state is recomputed from list membership on every bind, so recycled rows
            // never keep another user's tick.
            if(selectedUsers.contains(u)) {
                holder.checkBox.setChecked(true);
            } else{
                holder.checkBox.setChecked(false);
            }
            layout.setOnClickListener(this);

            holder.nameView.setText(u.getName());

            return view;
        }

        @Override
        public void onClick(View v) {
            // v is the row layout, so the checkbox is looked up inside it. contains and remove
            // rely on MovementSignUpUser.equals, and each click flips both the list membership and
            // the box.
            CheckBox checkBox = (CheckBox)v.findViewById(R.id.cb_select);
            MovementSignUpUser u = (MovementSignUpUser)checkBox.getTag();
            if(selectedUsers.contains(u)) {
                selectedUsers.remove(u);
                checkBox.setChecked(false);
            } else{
                selectedUsers.add(u);
                checkBox.setChecked(true);
            }
        }
    }


    @Override
    protected void onProgress(int page, Object param, Object... progress){
        List<MovementSignUpUser> userList = (List)progress[0];
        setDelegatedUsers(userList);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean isRefresh, Object param) {
        ApiResult ret = ActivityConsignApi.fetchConsignerList(this, Session.getUserId(account), movement.getActivityId());
        if(ret != null && ret.isSuccess()){
            runner.run(ret.getData());
        }
        return ret;
    }

    @Override
    protected void onResult(ApiResult result) {
        if(result != null && result.isSuccess()){
            footerView.setVisibility(delegatedUsers.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView v, View childView, int itemIndex) {
        if(itemIndex == TopTitleView.ACTION_LEFT){
            finish();
        } else if(itemIndex == TopTitleView.ACTION_RIGHT){
            if(removeUsers.isEmpty()){
                ToastUtil.showToast(this, R.string.delegated_remove_tip);
            } else {
                AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(self);
                dlgBuilder.setMessage(getString(R.string.delegated_remove_confirm));
                dlgBuilder.setTitle("");
                ConfirmDialog dlg = dlgBuilder.create();
                dlg.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm(ConfirmDialog dlg) {
                        new RemoveDelegateTask(DelegateRemoveActivity.this, movement, removeUsers)
                                .executeTask();
                    }
                });

                dlgBuilder.show();
            }
        }
    }

    private class RemoveDelegateTask extends BaseTask<Void, Object, ApiResult> {
        private final Activity activity;
        private final Movement movement;
        private List<MovementSignUpUser> users;

        private RemoveDelegateTask(Activity act, Movement m, List<MovementSignUpUser> users){
            super(act);
            activity = act;
            movement = m;
            this.users = users;
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            return removeDelegates(voids);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            handleRemoveResult(apiResult);
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
        }

        protected ApiResult removeDelegates(Void... voids) {
            String userId = Session.getUserId(account);
            ApiResult ret = ActivityConsignApi.removeConsigners(activity, userId, movement.getActivityId(), users);
            if(ret != null && ret.isSuccess()) {

            }

            return ret;
        }

        /**
         * removeAll must run before removeUsers.clear, because users is the same list object;
         * clearing first would leave nothing to remove. For example, delegates [A, B, C] with A
         * ticked become [B, C] and no ticks. refreshState(true) then hands over to the base class.
         */
        protected void handleRemoveResult(ApiResult result){
            super.onPostExecute(result);
            if(result == null || !result.isSuccess()){
                ApiClient.showResultError(activity, result);
            } else{
                delegatedUsers.removeAll(users);
                removeUsers.clear();
                contactAdapter.notifyDataSetChanged();
                updateFooter();
                refreshState(true);
            }
        }
    }
}
