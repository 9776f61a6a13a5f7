/*
 * Lists a circle's members. The founder can remove members, and the founder, or a member when the
 * circle allows it, can add them. The list starts from the members carried by the circle in the
 * intent, or from saved state. loadInBackground then fetches every member in one request, sorts
 * them by founder, and delivers them to onProgress through runner.run. When the user is a member
 * it also stores them through CircleMemberDao on a separate thread. Additions and removals set the
 * changed flag, which makes leaving return RESULT_OK.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.CircleMemberPageListEntry;
import com.zebra.android.data.user.CircleMemberDao;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.user.MyFriendChooseActivity;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.CircleApi;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class CircleMemberListActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TopTitleView.OnTopTitleViewClickListener, CircleActions.MemberCallback {

    private static final int REQUEST_ADD_MEMBER = 1;

    private SettingsApi session;

    private CircleInfo circleInfo;

    private List<CircleMember> members = new ArrayList<>();

    private CircleMemberAdapter adapter;

    /**
     * Set after a member is added or removed; kept across recreation and decides whether leaving
     * reports RESULT_OK.
     */
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);

        circleInfo = getIntent().getParcelableExtra("cloudconstant_circleInfo");
        // Without a circle there is nothing to show, so the activity ends before any view setup or
        // load.
        if (circleInfo == null) {
            finish();
            return;
        }

        if (savedInstanceState != null) {
            changed = savedInstanceState.getBoolean("state_state1");
            ArrayList<CircleMember> dataList = savedInstanceState.getParcelableArrayList("state_data");
            if (dataList != null) {
                members.addAll(dataList);
            }
        } else {
            // Members embedded in the circle are shown until the full list arrives.
            if (circleInfo != null && circleInfo.getMembers() != null) {
                members.addAll(circleInfo.getMembers());
            }
        }

        initViews(savedInstanceState);

        if (savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("state_state1", changed);

        if (!members.isEmpty()) {
            outState.putParcelableArrayList("state_data",
                    (ArrayList<? extends Parcelable>) members);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        TopTitleView titleView = (TopTitleView) findView(R.id.title_bar);
        titleView.setTitle(getString(R.string.circle_member));
        titleView.setTopTitleViewClickListener(this);
        titleView.hideRightButtons();

        // 添加按钮
        if (Session.isLoggedIn(session)) {
            String userId = Session.getUserId(session);
            if (circleInfo.getFounderId().equals(userId)) {
                // 如果是圈主，添加按钮
                titleView.setRightButtonDrawable(R.drawable.jia);
            } else {
                if (circleInfo.isMember()) {
                    if (circleInfo.isAllowAddMember()) {
                        titleView.setRightButtonDrawable(R.drawable.jia);
                    } else {
                        titleView.hideRightButtons();
                    }
                } else {
                    titleView.hideRightButtons();
                }
            }
        }
    }

    @Override
    protected void onListViewReady(ListView listView) {
        adapter = new CircleMemberAdapter(this, session, members, circleInfo.getFounderId());
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return members.isEmpty();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than through the default back handling, after reporting
        // RESULT_OK when members changed.
        if (changed) {
            setResult(RESULT_OK);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_MEMBER && resultCode == RESULT_OK) {
            // 添加成员数据
            loadPage(1, true);
            changed = true;
        }
    }

    @Override
    protected void onResult(ApiResult result) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CircleMember member = (CircleMember) parent.getItemAtPosition(position);
        String userId = member.getMemberId();
        Navigator.openUserProfile(this, session, userId, member.getMemberName());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 移除成员
        if (Session.isLoggedIn(session)) {
            final CircleMember member = (CircleMember) parent.getItemAtPosition(position);
            String userId = Session.getUserId(session);
            // Only the founder may remove members, and never themself; the long press is consumed
            // in every case, even when no dialog opens.
            if (userId.equals(circleInfo.getFounderId()) && !userId.equals(member.getMemberId())) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setMessage(getString(R.string.circle_member_del));
                builder.showButtons();
                builder.setTitle("");
                ConfirmDialog dialog2 = builder.show();
                dialog2.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        CircleActions action = new CircleActions(CircleMemberListActivity.this, session);
                        // The outcome comes back through onMemberResult, because this activity is
                        // passed as the MemberCallback.
                        action.updateMember(CircleMemberListActivity.this, circleInfo.getCircleId(), member, CircleMemberListActivity.this);
                    }
                });
            }
        }
        return true;
    }

    @Override
    public void onTopTitleClick(TopTitleView view, View target, int index) {
        if (index == 0) {
            if (changed) {
                setResult(RESULT_OK);
            }
            finish();
        } else if (index == 1) {
            // 添加成员
            if (circleInfo.getMaxCountFlag() ==1) {
                Intent intent = new Intent(this, MyFriendChooseActivity.class);
                intent.putExtra("cloudconstant_circleInfo", circleInfo);
                intent.putParcelableArrayListExtra("cloudconstant_data",
                        (ArrayList<? extends Parcelable>) members);
                startActivityForResult(intent, REQUEST_ADD_MEMBER);
            } else {
                ToastUtil.show(this,R.string.circle_send_fail);
            }
        }
    }

    @Override
    public void onMemberResult(CircleMember member, boolean succeed) {
        if (succeed) {
            // 删除
            members.remove(member);
            if (circleInfo.getMembers() != null) {
                circleInfo.getMembers().remove(member);
            }
            adapter.notifyDataSetChanged();
            changed = true;
        }
    }


    /**
     * Replaces the whole list; a null member list in the entry leaves it empty.
     */
    private void updateMembers(CircleMemberPageListEntry entry) {
        members.clear();
        if (entry.getMembers() != null) {
            members.addAll(entry.getMembers());
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onProgress(int page, Object param, Object... progress) {
        // A delivery with no progress values only redraws the rows, which is how the contact merge
        // at the end of loadInBackground refreshes the list.
        if (progress.length > 0) {
            updateMembers((CircleMemberPageListEntry) progress[0]);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int pageIndex, boolean isRefresh, Object param) {
        // 一次性加载所有的成员
        int pageSize = 50;
        if (circleInfo.getMemberCount() > pageSize) {
            pageSize = circleInfo.getMemberCount();
        }
        final ApiResult result = CircleApi.getCircleMembers(this, circleInfo.getCircleId(), 1, pageSize);
        if (result != null && result.isSuccess()) {
            final CircleMemberPageListEntry entry = (CircleMemberPageListEntry) result.getData();
            if (entry.getMembers() != null) {
                // Sorted with the founder id before delivery, so the adapter receives the final
                // order.
                CircleMemberUtils.sortMembers(circleInfo.getFounderId(), entry.getMembers());
            }
            runner.run(entry);


            if (entry.getMembers() != null) {
                final String userId = Session.getUserId(session);
                // Members are stored locally only when the signed-in user is among them, and the
                // write runs on its own thread, apart from this load.
                if (userId != null && CircleMemberUtils.isCircleMember(userId, circleInfo, entry.getMembers())) {
                     new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String userId = Session.getUserId(session);
                            CircleMemberDao.syncMembers(CircleMemberListActivity.this, userId,
                                    circleInfo.getCircleId(), entry.getMembers());
                        }
                    }).start();
                }
            }
        }

        // For a signed-in user, contacts are merged after the member load, and a successful merge
        // triggers an empty runner.run that onProgress treats as a redraw.
        if (Session.getUserId(session) != null) {
            ApiResult contactResult = ContactSyncer.mergeContacts(this, this.session, null);

            // 通知更新与更新列表
            if (contactResult != null && contactResult.isSuccess()) {
                runner.run();
            }
        }
        // The member request's result is returned whatever the contact merge did; onResult ignores
        // it.
        return result;
    }
}
