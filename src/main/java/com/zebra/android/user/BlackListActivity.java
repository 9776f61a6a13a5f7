/*
 * Shows the signed-in user's blocked users and lets each one be unblocked. RefreshListActivityBase
 * drives loading: loadInBackground fetches the blacklist, passes it to task.run and mirrors it
 * into the local block store and friend-name data, and onProgress replaces the shown list from its
 * first argument. blockedUsers is one list shared by reference with the adapter, which reads it
 * for every row. An unblock tap runs FriendActions.AddFriendTask with this activity as the
 * callback, and onResult drops the user from the list on success.
 */
package com.zebra.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.FriendApi;
import app.data.session.FriendActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.util.ToastUtil;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.BlockedUserStore;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends RefreshListActivityBase implements FriendActions.UserCallback {

    private SettingsApi session;

    /**
     * Never reassigned: the adapter keeps this same instance, so every change is made in place and
     * followed by notifyDataSetChanged.
     */
    private final List<User> blockedUsers = new ArrayList<User>();
    private BlackListAdapter adapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = Navigator.getSession(this);

        // After recreation the list comes from saved state; a fresh start, or a recreation with
        // nothing saved, loads page 1.
        if (state != null) {
            List<User> restoredUsers = state.getParcelableArrayList("state_listdata");
            if (restoredUsers != null && !restoredUsers.isEmpty()) {
                blockedUsers.addAll(restoredUsers);
            }
        }

        initViews(state);

        // An empty list is never saved, so its key is absent and a recreation after an empty load
        // fetches again.
        if (state == null || !state.containsKey("state_listdata")) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!blockedUsers.isEmpty()) {
            // The cast holds because the field is always the ArrayList created above.
            outState.putParcelableArrayList("state_listdata", (ArrayList<User>) blockedUsers);
        }
    }

    @Override
    protected void initViews(Bundle state) {
        super.initViews(state);
        TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTitle(R.string.blacklist);
    }

    @Override
    protected void onStatusHelperReady(LoadingView statusHelper) {
        statusHelper.setTextResources(R.string.block_list_request, R.string.block_list_empty);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        adapter = new BlackListAdapter(this, session, blockedUsers);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean useLoadMore() {
        // The whole blacklist comes from one request; loadInBackground never uses the page
        // argument.
        return false;
    }

    @Override
    public void onResult(User user, boolean block, boolean result) {
        if (!result) {
            ToastUtil.showToast(this, R.string.unblock_fail);
        } else {
            ToastUtil.showToast(this, R.string.unblock_success);
            try {
                blockedUsers.remove(user);
                adapter.notifyDataSetChanged();
                refreshState(true);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    protected boolean isEmpty() {
        return blockedUsers.isEmpty();
    }

    /**
     * Clearing and then adding keeps the adapter's list instance; a null list leaves the screen
     * empty.
     */
    private void replaceList(List<User> newUsers) {
        blockedUsers.clear();
        if (newUsers != null) {
            blockedUsers.addAll(newUsers);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgress(int page, Object param, Object... args) {
        List<User> users = (List<User>) args[0];
        replaceList(users);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean isRefresh, Object param) {
        String userId = Session.getUserId(session);
        ApiResult result = FriendApi.getBlacklist(this, userId);
        // Local stores change only on success; a failed request leaves them and the shown list
        // untouched.
        if (result != null && result.isSuccess()) {
            task.run(result.getData());
            List<User> users = (List<User>) result.getData();
            List<String> idList;
            // A non-empty list replaces the stored blocks and yields its ids; a null or empty one
            // clears the stored blocks and passes an empty id list. Either way setFriendNames
            // receives exactly the blocked ids, so two blocked users give a list of two ids.
            if (users != null && !users.isEmpty()) {
                BlockedUserStore.syncBlocks(this, userId, users);
                idList = new ArrayList<String>(users.size());
                for (User u : users) {
                    idList.add(u.getUserId());
                }
            } else {
                BlockedUserStore.clearBlocks(this, userId);
                idList = new ArrayList<String>(0);
            }
            ContactRepository.setFriendNames(this, idList);
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        // Failures get no extra handling here.
        if (result != null && !result.isSuccess()) {
            // ignored
        }
    }

    private static class BlackListAdapter extends BaseAdapter {
        
        /**
         * One listener serves every row; the user comes from the tag set in getView.
         */
        private final View.OnClickListener unblockClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = (User) v.getTag();
                // false is passed as the block flag and the activity as the callback, so the
                // outcome arrives in onResult(User, boolean, boolean).
                new FriendActions.AddFriendTask(activity, session, user, false, activity).execute(new Void[0]);
            }
        };
        private final List<User> users;
        private final BlackListActivity activity;
        private final SettingsApi session;

        public BlackListAdapter(BlackListActivity activity, SettingsApi session, List<User> users) {
            this.activity = activity;
            this.users = users;
            this.session = session;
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
            // Row ids are plain positions, so they shift when a user is removed.
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled; a holder is built once per new view and reused after that.
            if (itemView == null) {
                holder = new ViewHolder();
                itemView = View.inflate(activity, R.layout.item_block, null);
                // The portrait image is the iv_icon view nested inside iv_portrait.
                holder.portraitView = (ImageView) itemView.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
                holder.unblockButton = (TextView) itemView.findViewById(R.id.tv_unblock);
                holder.nameView = (TextView) itemView.findViewById(R.id.tv_name);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            User user = users.get(position);
            ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitView, user.getUserIconUrlSmall());
            ContactUser contact = ContactRepository.getContact(activity, session, user.getUserId());
            // A local alias, when set, takes priority over the server user name.
            if (contact != null && !TextUtils.isEmpty(contact.getUserAlias())) {
                holder.nameView.setText(contact.getUserAlias());
            } else {
                holder.nameView.setText(user.getUserName());
            }
            // The tag is rebound on every bind because a recycled row may have shown another user.
            holder.unblockButton.setTag(user);
            holder.unblockButton.setOnClickListener(unblockClickListener);
            return itemView;
        }

        private static final class ViewHolder {
            ImageView portraitView;
            TextView unblockButton;
            TextView nameView;
        }
    }
}
