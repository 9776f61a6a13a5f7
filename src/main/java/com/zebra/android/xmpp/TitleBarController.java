/*
 * Controls the bar shown in a chat with someone who is not a friend, in one of two states chosen
 * by strangerMode. In the stranger state the left button offers blocking and the right opens the
 * friend-request screen. In the request state they deny or accept a pending request. Deny and
 * accept each run a background task against FriendApi and clear the stored verify messages. Accept
 * also updates the local contact and, on success, sends an "#Accept#" verify message back.
 * setUserInfo must be called before any click, since every action uses userId and the request
 * screen also uses nickName.
 */
package com.zebra.android.xmpp;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.api.FriendApi;
import app.data.session.ContactSyncer;
import app.data.session.FriendActions;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

class TitleBarController implements View.OnClickListener, FriendActions.IdCallback {

    /**
     * Request code passed when the friend-request screen is started for a result.
     */
    public static final int REQUEST_CODE = 1002;

    private final ChatActivity activity;
    private final ChatActivityHelper chatListener;
    private final SettingsApi session;

    private View strangerLayout;
    private TextView rightButton;
    private TextView leftButton;
    private TextView tipView;

    private String nickName;
    private String userId;

    /**
     * Decides what both buttons do. It starts true, showStrangerState sets it true and
     * showRequestState sets it false.
     */
    private boolean strangerMode = true;
    private String selfId;

    public TitleBarController(ChatActivity activity, SettingsApi session, ChatActivityHelper chatUiListener, String selfId) {
        this.activity = activity;
        this.chatListener = chatUiListener;
        this.session = session;

        strangerLayout = activity.findViewById(R.id.ll_stranger_sel);
        rightButton = (TextView) activity.findViewById(R.id.tv_right);
        rightButton.setOnClickListener(this);
        leftButton = (TextView) activity.findViewById(R.id.tv_left);
        leftButton.setOnClickListener(this);
        tipView = (TextView) activity.findViewById(R.id.tv_friend_tip);
        this.selfId = selfId;
    }

    public void setUserInfo(String nickName, String oppId) {
        this.nickName = nickName;
        this.userId = oppId;
    }

    public void showStrangerState() {
        strangerMode = true;
        tipView.setVisibility(View.GONE);
        strangerLayout.setVisibility(View.VISIBLE);
        leftButton.setText(activity.getString(R.string.block_opp));
        leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shield, 0, 0, 0);

        rightButton.setText(activity.getString(R.string.add));
        rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_af, 0, 0, 0);
    }

    /**
     * When oppPhone is empty, the tip uses the format that takes only the name.
     */
    public void showRequestState(String oppName, String oppPhone) {
        strangerMode = false;
        strangerLayout.setVisibility(View.VISIBLE);
        tipView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(oppPhone)) {
            tipView.setText(activity.getString(R.string.frend_request_ing2, oppName, oppPhone));
        } else {
            tipView.setText(activity.getString(R.string.frend_request_ing, oppName));
        }
        leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_refuse, 0, 0, 0);
        leftButton.setText(activity.getString(R.string.deny));
        rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_accept, 0, 0, 0);
        rightButton.setText(activity.getString(R.string.accept));
    }

    public void showLayout() {
        strangerLayout.setVisibility(View.VISIBLE);
    }

    public void hideLayout() {
        strangerLayout.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
    }

    /**
     * The same two buttons change meaning with strangerMode: block/add when true, deny/accept when
     * false.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (strangerMode) {
            if (viewId == R.id.tv_left) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(activity.getString(R.string.block_tip));
                builder.useDefaultButtons();
                builder.setTitle("");
                ConfirmDialog dialog = builder.create();
                // The block runs only on confirm: an AddFriendTask with the flag true and this
                // controller as callback, which answers in onResult.
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        FriendActions.AddFriendTask task = new FriendActions.AddFriendTask(activity,
                                session, userId, true, TitleBarController.this);
                        task.execute();
                    }
                });
            } else if (viewId == R.id.tv_right) {
                Navigator.startFriendRequestForResult(activity, userId, nickName, true, REQUEST_CODE);
            }
        } else {
            if (viewId == R.id.tv_left) {
                // The deny message is sent and the bar updated right away, without waiting for
                // DenyRequestTask. The bar returns to stranger mode when the cached contact is
                // missing or has relation 1, and hides otherwise.
                chatListener.sendVerifyMessage("", "#Deny#", false);
                new DenyRequestTask().execute();
                ContactUser u = UserCache.getContact(activity, session, userId);
                if (u == null || u.getRelation() == 1) {
                    showStrangerState();
                } else {
                    hideLayout();
                }
            } else if (viewId == R.id.tv_right) {
                new AcceptRequestTask().execute();
            }
        }
    }

    /**
     * Only the `blocked` flag is used. A successful block shows the success toast and closes the
     * chat screen, and any other result shows the failure toast.
     */
    @Override
    public void onResult(String result, boolean success, boolean blocked) {
        if (!blocked) {
            ToastUtil.show(activity, R.string.block_fail);
        } else {
            ToastUtil.show(activity, R.string.block_success);
            activity.finish();
        }
    }

    /**
     * Rejects the request on a background thread. The server's message is passed through
     * publishProgress only on success, and the stored verify messages are deleted even when the
     * call fails or returns null.
     */
    private class DenyRequestTask extends BaseTask<Void, String, ApiResult> {

        public DenyRequestTask() {
            super(activity);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = FriendApi.rejectBuddyRequest(activity, selfId, userId);
            if (result != null && result.isSuccess()) {
                publishProgress(result.getMessage());
            }
            ChatMessageStore.deleteVerifyMessagesCounted(activity, selfId, userId);
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String message = values[0];
            if (!TextUtils.isEmpty(message)) {
                ToastUtil.show(activity, message);
            }
        }
    }

    /**
     * Accepts the request. On success it marks the contact as a friend in the DAO, sets the cached
     * contact's relation to 0 and resyncs its status. On failure it publishes the server message
     * for a toast. A null result skips all of this, including deleting the verify messages.
     */
    private class AcceptRequestTask extends BaseTask<Void, String, ApiResult> {

        public AcceptRequestTask() {
            super(activity);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = FriendApi.acceptBuddyRequest(activity, selfId, userId);
            if (result != null) {
                if (result.isSuccess()) {
                    UserContactDao.markAsFriend(activity, selfId, userId);
                    ContactUser contact = UserCache.getContact(activity, session, userId);
                    if (contact != null) {
                        contact.setRelation(0);
                    }
                    ContactSyncer.updateContactStatus(activity, session, userId);
                } else {
                    publishProgress(result.getMessage());
                }
                ChatMessageStore.deleteVerifyMessagesCounted(activity, selfId, userId);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String message = values[0];
            // A failure with an empty server message falls back to the generic accept-failed text.
            if (TextUtils.isEmpty(message)) {
                ToastUtil.show(activity, R.string.accept_friend_fail);
            } else {
                ToastUtil.show(activity, message);
            }
        }

        /**
         * The bar hides whatever the result. "#Accept#" is sent only when the accept succeeded.
         */
        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            hideLayout();
            if (result != null && result.isSuccess()) {
                chatListener.sendVerifyMessage("", "#Accept#", true);
            }
        }
    }
}
