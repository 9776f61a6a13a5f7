/*
 * Shows a horizontal row of friend avatars and hides the whole row whenever the friend list is
 * empty. The constructor restores the list from a saved Bundle and saveState writes it back under
 * the same key. bindViews looks up the views and gives the list a horizontal layout manager, and
 * updateFriends replaces the list contents. Both bindViews and updateFriends end in
 * refreshVisibility, which toggles visibility and creates the adapter on first use. The adapter
 * shares the panel's list instance, so a change notification is enough for it to show new
 * contents. Tapping the friend title opens the nearby-users screen.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zebra.android.bo.User;
import com.zebra.android.bo.UserPageListEntry;
import com.zebra.android.user.NearybyUserActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;

import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFriendPanel implements View.OnClickListener {
    private static final String RECYCLE_TAG = "DISCOVER_RECYCLE";
    /**
     * Final and handed by reference to FriendAdapter, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter reading the old one.
     */
    private final List<User> friends = new ArrayList<User>(); // 好友列表数据
    private final Activity activity;
    private SettingsApi session;


    private RecyclerView friendRecycler;// 好友列表
    private FriendAdapter adapter;

    private View friendContainer;

    DiscoverFriendPanel(Activity activity, SettingsApi session, Bundle savedInstanceState) {
        this.activity = activity;
        this.session = session;

        if (savedInstanceState != null) {
            // The key must match the one written in saveState, or restored friends are silently
            // dropped.
            ArrayList<User> userList = savedInstanceState.getParcelableArrayList("state_listdataDISCOVER_RECYCLE");
            if (userList != null) {
                friends.addAll(userList);
            }
        }
    }

    void saveState(Bundle outState) {
        // Nothing is written for an empty list, and restoring then simply finds null. The cast
        // holds because the field is always an ArrayList.
        if (!friends.isEmpty())
            outState.putParcelableArrayList("state_listdataDISCOVER_RECYCLE", (ArrayList<User>) friends);
    }

    /**
     * Must run before updateFriends delivers a non-empty list, because refreshVisibility calls
     * friendRecycler.setAdapter without a null check on that path.
     */
    void bindViews(View root) {


        this.friendContainer = root.findViewById(R.id.rl_friend);
        root.findViewById(R.id.tv_friend).setOnClickListener(this);

        this.friendRecycler = (RecyclerView) root.findViewById(R.id.recyclerview_friend);
        friendRecycler.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(this.activity);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        friendRecycler.setLayoutManager(manager);
        // Applies any list restored in the constructor: with restored friends the row becomes
        // visible and the adapter is created here.
        refreshVisibility();
    }

    public void updateFriends(UserPageListEntry userList) {
        this.friends.clear();
        // getUsers() must not return null, since addAll throws on a null collection.
        this.friends.addAll(userList.getUsers());
        refreshVisibility();
    }


    /**
     * Safe to call before bindViews for an empty list, because every view access on that path is
     * null-checked.
     */
    private void refreshVisibility() {
        if (friends.isEmpty()) {
            if (friendContainer != null) {
                friendContainer.setVisibility(View.GONE);
            }
            if (friendRecycler != null) {
                friendRecycler.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (friendContainer != null) {
                friendContainer.setVisibility(View.VISIBLE);
            }
            if (friendRecycler != null) {
                friendRecycler.setVisibility(View.VISIBLE);
            }
            // The adapter is built only once, on the first non-empty list; later calls just notify
            // it because it reads the same list object.
            if (adapter == null) {
                adapter = new FriendAdapter(activity, friends);
                friendRecycler.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_friend) {
            Intent intent = new Intent(activity, NearybyUserActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Renders each User as one avatar image and registers itself as the click listener of every
     * avatar it creates.
     */
    private static class FriendAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private final Activity activity;
        private List<User> friends;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder t, int position) {
            bindHolder((FriendViewHolder) t, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public FriendAdapter(Activity activity, List<User> friends) {
            this.activity = activity;
            this.friends = friends;
            ToastUtil.init(activity);
        }

        public FriendViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item layout's root layout parameters are not applied
            // by the inflater.
            final View root = View.inflate(activity, R.layout.item_avatar_icon,
                    null);
            FriendViewHolder holder = new FriendViewHolder(root);
            holder.avatarImage.setOnClickListener(this);
            return holder;
        }

        public void bindHolder(FriendViewHolder vh,
                               int position) {
            // position is always below getItemCount(), that is the size of the shared friends
            // list.
            User user = friends.get(position);
            ImageDisplayHelper
                    .displayBorderedPortrait(activity, vh.avatarImage,
                            user.getUserIconUrlSmall());
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        @Override
        public void onClick(View v) {
            User user = (User) v.getTag();
        }
    }

    /**
     * Caches the avatar ImageView lookup so binding a reused row skips findViewById.
     */
    private static class FriendViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarImage; // 好友头像
        View root;

        FriendViewHolder(View root) {
            super(root);
            this.root = root;
            this.avatarImage = (ImageView) root.findViewById(R.id.iv_icon);
        }
    }
}
