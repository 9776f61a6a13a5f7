/*
 * Carries out friend operations for the signed-in user: loading a profile, blocking or unblocking,
 * and deleting a friend. Each task calls FriendApi or AccountApi in the background and then
 * updates UserContactDao, BlockedUserStore and UserCache. The block and delete tasks also re-run
 * ContactSyncer.mergeContacts so the stored friend list follows the server. Results reach the
 * caller through the small callback interfaces, invoked from onPostExecute on the main thread.
 */
package app.data.session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.api.AccountApi;
import app.api.FriendApi;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.BlockedUserStore;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.paoyou.R;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.List;

public class FriendActions {
    /**
     * Starts LoadContactUserTask; the callback receives the user, or a failure, on the main
     * thread.
     */
    public static void fetchContactUser(Context context, SettingsApi session, String userId, ContactUserCallback callback) {
        new LoadContactUserTask(context, session, userId, callback).execute(new Void[0]);
    }

    /**
     * Returns a locally stored contact when one exists, wrapped in a new ApiResult with the
     * message success; otherwise it asks the server. A user from the server is wrapped as a
     * ContactUser with relation 1 and, when someone is signed in, stored in the database and the
     * cache. With no signed-in user the local lookup and the store are skipped, but the server is
     * still asked.
     */
    public static ApiResult loadContactUser(Context context, SettingsApi session, String userId) {
        String currentUserId = Session.getUserId(session);
        ApiResult result;
        ContactUser contactUser;
        if(currentUserId != null) {
            contactUser = UserContactDao.findUserById(context, currentUserId, userId);
            if(contactUser != null) {
                UserCache.cacheContact(context, session, contactUser);
                result = new ApiResult();
                result.setMessage("success");
                result.setData(contactUser);
                return result;
            }
        }

        result = AccountApi.getUserInfo(context, currentUserId, userId);
        if(result != null && result.isSuccess()) {
            User user = (User)result.getData();
            // On success the User in the data is replaced by a ContactUser, so callers cast the
            // data to ContactUser.
            result.setData(null);
            contactUser = new ContactUser(user);
            if(currentUserId != null) {
                contactUser.setRelation(1);
                UserContactDao.upsertUser(context, currentUserId, contactUser);
                UserCache.cacheContact(context, session, contactUser);
            }

            result.setData(contactUser);
        }

        return result;
    }

    /**
     * Receives the outcome of a block task created with a User; block echoes the requested action.
     */
    public interface UserCallback {
        void onResult(User user, boolean block, boolean success);
    }

    /**
     * Background task that calls updateBlacklist. With block true it records a block and
     * marks the contact removed; with false it removes the block. Exactly one callback is set,
     * chosen by the constructor.
     */
    public static class AddFriendTask extends BaseTask {
        private final Activity activity;
        private final SettingsApi session;
        private final boolean block;
        /**
         * The User constructor takes this id from user.getUserId(), so user must not be null
         * there.
         */
        private String userId;
        /**
         * Set only by the User constructor; when present it is saved as the block record without a
         * database lookup.
         */
        private User user;
        private UserCallback userCallback;
        private IdCallback idCallback;

        public AddFriendTask(Activity activity, SettingsApi session, String userId, boolean block, IdCallback idCallback) {
            super(activity);
            this.activity = activity;
            this.session = session;
            this.userId = userId;
            this.block = block;
            this.idCallback = idCallback;
        }

        public AddFriendTask(Activity activity, SettingsApi session, User user, boolean block, UserCallback userCallback) {
            super(activity);
            this.activity = activity;
            this.session = session;
            this.userId = user.getUserId();
            this.user = user;
            this.block = block;
            this.userCallback = userCallback;
        }

        /**
         * Blocking stores the fullest record available: the given User, else the friend found in
         * the database, else only the id. The friend is then marked removed in the database, and
         * the cached contact is set to relation 1; unblocking only removes the local block. All of
         * this, plus the friend-list merge and the friend-name refresh, runs only after a
         * successful server call and before the task ends.
         */
        protected ApiResult addFriendInBackground(Void... params) {
            String currentUserId = Session.getUserId(this.session);
            ApiResult result = FriendApi.updateBlacklist(this.activity, currentUserId, this.userId, this.block);
            if(result != null && result.isSuccess()) {
                ContactUser contactUser;
                if(this.block) {
                    if(this.user != null) {
                        BlockedUserStore.saveBlock(this.activity, currentUserId, this.user);
                    } else {
                        contactUser = UserContactDao.findFriendByUserId(this.activity, currentUserId, this.userId);
                        if(contactUser != null) {
                            BlockedUserStore.saveBlock(this.activity, currentUserId, contactUser.getUser());
                        } else {
                            BlockedUserStore.addBlock(this.activity, currentUserId, this.userId);
                        }
                    }

                    UserContactDao.markAsRemoved(this.activity, currentUserId, this.userId);
                    contactUser = UserCache.getContact(this.activity, this.session, this.userId);
                    if(contactUser != null) {
                        contactUser.setRelation(1);
                    }
                } else {
                    BlockedUserStore.removeBlock(this.activity, currentUserId, this.userId);
                }

                ContactSyncer.mergeContacts(this.activity, this.session, null);
                UserCache.getFriendNames(this.activity, this.session);
            }

            return result;
        }

        /**
         * userCallback is used only together with user, which only the User constructor sets;
         * otherwise idCallback is used.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            boolean success = false;
            if(this.userCallback != null && this.user != null) {
                if(result != null && ((ApiResult)result).isSuccess()) {
                    success = true;
                }

                this.userCallback.onResult(this.user, this.block, success);
            } else if(this.idCallback != null) {
                if(result != null && ((ApiResult)result).isSuccess()) {
                    success = true;
                }

                this.idCallback.onResult(this.userId, this.block, success);
            }

            // Posted only on success, after the callback, carrying the block flag.
            if(result != null && ((ApiResult)result).isSuccess()) {
                EventPoster.getInstance().postEnabled(this.block);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.addFriendInBackground();
        }
    }

    public interface ContactUserCallback {
        void onResult(boolean success, String userId, ContactUser contactUser);
    }

    public interface IdCallback {
        void onResult(String userId, boolean block, boolean success);
    }

    /**
     * Deletes a friend on the server, marks them removed locally, shows a result toast and reports
     * to an optional callback.
     */
    public static class DeleteFriendTask extends BaseTask {
        private final Activity activity;
        private final SettingsApi session;
        private final String userId;
        private final ResultCallback callback;

        public DeleteFriendTask(Activity activity, SettingsApi session, String userId, ResultCallback callback) {
            super(activity);
            this.session = session;
            this.userId = userId;
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * The cached contact gets relation 1, as in the block path. The merge runs on the thread
         * pool without being awaited, so the task can finish before the stored friend list is
         * refreshed.
         */
        protected ApiResult deleteFriendInBackground(Void... params) {
            String currentUserId = Session.getUserId(this.session);
            ApiResult result = FriendApi.deleteBuddy(this.activity, currentUserId, this.userId);
            if(result != null && result.isSuccess()) {
                UserContactDao.markAsRemoved(this.activity, currentUserId, this.userId);
                ContactUser contactUser = UserCache.getContact(this.activity, this.session, this.userId);
                if(contactUser != null) {
                    contactUser.setRelation(1);
                }

                ThreadPools.execute(new Runnable() {
                    public void run() {
                        ContactSyncer.mergeContacts(activity, session, null);
                    }
                });
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(result != null && ((ApiResult)result).isSuccess()) {
                ToastUtil.show(this.activity, R.string.del_friend_success);
            } else {
                ToastUtil.show(this.activity, R.string.del_friend_fail);
            }

            // The callback is optional; success requires a non-null, successful result.
            if(this.callback != null) {
                this.callback.onResult(this.userId, result != null && ((ApiResult)result).isSuccess());
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.deleteFriendInBackground();
        }
    }

    public interface ResultCallback {
        void onResult(String userId, boolean success);
    }

    /**
     * Runs loadContactUser in the background; the callback's success flag is true exactly when a
     * ContactUser came back.
     */
    private static class LoadContactUserTask extends AsyncTask<Void, Void, ContactUser> {
        private final Context context;
        private final SettingsApi session;
        private final String userId;
        private final FriendActions.ContactUserCallback callback;

        public LoadContactUserTask(Context context, SettingsApi session, String userId, FriendActions.ContactUserCallback callback) {
            this.context = context;
            this.session = session;
            this.userId = userId;
            this.callback = callback;
        }

        protected ContactUser loadContactUserInBackground(Void... params) {
            ApiResult result = FriendActions.loadContactUser(this.context, this.session, this.userId);
            // Any failure, including a null result, becomes a null ContactUser.
            return result != null && result.isSuccess()?(ContactUser)result.getData():null;
        }

        protected void onContactUserLoaded(ContactUser contactUser) {
            if(this.callback != null) {
                this.callback.onResult(contactUser != null, this.userId, contactUser);
            }

        }

        @Override
        protected ContactUser doInBackground(Void... params) {
            return this.loadContactUserInBackground(params);
        }

        @Override
        protected void onPostExecute(ContactUser contactUser) {
            this.onContactUserLoaded(contactUser);
        }
    }
}
