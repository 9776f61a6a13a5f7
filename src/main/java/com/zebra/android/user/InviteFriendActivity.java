/*
 * Shows the invite screen: the user's portrait, the experience earned from invitations, a list of
 * invited users and a share button. Paging runs through ListActivityBase. loadInBackground fetches
 * pages by last id, and onProgress passes each page to applyPage, which updates the header and
 * appends entries capped at PAGE_SIZE. The share link and text are cached per user in account
 * settings, so they show at once while loadShareInfo fetches new values. The list, the last page
 * and the share values are saved with the instance state, so recreation neither refetches nor
 * resets them.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.InvitedList;
import com.zebra.android.bo.InvitedPageListEntry;
import com.zebra.android.bo.User;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.ui.base.ListActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.paoyou.R;

import app.api.LevelApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import app.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * description：邀好友页面
 */

public class InviteFriendActivity extends ListActivityBase implements View.OnClickListener {


    /**
     * The adapter holds this same list object, so changes show after notifyDataSetChanged.
     * applyPage keeps it at no more than PAGE_SIZE entries.
     */
    private final List<InvitedList> invitedList = new ArrayList<>();
    private final Handler handler = new Handler();
    private static final int PAGE_SIZE = 10;
    private SettingsApi account;
    /**
     * Last page received. It supplies the last id for the next request, the has-next flag and the
     * experience shown in the header.
     */
    private InvitedPageListEntry pageEntry;
    private InvitedListAdapter adapter;
    /**
     * These keys are prefixed to the user id, so each user's share values are cached separately.
     * For example, user id 42 gives "share_url42".
     */
    private static final String SHARE_URL_KEY = "share_url";
    private static final String SHARE_CONTENT_KEY = "share_content";
    private String shareContent;
    private String shareUrl;
    private ImageView portrait;
    private TextView expText;
    private Button inviteButton;
    private View inviteTextLayout;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = Navigator.getSession(this);
        // user must be non-null here, since its id builds the cache keys and initViews reads its
        // icon URL.
        user = Session.getUser(account);
        if (savedInstanceState != null) {
            pageEntry = (InvitedPageListEntry) savedInstanceState.getParcelable("state_data");
            ArrayList<InvitedList> invitedLists = savedInstanceState.getParcelableArrayList("state_listdata");
            if (invitedLists != null) {
                invitedList.addAll(invitedLists);
            }
            shareUrl = savedInstanceState.getString("state_data1");
            shareContent = savedInstanceState.getString("state_data2");
        } else {
            // On a fresh start, the cached values are used at once, and loadShareInfo replaces
            // them when the request succeeds.
            shareUrl = account.getCustomSetting(SHARE_URL_KEY + user.getUserId());
            shareContent = account.getCustomSetting(SHARE_CONTENT_KEY + user.getUserId());
            loadShareInfo();
        }
        // Views are set up after the state is restored, and the first page is requested only on a
        // fresh start. A recreated activity shows its saved list instead.
        initViews(savedInstanceState);
        if (savedInstanceState == null) {
            requestPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pageEntry != null) {
            outState.putParcelable("state_data", pageEntry);
        }
        if (!invitedList.isEmpty()) {
            // The cast holds because the field is always created as an ArrayList.
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) invitedList);
        }
        if (shareUrl != null) {
            outState.putString("state_data1", shareUrl);
        }
        if (shareContent != null) {
            outState.putString("state_data2", shareContent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invite_friend;
    }

    @Override
    protected boolean isListEmpty() {
        return invitedList.isEmpty();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        inviteTextLayout = findViewById(R.id.ll_invite_text);
        // Hidden until updateHeader sees a page with at least one invited entry.
        inviteTextLayout.setVisibility(View.GONE);
        portrait = (ImageView) findViewById(R.id.iv_portrait);
        ImageDisplayHelper.displayBorderedPortrait(this, portrait, user.getUserIconUrl());
        expText = (TextView) findViewById(R.id.tv_exp);
        inviteButton = (Button) findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        adapter = new InvitedListAdapter(this, invitedList);
        listView.setAdapter(adapter);
    }


    private void updateHeader() {
        // Once shown, this text is never hidden again by later pages.
        if (pageEntry.getInvitedList() != null && !pageEntry.getInvitedList().isEmpty()) {
            inviteTextLayout.setVisibility(View.VISIBLE);
        }
        // For example, an experience value of 30 shows as "+30".
        expText.setText("+" + pageEntry.getInvitedExp());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_invite:
                // Sharing starts only when the user is signed in and both share values are
                // non-empty; otherwise the tap does nothing.
                if (SystemAccountUtils.isSignedOut() || TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(shareContent)) {

                } else {
                    SharePlatformActivity.shareWithOptions(this, null, shareContent, shareUrl, null, null, false, true);
                }
                break;
        }
    }

    @Override
    protected int getNextPage() {
        // Returns 2 while the last page reports more entries, otherwise -1. The number itself is
        // not passed on, because loadInBackground pages by last id instead.
        return pageEntry != null && pageEntry.getHasNext() ? 2 : -1;
    }

    /**
     * pageNo is not used: every page replaces pageEntry, refreshes the header and is appended to
     * the list.
     */
    private void applyPage(int pageNo, InvitedPageListEntry page) {
        if (page != null) {
            pageEntry = page;
            updateHeader();
            if (page.getInvitedList() != null) {
                invitedList.addAll(page.getInvitedList());
                // only the first PAGE_SIZE entries are shown
                while (invitedList.size() > PAGE_SIZE) {
                    // For example, 10 held entries plus 10 new ones make 20, and this loop removes
                    // the last 10, so the earlier entries stay.
                    invitedList.remove(invitedList.size() - 1);
                }
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    protected void onProgress(int pageNo, Object... values) {
        applyPage(pageNo, (InvitedPageListEntry) values[0]);
    }


    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int pageNo, boolean refresh) {
        // Sends the last id of the previous page as the paging point, or 0 before any page, and
        // asks for PAGE_SIZE entries.
        ApiResult result = LevelApi.getInvitedList(this, Session.getUserId(account), pageEntry != null ? pageEntry.getLastId() :
                0, PAGE_SIZE);
        if (result != null && result.isSuccess()) {
            // The data goes to runner.run only on success, and onProgress reads it back as
            // values[0]. The result is returned either way.
            runner.run(result.getData());
        }
        return result;
    }

    @Override
    protected void onDataLoaded(ApiResult result) {
        if (result != null && !result.isSuccess()) {

        }
    }

    public void loadShareInfo() {
        String userId = Session.getUserId(account);
        LevelApi.requestInvitedUrl(this, handler, new ResultCallback() {

            @Override
            public void onResult(ApiResult result) {
                if (result != null && result.isSuccess()) {
                    // The result is expected to be a list with the link at index 0 and the text at
                    // index 1.
                    List<String> shareInfo = (ArrayList<String>) result.getData();
                    shareUrl = shareInfo.get(0);
                    shareContent = shareInfo.get(1);
                    // Only non-empty values are cached, but both fields take whatever the request
                    // returned.
                    if (!TextUtils.isEmpty(shareUrl)) {
                        account.setCustomSetting(SHARE_URL_KEY + user.getUserId(), shareUrl);
                    }
                    if (!TextUtils.isEmpty(shareContent)) {
                        account.setCustomSetting(SHARE_CONTENT_KEY + user.getUserId(), shareContent);
                    }

                }
            }
        }, userId);
    }

    private static class InvitedListAdapter extends BaseAdapter {

        /**
         * The same list the activity fills, so no copy is made here.
         */
        private final List<InvitedList> items;
        private Activity context;

        public InvitedListAdapter(Activity context, List<InvitedList> items) {
            this.items = items;
            this.context = context;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InvitedViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_invite_log, null);
                viewHolder = new InvitedViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (InvitedViewHolder) convertView.getTag();
            }
            InvitedList invited = items.get(position);
            viewHolder.nameView.setText(invited.getUserName());
            // Date takes milliseconds since the epoch, so getTime is treated as a millisecond
            // timestamp.
            Date date = new Date(invited.getTime());
            viewHolder.dateView.setText(DateFormatUtil.formatDateTime(date));
            return convertView;
        }

        static class InvitedViewHolder {

            private TextView nameView;
            private TextView dateView;

            public InvitedViewHolder(View view) {
                this.nameView = (TextView) view.findViewById(R.id.tv_name);
                this.dateView = (TextView) view.findViewById(R.id.tv_date);
            }

        }

    }

}
