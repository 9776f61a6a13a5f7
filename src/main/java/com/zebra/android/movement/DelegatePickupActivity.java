/*
 * Lets the user choose contacts to add as delegates of a Movement and sends them to the server. A
 * CursorLoader with id 0 queries the local contact table, filtered by the search text, and feeds
 * FriendListAdapter. LoadFriendsTask fetches the server's existing delegate list and passes it to
 * showSearchResult, which refills selectedUsers and selectedUserIds. Check events from the contact
 * list reach onContactSelected, which edits delegatedUsers. The avatar strip shows selectedUsers
 * followed by delegatedUsers. The OK button posts delegatedUsers through AddDelegateTask, and all
 * four collections survive recreation through onSaveInstanceState and onCreate.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.user.FriendListAdapter;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityConsignApi;
import app.api.ApiClient;
import app.data.session.ContactSyncer;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;
import app.util.ToastUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DelegatePickupActivity extends ActivityBase implements View.OnClickListener, FriendListAdapter.OnContactSelectListener, TopTitleView.OnTopTitleViewClickListener {
    /**
     * Puts the Movement under the "constant_data" extra, the same key onCreate reads back with
     * getParcelableExtra, and starts the activity for a result delivered to the fragment with
     * requestCode.
     */
    public final static void start(Fragment fragment, Movement movement, int requestCode){
        Intent intent = new Intent(fragment.getActivity(), DelegatePickupActivity.class);
        intent.putExtra("constant_data", movement);
        fragment.startActivityForResult(intent, requestCode);
    }

    private SettingsApi account;
    private Movement movement;

    private LoadingView stateView;
    private EditText searchEditText;
    private ListView listView;
    private RecyclerView avatarList;
    private AvatarAdapter avatarAdapter;

    private TopTitleView titleBar;
    private FriendListAdapter contactAdapter = null;
    /**
     * Holds the delegates returned by the server. showSearchResult clears and refills this list in
     * place rather than replacing it, so AvatarAdapter keeps seeing the same instance.
     */
    private final List<MovementSignUpUser> selectedUsers = new ArrayList<>();
    /**
     * Holds the ids of selectedUsers, kept in step by showSearchResult. This same list instance is
     * handed to FriendListAdapter, so it must only be changed in place.
     */
    private final List<String> selectedUserIds = new ArrayList<>();
    /**
     * Only the users in this list are sent to the server. It is filled and emptied from the
     * contact list's check events in onContactSelected.
     */
    private final List<MovementSignUpUser> delegatedUsers = new ArrayList<>();
    /**
     * Written only by the restore in onCreate, then shared with FriendListAdapter and saved as a
     * Serializable.
     */
    private final Map<String, String> contactMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_pickup);

        account = Navigator.getSession(this);
        movement = (Movement)getIntent().getParcelableExtra("constant_data");

        // Gets savedInstanceState so its own state can come back; onSaveInstanceState pairs this
        // with stateView.saveState.
        stateView = new LoadingView(this, savedInstanceState);
        stateView.setTextResources(R.string.common_loading, R.string.no_more_friend);

        initViews();

        // Restore must happen before the adapters are built below, because they take these lists
        // by reference. Empty collections are never saved, so a missing key simply leaves the
        // field empty.
        if(savedInstanceState != null){
            List<MovementSignUpUser> userList = savedInstanceState.getParcelableArrayList("state_listdata");
            if(userList != null && !userList.isEmpty()){
                selectedUsers.addAll(userList);
            }

            List<String> userIdList = savedInstanceState.getStringArrayList("state_listdata1");
            if(userIdList != null && !userIdList.isEmpty()){
                selectedUserIds.addAll(userIdList);
            }

            List<MovementSignUpUser> delegatedUserList = savedInstanceState.getParcelableArrayList("state_listdata2");
            if(delegatedUserList != null && !delegatedUserList.isEmpty()){
                delegatedUsers.addAll(delegatedUserList);
            }

            Serializable object = savedInstanceState.getSerializable("state_data3");
            if(object != null){
                // The cast holds because onSaveInstanceState stores contactMap, which is created
                // as a LinkedHashMap.
                LinkedHashMap<String, String> contactList = (LinkedHashMap<String, String>)object;
                contactMap.putAll(contactList);
            }
        }


        contactAdapter = new FriendListAdapter(this, account, null, contactMap, selectedUserIds);
        contactAdapter.setListener(this);
        avatarAdapter = new AvatarAdapter(this, selectedUsers, delegatedUsers);

        listView.setAdapter(contactAdapter);
        avatarList.setAdapter(avatarAdapter);
        if(avatarAdapter.getItemCount() > 0){
            avatarList.setVisibility(View.VISIBLE);
        } else{
            avatarList.setVisibility(View.GONE);
        }

        Bundle loadArgs = null;
        // On first creation searchKeyword is still null, so loadArgs stays null and the loader
        // queries every contact. After a restore, a saved keyword such as "ann" rebuilds the
        // filter.
        if(savedInstanceState != null){
            searchKeyword = savedInstanceState.getString("state_name");

        } else{
            stateView.hide();
        }

        if(searchKeyword != null){
            loadArgs = new Bundle();
            loadArgs.putString("constant_data", searchKeyword);
        }

        // Loader id 0 is the only loader. searchFriends restarts it under the same id whenever the
        // search text changes.
        getSupportLoaderManager().initLoader(0, loadArgs, loaderCallbacks);

        // Both requests run on every creation, including after a restore. A successful server
        // fetch then replaces the restored selectedUsers through showSearchResult.
        ContactSyncer.syncContacts(this, account, true, true);
        // The movement's activity id is passed in as the task's keyword argument and forwarded to
        // fetchConsignerList.
        new LoadFriendsTask(this, account, movement.getActivityId()).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lists are stored only when non-empty, matching the null checks in onCreate. The
        // ArrayList casts hold because each field is created as an ArrayList.
        stateView.saveState(outState);
        if(searchKeyword != null){
            outState.putString("state_name", searchKeyword);
        }
        if(!selectedUsers.isEmpty()){
            outState.putParcelableArrayList("state_listdata", (ArrayList)selectedUsers);
        }
        if(!selectedUserIds.isEmpty()){
            outState.putStringArrayList("state_listdata1", (ArrayList)selectedUserIds);
        }
        if(!delegatedUsers.isEmpty()){
            outState.putParcelableArrayList("state_listdata2", (ArrayList)delegatedUsers);
        }
        if(!contactMap.isEmpty()) {
            outState.putSerializable("state_data3", (LinkedHashMap<String, String>)contactMap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews(){
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setTitle(R.string.add_delegated);
        titleBar.setLeftButtonVisible(View.VISIBLE);
        updateTitleBar();

        searchEditText = (EditText) findView(R.id.et_search);
        // Returning false lets the keyboard apply its default handling. Because afterTextChanged
        // also calls searchFriends, pressing search re-runs the query already issued for the
        // current text.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchFriends(searchEditText.getText().toString());
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                searchFriends(key);
            }
        });

        listView = (ListView)findViewById(R.id.listview);
        // The list and stateView share one empty layout, so stateView's loading and empty states
        // appear in place of the list.
        listView.setEmptyView(findViewById(R.id.empty_layout));
        stateView.attachById(null, R.id.empty_layout);

        avatarList = (RecyclerView)findViewById(R.id.recyclerview);
        avatarList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Horizontal layout makes the avatar list a single scrolling row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarList.setLayoutManager(layoutManager);
    }

    /**
     * The confirm button appears only when at least one contact is checked, that is, when
     * delegatedUsers is non-empty.
     */
    private void updateTitleBar(){
        if(delegatedUsers.isEmpty()){
            titleBar.hideRightButtons();
        } else{
            titleBar.setRightButtonText(R.string.ok);
        }
    }

    private String searchKeyword;
    /**
     * Stores the keyword so onSaveInstanceState can keep it. An empty or null keyword leaves
     * loadArgs null, which gives the unfiltered query. If loader 0 already exists it is restarted
     * with the new arguments; otherwise it is created. Any exception is printed and the current
     * results stay on screen.
     */
    private void searchFriends(String keyword){
        searchKeyword = keyword;
        Bundle loadArgs = null;
        if(!TextUtils.isEmpty(searchKeyword)){
            loadArgs = new Bundle();
            loadArgs.putString("constant_data", searchKeyword);
        }

        try {
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
            if (null != loader) {
                getSupportLoaderManager().restartLoader(0, loadArgs, loaderCallbacks);
            } else {
                getSupportLoaderManager().initLoader(0, loadArgs, loaderCallbacks);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cb_select:
                break;
            default:
                break;
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView v, View childView, int itemIndex) {
        if(itemIndex == TopTitleView.ACTION_LEFT) {
            finish();
        } else if(itemIndex == TopTitleView.ACTION_RIGHT){
            if(delegatedUsers.isEmpty()){
                ToastUtil.showToast(this, R.string.delegated_add_tip);
            } else {
                // The live delegatedUsers list is passed in.
                new AddDelegateTask(this, movement, delegatedUsers).executeTask();
            }
        }
    }

    @Override
    public void onContactSelected(boolean checked, String userId, String name, String avatarUrl) {
        if(!checked) {
            MovementSignUpUser delegateUser = null;
            for(MovementSignUpUser u : delegatedUsers){
                if(u.getUserId().equals(userId)){
                    delegateUser = u;
                    break;
                }
            }

            if(delegateUser != null){
                delegatedUsers.remove(delegateUser);
            }
        } else{
            MovementSignUpUser user = new MovementSignUpUser(userId, name, avatarUrl);
            delegatedUsers.add(user);
        }
        avatarAdapter.notifyDataSetChanged();
        if(avatarAdapter.getItemCount() > 0){
            avatarList.setVisibility(View.VISIBLE);
        } else{
            avatarList.setVisibility(View.GONE);
        }
        updateTitleBar();
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

        @Override
        public void onLoaderReset(Loader loader) {
            contactAdapter.swapCursor(null);
            stateView.showEmpty(false);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Without a logged-in user id no loader is created and null is returned.
            String userId = Session.getUserId(account);
            CursorLoader loader = null;
            if(userId != null){
                // The first argument always binds IDENTITY to 0. With a keyword such as "li" the
                // key becomes "%li%" and is bound four times, matching any contact whose id, name,
                // remark or phone number contains it. Rows are sorted by SPELLKEY, ignoring case.
                String selection = "IDENTITY = ?";
                String[] selectionArgs = null;
                if(args != null){
                    String key = "%"+args.getString("constant_data")+"%";
                    selection += " AND (USERID LIKE ? OR USERNAME LIKE ?  OR REMARK LIKE ?  OR PHONENUMBER LIKE ?)";
                    selectionArgs = new String[]{
                            String.valueOf(0),
                            key,
                            key,
                            key,
                            key
                    };
                } else{
                    selectionArgs = new String[]{
                            String.valueOf(0)
                    };
                }
                loader = new CursorLoader(DelegatePickupActivity.this,
                        UserContactDao.getContentUri(DelegatePickupActivity.this, userId),
                        UserContactDao.COLUMNS,
                        selection,
                        selectionArgs,
                        "SPELLKEY COLLATE NOCASE");
            }
            return loader;
        }

        // Swaps the new cursor into the adapter, then shows the empty state when it has zero rows.
        // onLoadFinished forwards here after casting the raw Object.
        public void onCursorLoaded(Loader<Cursor> loader, Cursor c) {
            contactAdapter.swapCursor(c);
            stateView.showEmpty(c.getCount() == 0);
        }

        @Override
        public void onLoadFinished(Loader loader, Object cursor) {
            onCursorLoaded(loader, (Cursor)cursor);
        }
    };


    /**
     * An inner class, so it reads the activity's account. Its users field is the same list object
     * as delegatedUsers, not a copy.
     */
    private class AddDelegateTask extends BaseTask<Void, Object, ApiResult> {
        private final Activity activity;
        private final Movement movement;
        private List<MovementSignUpUser> users;

        private AddDelegateTask(Activity act, Movement m, List<MovementSignUpUser> users){
            super(act);
            activity = act;
            movement = m;
            this.users = users;
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            return addDelegates(voids);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            handleAddResult(apiResult);
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
            List<MovementSignUpUser> userList = (List)progress[0];
        }

        /**
         * Runs on the background thread and returns the API result unchanged. The UI work happens
         * in handleAddResult.
         */
        protected ApiResult addDelegates(Void... voids){
            String userId = Session.getUserId(account);
            ApiResult ret = ActivityConsignApi.addConsigners(activity, userId, movement.getActivityId(), users);
            if(ret != null && ret.isSuccess()) {

            }
            return ret;
        }

        /**
         * Calls BaseTask's onPostExecute first. A null result counts as a failure and goes to
         * showResultError; on success a toast is shown and the activity finishes.
         */
        protected void handleAddResult(ApiResult result){
            super.onPostExecute(result);
            if(result == null || !result.isSuccess()){
                ApiClient.showResultError(activity, result);
            } else{
                ToastUtil.showToast(activity, R.string.delegated_add_success);
                activity.finish();
            }
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so a pending fetch does not
     * keep a destroyed activity alive. Every callback checks for null and does nothing if the
     * activity is gone.
     */
    static class LoadFriendsTask extends AsyncTask<Void, Object, ApiResult> implements TaskRunner {
        private final WeakReference<DelegatePickupActivity> activityRef;
        private final SettingsApi account;
        private final String keyword;

        public LoadFriendsTask(DelegatePickupActivity dlg, SettingsApi acc, String keyword){
            activityRef = new WeakReference<>(dlg);
            account = acc;
            this.keyword = keyword;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
            DelegatePickupActivity dlg = activityRef.get();
            if(dlg != null) {
                dlg.showSearchResult((List)progress[0]);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            handleLoadResult(apiResult);
        }

        /**
         * Only errors are handled here, because a successful list has already been delivered
         * through onProgressUpdate.
         */
        protected void handleLoadResult(ApiResult result){
            super.onPostExecute(result);
            DelegatePickupActivity dlg = activityRef.get();
            if(dlg != null) {
                if(result == null || !result.isSuccess()){
                    ApiClient.showResultError(dlg, result);
                }
            }
        }

        /**
         * On success the data goes through run, then publishProgress, and reaches onProgressUpdate
         * on the UI thread, which casts progress[0] to a List of users for showSearchResult.
         */
        protected ApiResult loadInBackground(Void... voids){
            ApiResult ret = null;
            DelegatePickupActivity dlg = activityRef.get();
            if(dlg != null) {
                String userId = Session.getUserId(account);
                ret = ActivityConsignApi.fetchConsignerList(dlg, userId, keyword);
                if(ret != null && ret.isSuccess()){
                    run(ret.getData());
                }
            }

            return ret;
        }

        @Override
        public void run(Object... progress) {
            publishProgress(progress);
        }

    }


    private static class AvatarViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView icon;

        /**
         * The same LayoutParams instance is set on both the icon and the mark image.
         */
        AvatarViewHolder(View itemView, FrameLayout.LayoutParams params) {
            super(itemView);
            rootView = itemView;
            icon = (ImageView)itemView.findViewById(R.id.iv_icon);
            icon.setLayoutParams(params);
            ((ImageView)itemView.findViewById(R.id.iv_mark)).setLayoutParams(params);
        }
    }

    /**
     * Shows two lists in one row and reads both by reference, so the activity only needs to notify
     * it after changing them. One LayoutParams object sized 50dp square is shared by every holder;
     * its side margins are twice the 2dp top and bottom margin.
     */
    private static class AvatarAdapter extends RecyclerView.Adapter<AvatarViewHolder> {
        private final Activity context;
        private List<MovementSignUpUser> selectedUsers;
        private List<MovementSignUpUser> pendingUsers;
        private final FrameLayout.LayoutParams iconParams;

        public AvatarAdapter(Activity act, List<MovementSignUpUser> userList1, List<MovementSignUpUser> userList2){
            context = act;
            selectedUsers = userList1;
            pendingUsers = userList2;
            int size = ToastUtil.dpToPx(act, 50);
            iconParams = new FrameLayout.LayoutParams(size, size);
            int margin = ToastUtil.dpToPx(act, 2);
            iconParams.setMargins(margin * 2, margin, margin * 2, margin);
        }

        @Override
        public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AvatarViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public AvatarViewHolder createHolder(ViewGroup parent, int viewType){
            View v = View.inflate(context, R.layout.item_avatar_icon, null);
            AvatarViewHolder holder = new AvatarViewHolder(v, iconParams);
            return holder;
        }

        /**
         * With 2 selected and 3 pending users, positions 0 and 1 read selectedUsers, and positions
         * 2 to 4 read pendingUsers at indexes 0 to 2.
         */
        public void bindHolder(AvatarViewHolder holder, int position){
            // positions cover the first list, then continue into the second
            MovementSignUpUser user;
            if(selectedUsers.size() > 0 && position < selectedUsers.size()){
                user = selectedUsers.get(position);
            } else{
                user = pendingUsers.get(position - selectedUsers.size());
            }

            ImageDisplayHelper.displayBorderedPortrait(
                    context,
                    holder.icon,
                    user.getSmallIconUrl());
        }

        @Override
        public int getItemCount() {
            return selectedUsers.size() + pendingUsers.size();
        }
    }

    /**
     * Replaces the server-side selection wholesale and rebuilds the id list to match, leaving
     * delegatedUsers untouched. It then notifies both adapters and toggles the avatar strip's
     * visibility.
     */
    private void showSearchResult(List<MovementSignUpUser> users){
        selectedUsers.clear();
        selectedUserIds.clear();
        selectedUsers.addAll(users);
        for(MovementSignUpUser user : users){
            selectedUserIds.add(user.getUserId());
        }
        avatarAdapter.notifyDataSetChanged();
        contactAdapter.notifyDataSetChanged();
        if(avatarAdapter.getItemCount() > 0){
            avatarList.setVisibility(View.VISIBLE);
        } else{
            avatarList.setVisibility(View.GONE);
        }
    }
}
