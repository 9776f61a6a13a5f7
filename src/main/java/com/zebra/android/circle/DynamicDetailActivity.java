/*
 * Shows one circle photo post with its replies, and lets the user like it, reply to it, delete
 * their own replies and remove the post. onCreate takes the circle and the post from the Intent,
 * or from saved state, and fills a member list and an id-keyed member map. It then builds the
 * reply adapter and the two list headers, and on first creation starts a member fetch and a post
 * fetch. Several AsyncTasks make the network calls off the main thread and report back through
 * onProgressUpdate/onPostExecute. Those callbacks change the shared `dynamic`, `replies` and
 * member collections and rebind the header. On back or after deletion, the current post goes back
 * to the caller as the result under a "modify" or "remove" key.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleDynamic;
import com.zebra.android.bo.CircleDynamicReply;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.CircleMemberPageListEntry;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.CircleMemberDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.PhotoPreviewActivity;
import com.zebra.android.user.PersonalInfoSetActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.api.CircleApi;
import app.api.DynamicApi;
import app.data.session.AccountFlow;
import app.data.session.FriendActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the click, long-click and title-bar listener. Its callbacks send replies,
 * start likes, open profiles and the photo preview, and confirm deletion of a reply or of the
 * post.
 */
public class DynamicDetailActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemLongClickListener,TopTitleView.OnTopTitleViewClickListener{
    private EditText messageInput;
    private TextView sendButton;
    private com.zebra.android.view.TopTitleView titleBar;
    /**
     * This same list instance is handed to ReplyAdapter in onCreate, so clearing or filling it and
     * then calling notifyDataSetChanged updates the list view. It is declared as an ArrayList,
     * which is why the cast in onSaveInstanceState holds.
     */
    private final List<CircleDynamicReply> replies = new ArrayList<CircleDynamicReply>();
    /**
     * Ordered member list; it is saved in the instance state and replaced wholesale by
     * applyMemberPage.
     */
    private final List<CircleMember> members = new ArrayList<CircleMember>();
    /**
     * Lookup from member id to member for name and portrait resolution. It is never cleared: later
     * loads overwrite entries with the same id and leave older ones in place.
     */
    private final Map<String, CircleMember> memberMap = new HashMap<String, CircleMember>();
    private DynamicDetailActivity.ReplyAdapter adapter;
    private View headerView ,detailHeaderView;
    private TextView nameView;
    private boolean hasMore;//是否有更多回复
    /**
     * Both account fields are filled by the same Navigator.getSession call in onCreate, and the
     * code reads them interchangeably.
     */
    private SettingsApi sessionAccount;
    private CircleInfo circleInfo;
    private SettingsApi loginAccount;
    /**
     * Created on the main thread in onCreate; used only to post delayed list scrolls back onto it.
     */
    private Handler handler;
    /**
     * Non-null while a DynamicLoadTask is running. startDynamicLoad refuses to start another while
     * it is set, and the task's onPostExecute clears it.
     */
    private DynamicDetailActivity.DynamicLoadTask loadTask;
    private CircleDynamic dynamic;
    private ListView listView;
    private PtrClassicFrameLayout pullRefreshLayout;
    private String savedText;
    private View buttonBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {//入口操作
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail);
        sessionAccount = Navigator.getSession(DynamicDetailActivity.this);
        handler = new Handler();
        loginAccount = Navigator.getSession(this);

        // The circle is required; if it is missing, the activity finishes below.
        circleInfo = (CircleInfo) getIntent().getParcelableExtra("cloudconstant_circleInfo");
        Parcelable param = getIntent().getParcelableExtra("cloudconstant_data");
        // The post arrives either as a full CircleDynamic or as an XMPP DynamicContent. The latter
        // carries only the author id and photo id, so a bare post is built and the load task fills
        // in the rest from the server.
        if (param instanceof CircleDynamic) {
            dynamic = (CircleDynamic) param;
        } else if (param instanceof XMPPMessageWapper.DynamicContent) {
            XMPPMessageWapper.DynamicContent content = (XMPPMessageWapper.DynamicContent) param;
            dynamic = new CircleDynamic();
            dynamic.setUserId(content.userId);
            dynamic.setPhotoId(content.photoId);
        }

        // Returning right after finish keeps initViews from running against a null circle or post.
        if (circleInfo == null || dynamic == null) {
            finish();
            return;
        }

        // On recreation, the saved post replaces the one from the Intent, and replies and members
        // are restored. The network loads below are then skipped, so the screen shows exactly the
        // saved data.
        if (savedInstanceState != null) {
            dynamic = savedInstanceState.getParcelable("state_data");
            hasMore = savedInstanceState.getBoolean("state_state1");
            ArrayList<CircleDynamicReply> replyList = savedInstanceState.getParcelableArrayList("state_listdata1");
            if (replyList != null) {
                replies.addAll(replyList);
            }

            List<CircleMember> memberList = savedInstanceState.getParcelableArrayList("state_listdata");
            if (memberList != null && !memberList.isEmpty()) {
                members.addAll(memberList);
            }

        }else {
            // On a fresh start, the members already carried by the circle seed the list so that
            // names can show before the member fetch returns.
            if (circleInfo.getMembers() != null) {
                members.addAll(circleInfo.getMembers());
            }
        }

        // Builds the id map from whichever list was just filled; if two entries share an id, the
        // later one wins.
        for (int i = 0; i<members.size(); i++) {
            memberMap.put(members.get(i).getMemberId(), members.get(i));
        }

        adapter = new DynamicDetailActivity.ReplyAdapter(this, loginAccount, replies);
        initViews();

        // Loads run only on first creation; after a configuration change, the restored state is
        // trusted until the user pulls to refresh.
        if (savedInstanceState == null) {
            loadMembers();
            startDynamicLoad(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_data", dynamic);
        outState.putBoolean("state_state1", hasMore);
        // Replies are always saved, even when empty, so a restore never falls back to the circle's
        // data for them.
        outState.putParcelableArrayList("state_listdata1", (ArrayList<? extends Parcelable>) replies);
        // Members are saved only when present, matching the restore path, which also ignores an
        // empty list.
        if (!members.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) members);
        }
    }
    /**
     * 加载圈子成员
     */
    private void loadMembers() {
        // This local task shadows the `loadTask` field, so a running member fetch never blocks
        // startDynamicLoad.
        DynamicDetailActivity.MemberLoadTask loadTask = new DynamicDetailActivity.MemberLoadTask(this, sessionAccount, circleInfo);
        // From Honeycomb on, the task runs on the shared pool from ThreadPools rather than the
        // default serial executor; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(ThreadPools.getExecutor());
        }else {
            loadTask.execute();
        }
    }


    /**
     * Runs on the main thread from MemberLoadTask's progress callback. The list is replaced, but
     * the map only gains or overwrites entries. Nothing is rebound here, so new names appear the
     * next time the header or rows are bound.
     */
    private  void applyMemberPage(CircleMemberPageListEntry data){
        if (data.getMembers() != null) {
            members.clear();
            members.addAll(data.getMembers());
            List<CircleMember> dataMembers = data.getMembers();
            for (int i = 0; i<dataMembers.size(); i++) {
                memberMap.put(dataMembers.get(i).getMemberId(), dataMembers.get(i));
            }
        }
    }

    /**
     * Static adapter that renders reply rows. It holds a strong reference to the activity and
     * reads its session and member map. If a reply author is neither the logged-in user nor a
     * cached contact, it asks FriendActions for that contact once and refreshes when the callback
     * arrives.
     */
    private static class ReplyAdapter extends BaseAdapter implements FriendActions.ContactUserCallback {
        private final SettingsApi account;
        /**
         * Author ids with a contact fetch in flight, so that scrolling does not start duplicate
         * requests.
         */
        private final List<String> pendingUserIds = new ArrayList<String>();
        /**
         * Author ids whose fetch has finished, whether or not it succeeded; together with
         * pendingUserIds, this limits each id to one fetch per adapter.
         */
        private final List<String> loadedUserIds = new ArrayList<String>();
        private final DynamicDetailActivity activity;
        private final List<CircleDynamicReply> replyList;

        public ReplyAdapter(DynamicDetailActivity activity, SettingsApi account, List<CircleDynamicReply> replyList) {
            this.activity = activity;
            this.replyList = replyList;
            this.account = account;
        }

        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public Object getItem(int position) {
            return replyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DynamicDetailActivity.ReplyAdapter.ReplyViewHolder holder;
            // Standard holder pattern: views are looked up once per inflated row and reused
            // through the tag when rows are recycled.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_dynamic_detail, null);
                holder = new DynamicDetailActivity.ReplyAdapter.ReplyViewHolder();
                // The portrait is an included layout, so the image is found inside the iv_portrait
                // container.
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }

            CircleDynamicReply reply = replyList.get(position);
            User user = Session.getUser(activity.sessionAccount);
            // Name and portrait come from, in order: the logged-in user for their own replies,
            // then a cached contact, then the circle member map, otherwise an empty name and a
            // default portrait.
            if (user != null && user.getUserId().equals(reply.getReplyUser())) {
                holder.nameText.setText(user.getUserName());
                ImageDisplayHelper.displayBorderedPortrait(activity, holder.icon, user.getUserIconUrlSmall());
            } else {
                String userName = "";
                ContactUser contactUser = UserCache.getContact(activity, activity.sessionAccount, reply.getReplyUser());
                if (contactUser != null) {
                    userName = contactUser.getDisplayName();
                    ImageDisplayHelper.displayBorderedPortrait(activity, holder.icon, contactUser.getUser().getUserIconUrlSmall());
                } else {
                    CircleMember member = activity.findMember(reply.getReplyUser());
                    if (member != null) {
                        userName = member.getMemberName();
                        ImageDisplayHelper.displayBorderedPortrait(activity, holder.icon, member.getPortraitThumbnailUrl());
                    } else {
                        ImageDisplayHelper.displayBorderedPortrait(activity, holder.icon, null);
                    }
                    // The contact fetch starts even when a circle member supplied a name. Its
                    // result only causes a redraw, and getView then queries UserCache again.
                    if (!pendingUserIds.contains(reply.getReplyUser()) && !loadedUserIds.contains(reply.getReplyUser())) {
                        pendingUserIds.add(reply.getReplyUser());
                        FriendActions.fetchContactUser(activity, activity.sessionAccount, reply.getReplyUser(), this);
                    }
                }
                holder.nameText.setText(userName);
            }

            // The reply is stored on the portrait under the R.id.iv_portrait key so that the one
            // shared click listener can tell which author was tapped.
            holder.icon.setTag(R.id.iv_portrait, reply);
            holder.icon.setOnClickListener(replyClickListener);
            holder.contentText.setText(reply.getReplyInfo());
            holder.dateText.setText(DateFormatter.formatDisplayTime(activity, reply.getReplyTime()));
            return convertView;
        }

        /**
         * Scans the whole list and keeps the last reply whose id matches. If none matches, the
         * list and the view stay unchanged.
         */
        public void removeReply(String replyId) {
            CircleDynamicReply remove = null;
            if (replyList != null) {
                for (int i = 0; i<replyList.size(); i++) {
                    remove = replyList.get(i).getReplyId().equals(replyId) ? replyList.get(i) : remove;
                }

                if (remove != null) {
                    replyList.remove(remove);
                    notifyDataSetChanged();
                }
            }

        }

        @Override
        public void onResult(boolean success, String id, ContactUser contactUser) {
            try {
                loadedUserIds.add(id);
                pendingUserIds.remove(id);
                if (success) {
                    notifyDataSetChanged();
                }
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private static class ReplyViewHolder {
            ImageView icon;
            TextView nameText;
            TextView contentText;
            TextView dateText;
        }

        /**
         * Opens the tapped reply author's profile; when no one is logged in, the tap does nothing.
         */
        private final View.OnClickListener replyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CircleDynamicReply reply = (CircleDynamicReply) v.getTag(R.id.iv_portrait);
                if (Session.isLoggedIn(account)) {
                    Navigator.openUserProfile(activity, account, reply.getReplyUser(), null);
                }
            }
        };
    }
    /**
     * Returns null for an id not yet in the member map, for example before the member fetch has
     * returned.
     */
    public CircleMember findMember(String findUid) {
        return memberMap.get(findUid);
    }
    /**
     * 初始化界面
     */
    private void initViews() {
        titleBar = (com.zebra.android.view.TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        // Defaults to the circle name.
        titleBar.setTitle(circleInfo.getName()); //默认为圈子的名称
        titleBar.setRightButtonText(R.string.remove);
        listView = (ListView) findViewById(R.id.listview);
        // The post layout is reused as the first list header, with its description text hidden.
        // The description is shown instead by the separate detail header.
        headerView = getLayoutInflater().inflate(R.layout.item_dynamic, null);//列表头部为动态
        headerView.findViewById(R.id.tv_des).setVisibility(View.GONE);
        // The reply-row layout is reused to show the post's description as a second header, styled
        // like a reply.
        detailHeaderView = getLayoutInflater().inflate(R.layout.item_dynamic_detail, null);//列表头部为动态

        /* 加载底部的按钮 **/
        buttonBar = findViewById(R.id.ll_anniu);
        String userId = Session.getUserId(sessionAccount);

        // The reply bar is shown only to a logged-in founder or member of the circle.
        if (userId == null) {//未登录用户不显示按钮
            buttonBar.setVisibility(View.GONE);
        } else if (circleInfo.isFounderOrMember(userId)) {//加入了圈子的用户
            buttonBar.setVisibility(View.VISIBLE);
        } else {
            buttonBar.setVisibility(View.GONE);
        }

        // The remove button stays only when the current user is in the circle and is either the
        // post's author or the circle founder; otherwise the right buttons are hidden.
        if (circleInfo.isFounderOrMember(userId) && (dynamic.getUserId().equals(userId) || circleInfo.getFounderId().equals(userId))) {//动态创建者或圈主为当前用户
            titleBar.setRightButtonText(R.string.remove);
        } else {
            titleBar.hideRightButtons();
        }


        // The post header is added before the adapter and before bindDetailView, so it always sits
        // above the description header.
        listView.addHeaderView(headerView);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        sendButton = (TextView) findViewById(R.id.tv_send);
        sendButton.setOnClickListener(this);
        messageInput = (EditText) findViewById(R.id.et_sendmessage);
        messageInput.setOnClickListener(this);
        pullRefreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);//下拉刷新
        pullRefreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // If this call started a new load, the spinner is dismissed at once. If a load was
                // already running, the spinner stays until that task's onPostExecute calls
                // refreshComplete.
                if (startDynamicLoad(true)) {
                    pullRefreshLayout.refreshComplete();
                }
            }
        });
        // First bind uses the Intent or saved data, so something is shown before the network
        // answers.
        bindHeaderView(headerView);
        bindDetailView(detailHeaderView);
    }

    // 绑定头数据
    private void bindHeader(boolean bindUser) {
        TextView replyCount;//回复次数
        ImageView portrait;// 头像
        TextView praiseCount;//赞次数
        CheckBox praiseCheckBox;//赞的按钮

        portrait = (ImageView) headerView.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
        //回复次数
        replyCount = (TextView) headerView.findViewById(R.id.tv_reply);
        // The reply count comes from the loaded list and is written back into the post, so the
        // count returned to the caller matches what is shown. For example, after deleting one of 5
        // replies, both read 4.
        replyCount.setText(String.valueOf(replies.size()));
        dynamic.setReplyCount(replies.size());
        //点赞次数
        praiseCount = (TextView) headerView.findViewById(R.id.tv_hot_count);
        praiseCheckBox = (CheckBox) headerView.findViewById(R.id.cb_hot);
        if (bindUser) {
            TextView date = (TextView) headerView.findViewById(R.id.tv_date);//日期
            nameView = (TextView) headerView.findViewById(R.id.tv_name);
            ImageView dynamicIcon = (ImageView) headerView.findViewById(R.id.iv);
            String userId = null;

            User user = Session.getUser(sessionAccount);
            if (user != null) {
                userId = user.getUserId();
            }
            if (user != null && user.getUserId().equals(dynamic.getUserId())) {//用户自己则用户的名字
                nameView.setText(user.getUserName());
                ImageDisplayHelper.displayBorderedPortrait(this, portrait, user.getUserIconUrlSmall());
            } else {//通过userId获取ContactUser，
                ContactUser contactUser = UserCache.getContact(this, sessionAccount, dynamic.getUserId());
                String name = "";
                if (contactUser != null) {
                    // For a contact, a remark, if set, is preferred over the alias.
                    name = contactUser.getUser().getRemark() != null ? contactUser.getUser().getRemark() : contactUser.getUserAlias();
                    ImageDisplayHelper.displayBorderedPortrait(this, portrait, contactUser.getUser().getUserIconUrlSmall());
                } else {//不是不用户，则获取该圈子中的成员
                    CircleMember member = memberMap.get(dynamic.getUserId());
                    if (member != null) {
                        name = member.getMemberName();
                        ImageDisplayHelper.displayBorderedPortrait(this, portrait, member.getPortraitThumbnailUrl());
                    } else {
                        // An unknown author gets the post's link URL as the portrait and an empty
                        // name.
                        ImageDisplayHelper.displayBorderedPortrait(this, portrait, dynamic.getLinkUrl());
                    }
                }
                nameView.setText(name);
            }

            replyCount.setText(String.valueOf(dynamic.getReplyCount()));
            praiseCount.setText(getString(R.string.cirlce_hot, dynamic.getPraiseCount()));
            //照片
            ImageDisplayHelper.displayActivityLoadingWithListener(this, dynamicIcon, dynamic.getPhotoUrl(), null);
            //点赞按钮
            praiseCheckBox.setVisibility(View.VISIBLE);
            // The listener is detached while the checked state is set from the post, so the
            // programmatic setChecked does not send a like request. It is attached again below.
            praiseCheckBox.setOnCheckedChangeListener(null);
            // Only founders and members can press like; for others, the box shows the state but is
            // disabled.
            if (circleInfo.isFounderOrMember(userId)) {
                praiseCheckBox.setEnabled(true);
            } else {
                praiseCheckBox.setEnabled(false);
            }
            if (dynamic.isUserPraised()) {
                praiseCheckBox.setChecked(true);
            } else {
                praiseCheckBox.setChecked(false);
            }

            praiseCheckBox.setOnCheckedChangeListener(hotCheckListener);

            portrait.setOnClickListener(this);
            date.setText(DateFormatter.formatDisplayTime(this, dynamic.getCreateTime()));
            // When the author is a circle member, the member name replaces whatever name was set
            // above, including the logged-in user's own name.
            CircleMember member = memberMap.get(dynamic.getUserId());
            if (member != null) {
                String username = member.getMemberName();
                nameView.setText(username);
            }
           bindDetailHeader();
        }
    }

    /**
     * The header is removed and then added again so that repeated binds never attach it twice. An
     * empty description removes it entirely.
     */
    private void bindDetailHeader() {
        if (TextUtils.isEmpty(dynamic.getDescription()))
        {
           	listView.removeHeaderView(detailHeaderView);
        }
        else
        {
        	listView.removeHeaderView(detailHeaderView);
        	listView.addHeaderView(detailHeaderView);
            detailHeaderView.setVisibility(View.VISIBLE);

            ImageView portrait;
            TextView content;
            TextView date;
            TextView tv_name;
            portrait = (ImageView) detailHeaderView.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
            content = (TextView) detailHeaderView.findViewById(R.id.tv_content);
            date = (TextView) detailHeaderView.findViewById(R.id.tv_date);
            tv_name = (TextView) detailHeaderView.findViewById(R.id.tv_name);

            User user = Session.getUser(sessionAccount);
            if (user != null && user.getUserId().equals(dynamic.getUserId())) {//用户自己则用户的名字
                tv_name.setText(user.getUserName());
                ImageDisplayHelper.displayBorderedPortrait(this, portrait, user.getUserIconUrlSmall());
            } else {//用户好友则用户的备注
                // Name order: the cache's display name first, then the member's saved name, then
                // the post's tag line, then an empty string.
                String name = UserCache.getDisplayName(this, loginAccount, dynamic.getUserId());
                CircleMember member = findMember(dynamic.getUserId());
                if (member != null) {//不是用户好友则用户圈子成员保存的名字
                    if (TextUtils.isEmpty(name))
                        name = member.getMemberName();
                    ImageDisplayHelper.displayBorderedPortrait(this, portrait, member.getPortraitThumbnailUrl());
                } else {//圈子成员列表中还不存在则用户动态的名字
                    if (TextUtils.isEmpty(name))
                        name = dynamic.getTagLine();
                    if (name == null) {
                        name = "";
                    }
                    ImageDisplayHelper.displayBorderedPortrait(this, portrait, dynamic.getLinkUrl());
                }
                tv_name.setText(name);
            }

            content.setText(dynamic.getDescription());
            date.setText(DateFormatter.formatDisplayTime(this, dynamic.getCreateTime()));
        }
    }

    // 绑定头详细数据
    private void bindDetailView(View view) {
        if (TextUtils.isEmpty(dynamic.getDescription()))
        {
           	listView.removeHeaderView(detailHeaderView);
        }
        else
        {
        	listView.removeHeaderView(detailHeaderView);
        	listView.addHeaderView(detailHeaderView);
        	
            detailHeaderView.setVisibility(View.VISIBLE);
            ImageView portrait;
            TextView content;
            TextView date;
            TextView tv_name;
            view.setBackgroundResource(R.color.digit_normal);
            portrait = (ImageView) view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
            content = (TextView) view.findViewById(R.id.tv_content);
            date = (TextView) view.findViewById(R.id.tv_date);
            tv_name = (TextView) view.findViewById(R.id.tv_name);

            User user = Session.getUser(sessionAccount);
            if (user != null && user.getUserId().equals(dynamic.getUserId())) {//用户自己则用户的名字
                tv_name.setText(user.getUserName());
                ImageDisplayHelper.displayBorderedPortrait(this, portrait, user.getUserIconUrlSmall());
            } else {//用户好友则用户的备注
                String name = UserCache.getDisplayName(this, loginAccount, dynamic.getUserId());
                CircleMember member = findMember(dynamic.getUserId());
                if (member != null) {//不是用户好友则用户圈子成员保存的名字
                    if (TextUtils.isEmpty(name))
                        name = member.getMemberName();
                    ImageDisplayHelper.displayBorderedPortrait(this, portrait, member.getPortraitThumbnailUrl());
                } else {//圈子成员列表中还不存在则用户动态的名字
                    if (TextUtils.isEmpty(name))
                        name = dynamic.getTagLine();
                    if (name == null) {
                        name = "";
                    }
                    ImageDisplayHelper.displayBorderedPortrait(this, portrait, dynamic.getLinkUrl());
                }
                tv_name.setText(name);
            }

            content.setText(dynamic.getDescription());
            date.setText(DateFormatter.formatDisplayTime(this, dynamic.getCreateTime()));
        }
    }

    // 绑定头数据
    private void bindHeaderView(View view) {
        TextView replyCount;//回复次数
        ImageView portrait;// 头像
        TextView praiseCount;//赞次数
        CheckBox praiseCheckBox;//赞的按钮
        portrait = (ImageView) view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
        //照片
        ImageView icon = (ImageView) view.findViewById(R.id.iv);
        // The photo is sized to the full screen width at a 3:2 ratio; for example, a width of 1080
        // gives a height of 1080*2/3 = 720.
        icon.setLayoutParams(new FrameLayout.LayoutParams(ToastUtil.getScreenWidth(this), (ToastUtil.getScreenWidth(this)*2)/3));
        TextView username = (TextView) view.findViewById(R.id.tv_name);
        TextView date = (TextView) view.findViewById(R.id.tv_date);//日期

        replyCount = (TextView) view.findViewById(R.id.tv_reply);
        //点赞次数
        praiseCount = (TextView) view.findViewById(R.id.tv_hot_count);
        praiseCheckBox = (CheckBox) view.findViewById(R.id.cb_hot);
        String userId = null;
        User user = Session.getUser(sessionAccount);
        if (user != null) {
            userId = user.getUserId();
        }
        if (user != null && user.getUserId().equals(dynamic.getUserId())) {//用户自己则用户的名字
            username.setText(user.getUserName());
            ImageDisplayHelper.displayBorderedPortrait(this, portrait, user.getUserIconUrlSmall());
        } else {//用户好友则用户的备注
            // Same name order as the description header: cache display name, then member name,
            // then tag line, then an empty string.
            String name = UserCache.getDisplayName(this, loginAccount, dynamic.getUserId());
            CircleMember member = memberMap.get(dynamic.getUserId());
            if (member != null) {//不是用户好友则用户圈子成员保存的名字
                if (TextUtils.isEmpty(name))
                    name = member.getMemberName();
                ImageDisplayHelper.displayBorderedPortrait(this, portrait, member.getPortraitThumbnailUrl());
            } else {//圈子成员列表中还不存在则用户动态的名字
                if (TextUtils.isEmpty(name))
                    name = dynamic.getTagLine();
                if (name == null)
                    name = "";
                ImageDisplayHelper.displayBorderedPortrait(this, portrait, dynamic.getLinkUrl());
            }
            username.setText(name);
        }
        replyCount.setText(String.valueOf(dynamic.getReplyCount()));
        praiseCount.setText(getString(R.string.cirlce_hot, dynamic.getPraiseCount()));
        //点赞按钮
        praiseCheckBox.setVisibility(View.VISIBLE);
        // Detached for the same reason as in bindHeader, so that initialising the box does not
        // fire a like request.
        praiseCheckBox.setOnCheckedChangeListener(null);
        if (circleInfo.isFounderOrMember(userId)) {
            praiseCheckBox.setEnabled(true);
        } else {
            praiseCheckBox.setEnabled(false);
        }
        if (dynamic.isUserPraised()) {
            praiseCheckBox.setChecked(true);
        } else {
            praiseCheckBox.setChecked(false);
        }

        praiseCheckBox.setOnCheckedChangeListener(hotCheckListener);
        portrait.setOnClickListener(this);
        date.setText(DateFormatter.formatDisplayTime(this, dynamic.getCreateTime()));
        // A tap on the photo reaches onClick's R.id.iv case, which opens the preview.
        icon.setOnClickListener(this);
        // The image is cleared to transparent first, so the view shows nothing until the new photo
        // loads.
        icon.setImageResource(R.color.transparent);
        //照片
        ImageDisplayHelper.displayActivityLoadingWithListener(this, icon, dynamic.getPhotoUrl(), null);
    }


    //加载动态
    private boolean startDynamicLoad(boolean forceRefresh) {
        if (loadTask == null) {
            loadTask = new DynamicLoadTask(this, forceRefresh);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadTask.executeOnExecutor(ThreadPools.getExecutor());
            }else {
                loadTask.execute();
            }
            return true;
        }

        return false;
    }

    /**
     * 通过动态的id加载动态及其回复列表
     */
    private class DynamicLoadTask extends AsyncTask<Void, CircleDynamic, ApiResult> {
        private final boolean forceRefresh;
        private final WeakReference<DynamicDetailActivity> activityRef;

        public DynamicLoadTask(DynamicDetailActivity activity, boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            this.activityRef = new WeakReference<DynamicDetailActivity>(activity);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = null;
            String userId = null;
            userId = Session.getUserId(loginAccount); //获取用户id
            if (circleInfo != null) {
                // An anonymous viewer is identified to the server by this activity instance's hash
                // code.
                if (userId == null) {//如果用户没有登陆,使用activity的Hashcode作为用户id
                    userId = String.valueOf(DynamicDetailActivity.this.hashCode());
                }
                // The first load (forceRefresh false) calls getDynamicInfo and then requestById. A
                // pull-to-refresh (true) skips getDynamicInfo and calls only requestById. Each
                // successful call publishes its own dynamic, so the header can bind twice.
                if (!forceRefresh) {
                    result = DynamicApi.getDynamicInfo(DynamicDetailActivity.this, userId, dynamic.getPhotoId());
                    if (result != null && result.isSuccess()) {
                        publishProgress((CircleDynamic) result.getData());
                    }
                }

                // The result of this last call is what onPostExecute judges. If the first call
                // succeeded but this one fails, the error toast is still shown.
                result = DynamicApi.getDynamicInfoPage(DynamicDetailActivity.this, userId, dynamic.getPhotoId());
                if (result != null && result.isSuccess()) {
                    publishProgress((CircleDynamic) result.getData());
                }
            }
            // Null when circleInfo is null, which onPostExecute reports as the generic failure.
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // Cleared first so that a later pull-to-refresh can start a new load; the spinner is
            // stopped on every outcome.
            loadTask = null;
            pullRefreshLayout.refreshComplete();
            DynamicDetailActivity activity = activityRef.get();
            // Messages are tested in order: "no permission", error code 0, "dynamic not found",
            // then generic. A response with code 0 and the message "no permission" therefore shows
            // the permission toast.
            if (activity != null && (result == null || !result.isSuccess())) { //请求回复列表失败，显示错误消息
                if (result != null) {
                    if ("no permission".equals(result.getMessage())){
                        ToastUtil.showToast(DynamicDetailActivity.this, R.string.circle_no_permission);
                    } else if (result.getErrorCode() == 0){
                        ToastUtil.showToast(DynamicDetailActivity.this, R.string.dynamic_no_exists);
                    } else if ("dynamic not found".equals(result.getMessage())){
                        ToastUtil.showToast(DynamicDetailActivity.this, R.string.dynamic_no_exists);
                    } else {
                        ToastUtil.showToast(activity, R.string.dynamic_failed);
                    }
                }else {
                    ToastUtil.showToast(activity, R.string.dynamic_failed);
                }
            }
        }

        @Override
        protected void onProgressUpdate(CircleDynamic... values) {
            final DynamicDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            CircleDynamic circleDynamic = values[0];
            //设置照片
            headerView.findViewById(R.id.iv).setTag(R.id.iv, circleDynamic.getPhotoUrl());
            // The server copy replaces the local post, so later likes, replies and the back result
            // use the fresh data.
            dynamic = circleDynamic;
            // bindHeader first writes the old replies size into the new post. applyReplies then
            // corrects the count when the server sent a reply list; if it sent none, the old list
            // and count remain.
            bindHeader(true);
            applyReplies(circleDynamic.getReplies(), true);
        }
    }

    @Override
    public void onBackPressed() {
       Intent intent = new Intent();
        intent.putExtra("cloudconstant_key", "modify");
        intent.putExtra("cloudconstant_data", dynamic);
        setResult(android.app.Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_send:
                sendReply();
                break;
            case R.id.et_sendmessage:
                // The scroll to list position 130 is posted 200 ms later rather than done
                // immediately.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(130);//使点击后的视图尽量保留到吧
                    }
                }, 200);
                break;
            case R.id.iv_portrait:
                // Anonymous users are asked to log in instead of opening a profile.
                if (!Session.isLoggedIn(loginAccount)) {
                    AccountFlow.promptLogin(this);
                    return;
                }

                // Tapping one's own portrait opens the personal settings screen; any other
                // author's portrait opens their profile with the post's tag line.
                if (Session.getUserId(loginAccount).equals(dynamic.getUserId())) {
                    startActivity(new Intent(this, PersonalInfoSetActivity.class));
                } else {
                    Navigator.openUserProfile(this, loginAccount, dynamic.getUserId(), dynamic.getTagLine());
                }
                break;

            case R.id.ib_hot:
                // Same guard as hotCheckListener: while a like request is running, further taps
                // are ignored.
                if (!likeInProgress) {
                    likeInProgress = true;
                    new LikeTask().execute();
                }
                break;
            case R.id.iv:

                //保存的URL地址
                if (TextUtils.isEmpty(dynamic.getPhotoUrl())) {
                    return;
                }
                PhotoPreviewActivity.start(this, dynamic.getPhotoUrl());
                break;

            default:
                break;
        }
    }

    private void sendReply(){
        String replymessage = messageInput.getText().toString();
        // Whitespace-only input is ignored. Other input is sent untrimmed.
        if (!TextUtils.isEmpty(replymessage.trim())) {
            ReplyTask replyTask = new ReplyTask(replymessage, null);
            replyTask.execute();
        }
        return;
    }

    private void replaceReplies(List<CircleDynamicReply> circleDynamicReplies) {
        applyReplies(circleDynamicReplies, false);
    }


    //用新的回复列表替换当前列表，并刷新头部
    private void applyReplies(List<CircleDynamicReply> circleDynamicReplies, boolean bind) {
        if (circleDynamicReplies != null) {
            replies.clear();
            replies.addAll(circleDynamicReplies);
            adapter.notifyDataSetChanged();
            bindHeader(bind);
        }
    }
    /**
     * Fires on user toggles only, because binds detach it. If a like is already running, the
     * toggle is not sent, and the box keeps its toggled look until bindHeader(true) resets it from
     * the post.
     */
    private final CompoundButton.OnCheckedChangeListener hotCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (!likeInProgress) {
                likeInProgress = true;
                new LikeTask().execute();
            }
        }
    };
    private int scrollPosition = 0;
    private boolean flag = false;

    /**
     * Set on the main thread before a LikeTask starts and cleared in its result handler, so only
     * one like request is in flight.
     */
    private boolean likeInProgress = false;

    private class LikeTask extends AsyncTask<Void, Void, ApiResult> {
        @Override
        protected ApiResult doInBackground(Void... params) {
            // Runs on AsyncTask's default executor, not the ThreadPools executor used by the load
            // tasks.
            return requestLike(params);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            applyLikeResult(apiResult);
        }

        protected ApiResult requestLike(Void... voids) {
            String userId = Session.getUserId(loginAccount);
            // Sends the opposite of the current praised state: liking when not praised, unliking
            // when praised.
            return DynamicApi.praiseDynamic(DynamicDetailActivity.this, userId, circleInfo.getCircleId(), dynamic.getPhotoId(), !dynamic.isUserPraised());
        }

        protected void applyLikeResult(ApiResult apiResult) {
            likeInProgress = false;
            if (apiResult != null && apiResult.isSuccess()) {
                int value;
                // Local state changes only after the server accepts. For example, a post at 7
                // likes and not praised becomes praised with 8; pressing again returns it to 7.
                if  (dynamic.isUserPraised()) {
                    dynamic.setUserPraised(false);
                    value = dynamic.getPraiseCount() - 1;
                } else {
                    dynamic.setUserPraised(true);
                    value = dynamic.getPraiseCount() + 1;
                }
                dynamic.setPraiseCount(value);
                bindHeader(true);
            }
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleBarView, View button, int buttonId) {
        // buttonId 1 is the remove button and asks for confirmation before deleting the post;
        // buttonId 0 behaves like the back key.
        if (buttonId == 1) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(getString(R.string.sure_to_delete_photo));
            builder.setMessage("");
            builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(ConfirmDialog dialog2) {
                    dialog2.dismiss();
                    DeleteTask task = new DeleteTask();
                    task.execute();
                }
            });
            builder.show();
        } else if (buttonId == 0) {
            onBackPressed();
        }
    }

    private class DeleteTask extends BaseTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRemoval();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Object result from BaseTask is cast back to the ApiResult returned by
            // fetchRemoval.
            applyDeleteResult((ApiResult) o);
        }

        protected ApiResult fetchRemoval(Void... voids) {
            String userId = Session.getUserId(loginAccount);
            return DynamicApi.deleteDynamic(DynamicDetailActivity.this, userId, circleInfo.getAlbumId(), circleInfo.getCircleId(),  dynamic.getPhotoId());
        }

        protected void applyDeleteResult(ApiResult apiResult) {
            // BaseTask's own post-execute handling runs before the result is examined.
            super.onPostExecute(apiResult);
            // On success the post is returned under "remove" and the screen closes. Error code 0
            // shows the already-deleted message, and other failures, including a null result, show
            // a generic failure.
            if (apiResult != null && apiResult.isSuccess()) { 
                Intent update = new Intent();
                update.putExtra("cloudconstant_key", "remove");
                update.putExtra("cloudconstant_data", dynamic);
                setResult(RESULT_OK, update);
                finish();
            } else {
            	if(apiResult != null && apiResult.getErrorCode()==0){
            		 ToastUtil.showToast(DynamicDetailActivity.this, R.string.be_del_dynamic);
            	}else{
            		 ToastUtil.showToast(DynamicDetailActivity.this, R.string.operation_fail);
            	}
               
            }
        }

        public DeleteTask() {
            super(DynamicDetailActivity.this);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows have no data item, so a long press on either header gives null and does
        // nothing.
        CircleDynamicReply reply = (CircleDynamicReply) parent.getItemAtPosition(position);
        if (reply != null) {
            String userId = Session.getUserId(loginAccount);
            // Only the reply's own author is offered deletion; the dialog cannot be cancelled,
            // only confirmed or dismissed through its buttons.
            if (userId != null && userId.equals(reply.getReplyUser())) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setTitle(this.getString(R.string.delete_config));
                builder.getDialog().setCancelEnabled(false);
                builder.setMessage("");
                builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog2) {
                        dialog2.dismiss();
                        ReplyTask task = new ReplyTask(null, reply.getReplyId());
                        task.execute();
                    }
                });
                builder.show();
            }
        }
        // Returns false, so the long press is not consumed and a normal click may follow.
        return false;
    }
    /**
     * 发送或删除回复
     */
    private class ReplyTask extends BaseTask {

        private final String content;
        private final String replyId;
        public ReplyTask(String content, String replyId) {
            super(DynamicDetailActivity.this);
            this.content = content;
            this.replyId = replyId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendReply();
        }

        @Override
        protected void onPostExecute(Object o) {
            applyReplyResult((ApiResult) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishReplies((List<CircleDynamicReply>[])values);
        }

        protected ApiResult sendReply(Void... voids) {
            ApiResult result = null;
            String userId = Session.getUserId(loginAccount); //获取用户id

            if (content != null) {
                result = DynamicApi.addReply(DynamicDetailActivity.this, userId, dynamic.getPhotoId(), circleInfo.getCircleId(), circleInfo.getName(), content);
                // After a successful add, the reply list is fetched again and published, so the
                // new reply appears in the server's order. The add result, not the list result, is
                // what gets returned.
                if (result != null && result.isSuccess()) {//发送成功
                    //刷新下回复列表
                    ApiResult listResult = DynamicApi.getReplyListPage(DynamicDetailActivity.this, userId, dynamic.getPhotoId());
                    if (listResult != null && listResult.isSuccess()) {
                        List<CircleDynamicReply> replyList = (List<CircleDynamicReply>)listResult.getData();
                        // Wrapped in an array because publishProgress takes varargs;
                        // publishReplies unwraps element 0.
                        publishProgress(new List[]{replyList});
                    }
                }
            }else {
                result = DynamicApi.deleteReply(DynamicDetailActivity.this, userId, replyId);
            }

            return result;
        }

        protected void  publishReplies(List<CircleDynamicReply>... values) {
            List<CircleDynamicReply> data = values[0];
            // Replaces all replies and rebinds only the counts, then scrolls the list after 200
            // ms.
            replaceReplies(data);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(130);//使点击后的视图尽量保留到吧
                }
            }, 200);
        }

        protected void applyReplyResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);
            if (apiResult != null && apiResult.isSuccess()) {//回复成功
                // A delete is applied locally by removing the row and refreshing the counts. An
                // add has already refreshed the list through progress, so only the input box is
                // cleared.
                if (content == null) {
                    adapter.removeReply(replyId);
                    bindHeader(false);
                } else {
                    messageInput.setText("");
                }
            } else if (apiResult!= null && "no permission".equals(apiResult.getMessage())) {
                ToastUtil.showToast(DynamicDetailActivity.this, R.string.circle_no_permission);
            } else if (apiResult!= null && apiResult.getErrorCode() == 0){
                ToastUtil.showToast(DynamicDetailActivity.this, R.string.dynamic_no_exists);
            } else if (apiResult!= null && "dynamic not found".equals(apiResult.getMessage())){
                ToastUtil.showToast(DynamicDetailActivity.this, R.string.dynamic_no_exists);
            }
            else {
                // All other failures, including a null result, go to ApiClient.showResultError.
                ApiClient.showResultError(DynamicDetailActivity.this, apiResult);
            }
        }
    }

    //加载某个圈子的所有成员
    class MemberLoadTask extends AsyncTask<Void, CircleMemberPageListEntry, ApiResult> {
        private final SettingsApi session;
        private final DynamicDetailActivity activity;
        private final CircleInfo circleInfo;

        public MemberLoadTask(DynamicDetailActivity activity, SettingsApi session, CircleInfo circleInfo) {
            this.activity = activity;
            this.circleInfo = circleInfo;
            this.session = session;
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            return fetchMembers(voids);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            applyMembersResult(apiResult);
        }

        @Override
        protected void onProgressUpdate(CircleMemberPageListEntry[] values) {
            publishMembers(values);
        }

        protected void publishMembers(CircleMemberPageListEntry... values) {
            super.onProgressUpdate(values);
            // The published page is applied on the main thread; element 0 is the only one ever
            // published.
            applyMemberPage(values[0]);
        }

        protected void applyMembersResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);
        }

        protected ApiResult fetchMembers(Void... voids) {
            ApiResult result;
            // The page size is the member count, but never below 50, so one request covers the
            // whole circle; for example, 30 members gives 50 and 120 gives 120.
            int pageSize = circleInfo.getMemberCount() > 50 ? circleInfo.getMemberCount() : 50;
            result = CircleApi.getCircleMembers(activity, circleInfo.getCircleId(), 1, pageSize);
            if (result != null && result.isSuccess()) {
                final CircleMemberPageListEntry entry = (CircleMemberPageListEntry) result.getData();
                if (entry.getMembers() != null) {
                    // Members are sorted with the founder's id before being published, so the list
                    // keeps the order CircleMemberUtils gives.
                    CircleMemberUtils.sortMembers(circleInfo.getFounderId(), entry.getMembers());
                }
                // Published even when the page has no members; applyMemberPage ignores a null
                // list.
                publishProgress(entry);
                if (entry.getMembers() !=null) {
                    String userId = Session.getUserId(session);
                    // The list is stored locally only when the current user belongs to the circle.
                    // The store runs on a separate plain thread so that this task can return
                    // without waiting for it.
                    if (userId != null && CircleMemberUtils.isCircleMember(userId, circleInfo, entry.getMembers())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The user id is read again inside the thread, at write time,
                                // rather than taken from the check above.
                                String currentUserId = Session.getUserId(session);
                                CircleMemberDao.syncMembers(activity, currentUserId, circleInfo.getCircleId(), entry.getMembers());
                            }
                        }).start();
                    }
                }
            }
            return result;
        }
    }

    private long lastRefreshTime = 0;
}
