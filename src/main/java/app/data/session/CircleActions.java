/*
 * Manages circles (chat groups): it syncs the user's circle list, fetches one circle, creates,
 * reports, deletes and leaves circles, invites or removes members, sends join requests and sends
 * stored join notices in a batch. The static helpers call CircleApi synchronously, then merge the
 * reply into the CircleDao store and the in-memory UserCache. The instance methods start
 * AsyncTask-based tasks: doInBackground does the network and store work, and onPostExecute reports
 * through a callback or a toast. Non-static inner tasks read the instance's context and session
 * fields directly. Local circle data is changed only after the matching server call reports
 * success.
 */
package app.data.session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.ServerResponse;

import app.api.ApiClient;
import app.api.CircleApi;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;
import app.util.ToastUtil;

import com.zebra.android.bo.AppIcon;
import com.zebra.android.bo.CategoryInfo;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleLabel;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.CircleType;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.User;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.android.xmpp.XmppNetUtils;
import com.zebra.paoyou.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子相关业务抽象。
 */
public class CircleActions {

    private static final String TAG = CircleActions.class.getName();

    /**
     * Gets true only when the invite call returned a successful result, and false on a null or
     * failed result.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Called once for each member in the batch, and every call in one batch carries the same
     * result.
     */
    public interface MemberCallback {
        void onMemberResult(CircleMember member, boolean result);
    }

    /**
     * The result flag is exactly whether circleInfo is non-null, so a failed fetch reports false
     * with a null circle.
     */
    public interface CircleFetchCallback {
        void onCircleFetched(boolean result, String circleId, CircleInfo circleInfo);
    }

    /**
     * Called only after the server created the circle; result is the outcome of the local insert,
     * not of the server call.
     */
    public interface CircleCreateCallback {
        void onCircleCreated(CircleInfo circleInfo, boolean result);
    }

    public interface CircleUpdateCallback {
        void onCircleUpdated(CircleInfo circleInfo, boolean result);
    }

    /**
     * errorMessage is set only when the join-request API replies with a failure, and it stays null
     * in every other failing case.
     */
    public interface RequestCallback {
        void onRequestDone(boolean success, String errorMessage);
    }

    /**
     * Gets the circle id after a delete or an exit succeeds on the server and the circle has been
     * removed locally.
     */
    public interface GroupIdCallback {
        void requestSignIn(String groupId);
    }

    public interface CircleListCallback {
        void onCirclesLoaded(List<CircleInfo> circleInfos);
    }

    public interface CircleTypeListCallback {
        void onTypesLoaded(List<CircleType> types);
    }

    public interface CircleLabelListCallback {
        void onLabelsLoaded(List<CircleLabel> labels);
    }

    /**
     * Both fields are read directly by the non-static inner tasks, which use them instead of the
     * Activity passed to those tasks.
     */
    private final Context context;
    private final SettingsApi session;

    public CircleActions(Context context, SettingsApi session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Delivers circles to the runner in up to two rounds: first the sorted local copy (only when
     * userId is the local user), then the sorted server list after syncing. The runner may be
     * called zero, one or two times. The raw server result is returned either way.
     */
    public ApiResult refreshCircles(TaskRunner runner, String userId, String localUserId) {
        List<CircleInfo> localCircles = null;
        // Only the local user's own circles come from the store; for another user localCircles
        // stays null, and the sync then leaves local storage untouched.
        if (userId != null && userId.equals(localUserId)) {
            localCircles = CircleDao.getAllCircles(context, userId);
            if (localCircles != null && !localCircles.isEmpty()) {
                // Sorting is in place and uses CircleInfo's natural order.
                Collections.sort(localCircles);
                runner.run(localCircles);
            }
        }
        ApiResult result = syncCircleMembers(context, userId, localUserId, localCircles);
        if (result != null && result.isSuccess()) {
            // The server list is sorted in place, so the caller's returned result holds the same,
            // now sorted, list.
            List<CircleInfo> data = (List<CircleInfo>) result.getData();
            Collections.sort(data);
            runner.run(data);
        }
        return result;
    }

    /**
     * Works like refreshCircles but passes on only the circles whose founder is userId. For
     * example, a local list of A (founder u) and B (founder v) with userId u gives the runner [A].
     * The sync step still gets the full local list, so the store is reconciled with every circle,
     * not only the founded ones.
     */
    public ApiResult loadCirclesForUser(TaskRunner runner, String userId) {
        List<CircleInfo> localCircles = CircleDao.getAllCircles(context, userId);
        if (localCircles != null && !localCircles.isEmpty()) {
            List<CircleInfo> result = new ArrayList<>(localCircles.size());
            for (CircleInfo info : localCircles) {
                if (info.getFounderId().equals(userId)) {
                    result.add(info);
                }
            }
            Collections.sort(result);
            runner.run(result);
        }

        // userId is passed as both the viewed and the local user, so this sync always writes the
        // reply to the store when it succeeds.
        ApiResult apiResult = syncCircleMembers(context, userId, userId, localCircles);
        if (apiResult != null && apiResult.isSuccess()) {
            List<CircleInfo> serverCircles = (List<CircleInfo>) apiResult.getData();
            List<CircleInfo> result = new ArrayList<>(serverCircles.size());
            for (CircleInfo info : serverCircles) {
                if (info.getFounderId().equals(userId)) {
                    result.add(info);
                }
            }
            Collections.sort(result);
            runner.run(result);
        }
        return apiResult;
    }

    /**
     * Maps the circle's fields onto the task's positional parameters: the circle's user name goes
     * into groupName, the founder id into receiverId, and targetUserId is empty.
     */
    public static void sendJoinRequest(
        Activity activity,
        SettingsApi session,
        CircleInfo circleInfo,
        String notifyType,
        RequestCallback callback
    ) {
        new SendJoinRequestTask(
            activity,
            session,
            circleInfo.getCircleId(),
            circleInfo.getName(),
            circleInfo.getUserName(),
            circleInfo.getFounderId(),
            "",
            notifyType,
            callback
        ).execute();
    }

    /**
     * Arguments are positional: circleCreator becomes the task's groupName, groupName becomes
     * receiverId, and groupMessage becomes targetUserId.
     */
    public void sendJoinRequestDetailed(
        Activity activity,
        SettingsApi session,
        String circleId,
        String circleName,
        String circleCreator,
        String groupName,
        String groupMessage,
        String notifyType,
        RequestCallback callback
    ) {
        new SendJoinRequestTask(
            activity,
            session,
            circleId,
            circleName,
            circleCreator,
            groupName,
            groupMessage,
            notifyType,
            callback
        ).execute();
    }

    /**
     * The session parameter hides the field, and the task uses the passed-in one.
     */
    public void createCircle(Activity activity, SettingsApi session, CircleInfo circleInfo, String iconPath, CircleCreateCallback callback) {
        new CreateCircleTask(activity, session, circleInfo, iconPath, callback).execute();
    }

    /**
     * The outcome is shown only as a toast from the task; nothing is returned to the caller.
     */
    public void reportCircle(Activity activity, String circleId, String userId, String reason) {
        new ReportCircleTask(activity, circleId, userId, reason).execute();
    }

    /**
     * Fetches userId's circle list as seen by localUserId, sending the session location. Only when
     * the two ids match is the store reconciled. Server circles missing locally are inserted,
     * circles on both sides are updated from the server copy, and local circles missing on the
     * server are removed. For example, local {A,B} and server {B,C} give new [C], kept [B as sent
     * by the server] and removed ["A"]. The server result is returned whether or not it succeeded.
     */
    public static ApiResult syncCircleMembers(Context context, String userId, String localUserId, List<CircleInfo> localCircles) {
        SettingsApi session = Navigator.getSession(context);
        ApiResult circleList = CircleApi.getCircleListByUser(context, userId, localUserId, session.getLocation());
        if (circleList != null && circleList.isSuccess()) {
            List<CircleInfo> serverCircles = (List<CircleInfo>) circleList.getData();
            if (userId != null && userId.equals(localUserId)) {
                for (CircleInfo serverCircle : serverCircles) {
                    // Clears the stored per-circle setting for every circle the server returned,
                    // before the diff runs.
                    CircleDao.removeCircleSetting(context, userId, serverCircle.getCircleId());
                }
                if (localCircles != null && localCircles.size() > 0) {
                    List<CircleInfo> newCircles = new ArrayList<>();
                    Map<String, CircleInfo> serverMap = new HashMap<>();
                    // Builds an id map of the server list while finding the server circles that
                    // have no local match by id.
                    for (CircleInfo serverCircle : serverCircles) {
                        serverMap.put(serverCircle.getCircleId(), serverCircle);
                        boolean contains = false;
                        for (CircleInfo localCircle : localCircles) {
                            if (serverCircle.getCircleId().equals(localCircle.getCircleId())) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            newCircles.add(serverCircle);
                        }
                    }
                    List<String> removedIds = new ArrayList<>();
                    List<CircleInfo> keptCircles = new ArrayList<>();
                    for (CircleInfo localCircle : localCircles) {
                        CircleInfo serverCircle = serverMap.get(localCircle.getCircleId());
                        if (serverCircle != null) {
                            // Keeps the server copy rather than the local one, so kept rows are
                            // overwritten with fresh server data.
                            keptCircles.add(serverCircle);
                        } else {
                            removedIds.add(localCircle.getCircleId());
                        }
                    }
                    if (userId != null) {
                        CircleDao.syncCircles(context, userId, newCircles, keptCircles, removedIds);
                    }
                } else {
                    // With no local circles, the whole server list is passed as new and there is
                    // nothing to update or remove.
                    if (userId != null) {
                        CircleDao.syncCircles(context, userId, serverCircles, null, null);
                    }
                }
                // Reloads the cache after the store changes so that in-memory lookups see the same
                // circle set.
                UserCache.reloadCircles(context, session);
            }
        }
        return circleList;
    }

    /**
     * Does the same local/server diff as syncCircleMembers for one user, with three differences:
     * no location is sent, per-circle settings are not cleared, and the store is always written on
     * success. Any exception is caught and gives a null return, while a failed server reply is
     * returned as is.
     */
    public static ApiResult syncCircle(Context context, String userId) {
        try {
            List<CircleInfo> localCircles = CircleDao.getAllCircles(context, userId);
            // Casting null to DelimitedRecord selects the getCircleListByUser overload that takes
            // a location, and passes none.
            ApiResult circleList = CircleApi.getCircleListByUser(context, userId, userId, (DelimitedRecord) null);
            if (circleList != null && circleList.isSuccess()) {
                List<CircleInfo> serverCircles = (List<CircleInfo>) circleList.getData();
                if (localCircles != null && localCircles.size() > 0) {
                    List<CircleInfo> newCircles = new ArrayList<>();
                    Map<String, CircleInfo> serverMap = new HashMap<>();
                    for (CircleInfo serverCircle : serverCircles) {
                        serverMap.put(serverCircle.getCircleId(), serverCircle);
                        boolean contains = false;
                        for (CircleInfo localCircle : localCircles) {
                            if (serverCircle.getCircleId().equals(localCircle.getCircleId())) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            newCircles.add(serverCircle);
                        }
                    }
                    List<String> removedIds = new ArrayList<>();
                    List<CircleInfo> keptCircles = new ArrayList<>();
                    for (CircleInfo localCircle : localCircles) {
                        CircleInfo serverCircle = serverMap.get(localCircle.getCircleId());
                        if (serverCircle != null) {
                            keptCircles.add(serverCircle);
                        } else {
                            removedIds.add(localCircle.getCircleId());
                        }
                    }
                    CircleDao.syncCircles(context, userId, newCircles, keptCircles, removedIds);
                } else {
                    // With an empty or null local list, every server circle is inserted as new.
                    CircleDao.syncCircles(context, userId, serverCircles, null, null);
                }
                // The session comes from Navigator here because this static helper is given none.
                UserCache.reloadCircles(context, Navigator.getSession(context));
            }
            return circleList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads the icon at iconPath for the circle under the session user's id. On success it
     * stores the full and small icon URLs. Only when the store reports the save does it also patch
     * the cached CircleInfo in place. The upload result is returned no matter what the store did.
     */
    public static ApiResult refreshCircleSettings(Context context, SettingsApi session, String circleId, String iconPath) {
        String sessionUserId = Session.getUserId(session);
        ApiResult iconApiResult = CircleApi.setGroupIcon(context, sessionUserId, circleId, iconPath);
        if (iconApiResult != null && iconApiResult.isSuccess()) {
            AppIcon appIcon = (AppIcon) iconApiResult.getData();
            boolean portraitSaved = CircleDao.setPortrait(context, sessionUserId, circleId, appIcon.getIconUrl(), appIcon.getSmallIconUrl(), null);
            if (portraitSaved) {
                CircleInfo circleInfo = UserCache.getCircle(context, session, circleId);
                // If the circle is not in the cache, only the stored copy gets the new URLs.
                if (circleInfo != null) {
                    circleInfo.setPortraitUrl(appIcon.getIconUrl());
                    circleInfo.setPortraitThumbnailUrl(appIcon.getSmallIconUrl());
                }
            }
        }
        return iconApiResult;
    }

    /**
     * Fire-and-forget: the task's Boolean result is never delivered, because the task defines no
     * onPostExecute.
     */
    public void saveCircleSettingsAsync(String circleId, String iconPath) {
        new SaveCircleSettingsTask(context, circleId, iconPath).execute();
    }

    /**
     * Uses the plain invite path: an empty reason, no notice, message id 0 and no extras, so no
     * stored notification is rewritten.
     */
    public void inviteMembers(Activity activity, String circleId, List<CircleMember> circleMembers, ResultCallback callback) {
        new InviteMembersTask(activity, circleId, circleMembers, callback).execute();
    }

    /**
     * When requestGroupNotices is true, dbId is above 0 and argsGroup is non-null, a successful
     * invite also rewrites the stored notification dbId to accepted content built from
     * argsGroup[1] to argsGroup[5]. So argsGroup needs at least six entries.
     */
    public void inviteMembersWithGroup(
        Activity activity,
        String appendMessage,
        String circleId,
        List<CircleMember> circleMembers,
        ResultCallback callback,
        boolean requestGroupNotices,
        int dbId,
        String[] argsGroup
    ) {
        new InviteMembersTask(activity, appendMessage, circleId, circleMembers, callback, requestGroupNotices, dbId, argsGroup)
            .execute();
    }

    /**
     * The callback runs on the main thread after getCircleInfo finishes in the background.
     */
    public static void loadCircle(Context context, SettingsApi session, String groupId, CircleFetchCallback callback) {
        new LoadCircleTask(context, session, groupId, callback).execute();
    }

    /**
     * Fetches one circle with the session location. When userId is given and the reply succeeds,
     * the user's founder-or-member status decides the local step. If it holds, the setting is
     * cleared, and the circle is saved and cached. If not, the circle is deleted from the store
     * and the cache. Afterwards a stored setting equal to 11 is cleared. The raw result is
     * returned.
     */
    public static ApiResult refreshCircleInfo(Context context, String userId, String circleId) {
        SettingsApi session = Navigator.getSession(context);
        ApiResult circleApiResult = CircleApi.getCircleInfo(context, userId, circleId, session.getLocation());
        if (circleApiResult != null && circleApiResult.isSuccess()) {
            CircleInfo circleInfo = (CircleInfo) circleApiResult.getData();
            if (userId != null) {
                // Membership is read from the freshly fetched circle, so a user the server no
                // longer lists loses the local copy right away.
                if (circleInfo.isFounderOrMember(userId)) {
                    CircleDao.removeCircleSetting(context, userId, circleId);
                    CircleDao.saveCircle(context, userId, circleInfo);
                    UserCache.cacheCircle(context, circleInfo);
                } else {
                    CircleDao.deleteCircle(context, userId, circleId);
                    UserCache.removeCircle(circleId);
                }
            }
            if (circleInfo != null) {
                int circleSetting = CircleDao.getCircleSetting(context, userId, circleId);
                if (circleSetting == 11) {
                    CircleDao.removeCircleSetting(context, userId, circleId);
                }
            }
        }
        return circleApiResult;
    }

    /**
     * Fetching a circle this way also rewrites its local copy as a side effect of
     * refreshCircleInfo.
     */
    public static CircleInfo getCircleInfo(Context context, String userId, String circleId) {
        // Returns null both when no result came back and when the server reported failure, so
        // callers cannot tell these apart.
        ApiResult result = refreshCircleInfo(context, userId, circleId);
        if (result != null && result.isSuccess()) {
            CircleInfo circleInfo = (CircleInfo) result.getData();
            return circleInfo;
        }
        return null;
    }

    /**
     * Passes the members to CircleApi.quitGroupMembers. The callback then gets one call per member
     * with the shared outcome.
     */
    public void updateMembers(Activity activity, String circleId, List<CircleMember> circleMembers, MemberCallback callback) {
        new UpdateMembersTask(activity, circleId, circleMembers, callback).execute();
    }

    /**
     * Wraps the single member in a one-element list and reuses the batch task.
     */
    public void updateMember(Activity activity, String circleId, CircleMember circleMember, MemberCallback callback) {
        List<CircleMember> members = new ArrayList<>();
        members.add(circleMember);
        new UpdateMembersTask(activity, circleId, members, callback).execute();
    }

    /**
     * The task reads stored join notices for userId and shows a toast for any per-circle failures.
     */
    public void sendGroupNotices(Activity activity, String userId, String userName) {
        new GroupNoticeTask(activity, userId, userName).execute();
    }

    /**
     * Local cleanup and the circle-leave event happen only when the server delete succeeds.
     */
    public void deleteCircle(Activity activity, String circleId, GroupIdCallback callback) {
        new DeleteCircleTask(activity, circleId, callback).execute();
    }

    /**
     * userId is sent to the server, while local cleanup uses the session user's id.
     */
    public void exitCircle(Activity activity, String userId, String circleId, GroupIdCallback callback) {
        new ExitGroupTask(activity, userId, circleId, callback).execute();
    }

    /**
     * Has two paths, chosen by type. "#CircleRequest#" posts the notify through
     * CircleApi.applyAddCircle to receiverId and records the server's message on failure. Any
     * other type builds a GROUPSEND XMPP message addressed to the circle and sends it directly;
     * only return code 200 counts as success. A user who is not logged in gets false.
     */
    private static class SendJoinRequestTask extends BaseTask<Void, Void, Boolean> {

        private final Activity activity;
        private final SettingsApi session;
        private final String circleId;
        private final String circleName;
        private final String groupName;
        private final String receiverId;
        private final String type;
        private final String targetUserId;
        private final RequestCallback callback;
        /**
         * Written in doInBackground and read in onPostExecute; it stays null unless the
         * applyAddCircle reply was a failure.
         */
        private String errorMessage;

        public SendJoinRequestTask(
            Activity activity,
            SettingsApi session,
            String circleId,
            String circleName,
            String groupName,
            String receiverId,
            String targetUserId,
            String type,
            RequestCallback callback
        ) {
            super(activity);
            this.activity = activity;
            this.session = session;
            this.groupName = groupName;
            this.receiverId = receiverId;
            this.circleId = circleId;
            this.circleName = circleName;
            this.type = type;
            this.targetUserId = targetUserId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // When no user is logged in, both paths are skipped and the callback gets false with a
            // null error.
            User user = Session.isLoggedIn(session) ? Session.getUser(session) : null;
            if (user != null) {
                // One Date is used as both the wrapper date and the server date of the message.
                Date serverDate = new Date();
                XMPPMessageWapper wapper = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, serverDate);
                IXMPPMessage message = wapper.getMessage();
                message.setServerDate(serverDate);
                message.setSender(user.getUserId());
                message.setSenderName(user.getUserName());
                message.setSenderIconUrl(user.getUserIconUrl());
                // The constant is compared first, so a null type falls to the XMPP branch instead
                // of throwing.
                if ("#CircleRequest#".equals(type)) {
                    String circleNotify = XmppMessageHelper.buildCircleNotify(
                        type,
                        circleId,
                        circleName,
                        groupName,
                        user.getUserName(),
                        user.getUserIconUrl()
                    );
                    // In the static sendJoinRequest, receiverId holds the circle founder's id.
                    ApiResult apiResult = CircleApi.applyAddCircle(activity, circleId, user, receiverId, circleNotify);
                    if (apiResult != null) {
                        if (apiResult.isSuccess()) {
                            result = true;
                        } else {
                            errorMessage = apiResult.getMessage();
                        }
                    }
                } else {
                    message.setType(IXMPPMessage.MessageType.GROUPSEND);
                    message.setReceiver(circleId);
                    message.setReceiverName(circleName);
                    message.setGroupId(circleId);
                    // Here the fifth notify argument is targetUserId, where the #CircleRequest#
                    // branch passes the user's name.
                    String circleNotify = XmppMessageHelper.buildCircleNotify(
                        type,
                        circleId,
                        circleName,
                        groupName,
                        targetUserId,
                        user.getUserIconUrl()
                    );
                    message.setContent(circleNotify);
                    message.setFileType(IXMPPMessage.ContentType.MESSAGE);
                    message.setTitle("Add Circle Request");
                    // The wrapper is marked as sending before the network call.
                    wapper.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
                    try {
                        ServerResponse serverResponse = XmppNetUtils.sendMessage(activity, wapper);
                        if (serverResponse != null) {
                            // Any other code, a null response or an exception leaves result false
                            // with errorMessage null.
                            if (serverResponse.getReturnCode() == 200) {
                                result = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The callback receives both the flag and any server error message, which is null
            // unless the request path failed.
            if (callback != null) {
                callback.onRequestDone(result, errorMessage);
            }
        }
    }

    /**
     * Creates a circle on the server, then stores and caches it locally. The iconPath field holds
     * the icon file path passed to createCircle; the icon is uploaded only when it is non-null.
     * A failed icon upload does not fail the creation.
     */
    private static class CreateCircleTask extends BaseTask<Void, Void, ApiResult> {

        private final Activity activity;
        private final SettingsApi session;
        private final CircleInfo circle;
        private final CircleCreateCallback callback;
        private String iconPath;

        /**
         * Holds the result of the local insert, which onPostExecute passes to the callback as its
         * result.
         */
        private boolean joined;

        public CreateCircleTask(Activity activity, SettingsApi session, CircleInfo circle, String iconPath, CircleCreateCallback callback) {
            super(activity);
            this.activity = activity;
            this.session = session;
            this.circle = circle;
            this.callback = callback;
            this.iconPath = iconPath;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            // The server returns a new CircleInfo with its circle id. All later steps use that
            // object, not the one passed in.
            ApiResult result = CircleApi.createCircle(activity, userId, circle);
            if (result != null && result.isSuccess()) {
                CircleInfo newCircleInfo = (CircleInfo) result.getData();
                // The insert happens before the icon step, and its boolean is kept for the
                // callback.
                joined = CircleDao.insertCircle(activity, userId, newCircleInfo);
                if (iconPath != null) {
                    ApiResult apiResult = CircleApi.setGroupIcon(activity, userId, newCircleInfo.getCircleId(), iconPath);
                    if (apiResult != null && apiResult.isSuccess()) {
                        AppIcon appIcon = (AppIcon) apiResult.getData();
                        boolean portraitSaved = CircleDao.setPortrait(activity, userId, newCircleInfo.getCircleId(), appIcon.getIconUrl(), appIcon.getSmallIconUrl(), null);
                        if (portraitSaved) {
                        }
                        // The returned circle object gets the icon URLs whenever the upload
                        // succeeded, even if the local portrait save reported false.
                        newCircleInfo.setPortraitUrl(appIcon.getIconUrl());
                        newCircleInfo.setPortraitThumbnailUrl(appIcon.getSmallIconUrl());
                    }
                }
                // Cached after the icon fields are set, so after a successful upload the cache
                // holds the URLs.
                UserCache.cacheCircle(activity, newCircleInfo);

                // Builds an incoming system message with "#NotifyCircle#create" content, marks it
                // read, and saves it only to the local group conversation. It is never sent.
                XMPPMessageWapper wapper = new XMPPMessageWapper(IXMPPMessage.Direction.IN, new Date());
                wapper.getMessage().setType(IXMPPMessage.MessageType.SYSTEM);
                wapper.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
                wapper.getMessage().setSender(userId);
                wapper.getMessage().setMessageType("text");
                wapper.getMessage().setContent("#NotifyCircle#create");
                wapper.getMessage().setGroupId(newCircleInfo.getCircleId());
                wapper.setReadDateTime(new Date());
                wapper.getMessage().setServerDate(new Date());
                ChatMessageStore.saveGroupMessage(
                    activity,
                    session,
                    userId,
                    null,
                    wapper,
                    newCircleInfo.getCircleId(),
                    newCircleInfo.getName()
                );
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // On success, a circle-join event is posted before the callback runs. On failure, a
            // toast shows the server's message if there is one, or a generic create-failed text.
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                CircleInfo newCircleInfo = (CircleInfo) result.getData();
                EventPoster.getInstance().postCircleJoin(newCircleInfo.getCircleId(), newCircleInfo);
                if (callback != null) {
                    callback.onCircleCreated(newCircleInfo, joined);
                }
            } else {
                if (result != null && result.getMessage() != null) {
                    ToastUtil.showToast(activity, result.getMessage());
                } else {
                    ToastUtil.showToast(activity, R.string.circle_create_fail);
                }
            }
        }
    }

    private static class ReportCircleTask extends BaseTask<Void, Void, Boolean> {

        private final Activity activity;
        private final String circleId;
        private final String userId;
        private final String reason;

        public ReportCircleTask(Activity activity, String circleId, String userId, String reason) {
            super(activity);
            this.activity = activity;
            this.circleId = circleId;
            this.userId = userId;
            this.reason = reason;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any null or failed result counts as false, so doInBackground never returns null and
            // the unboxing in onPostExecute is fine.
            ApiResult result = CircleApi.reportCircle(activity, userId, circleId, reason);
            if (result != null && result.isSuccess()) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                ToastUtil.showToast(activity, R.string.circle_report_success);
            } else {
                ToastUtil.showToast(activity, R.string.circle_report_fail);
            }
        }
    }

    /**
     * A plain AsyncTask rather than a BaseTask. It is non-static so it can pass the outer session
     * field to refreshCircleSettings.
     */
    private class SaveCircleSettingsTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final String iconPath;
        private final String circleId;

        public SaveCircleSettingsTask(Context context, String circleId, String iconPath) {
            this.context = context;
            this.iconPath = iconPath;
            this.circleId = circleId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs the icon upload and portrait update on the background thread. The Boolean it
            // returns is not consumed.
            ApiResult apiResult = refreshCircleSettings(context, session, circleId, iconPath);
            if (apiResult != null && apiResult.isSuccess()) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class InviteMembersTask extends BaseTask<Void, Void, ApiResult> {

        private String circleId;
        private String reason;
        private List<CircleMember> members;
        private ResultCallback callback;
        private boolean sendNotice;
        private final String[] extras;
        private final int msgId;

        public InviteMembersTask(Activity activity, String circleId, List<CircleMember> members, ResultCallback callback) {
            // Default invite: empty reason, no notice, message id 0 and null extras, which skips
            // the stored-notification rewrite.
            this(activity, "", circleId, members, callback, false, 0, null);
        }

        public InviteMembersTask(
            Activity activity,
            String reason,
            String circleId,
            List<CircleMember> members,
            ResultCallback callback,
            boolean sendNotice,
            int msgId,
            String[] extras
        ) {
            super(activity);
            this.circleId = circleId;
            this.members = members;
            this.reason = reason;
            this.callback = callback;
            this.sendNotice = sendNotice;
            this.msgId = msgId;
            this.extras = extras;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            // Sends the session user's id and nickname with the members; sendNotice is forwarded
            // to the server as given.
            ApiResult result = CircleApi.addGroupMembers(
                context,
                userId,
                Session.getUserNickname(session),
                circleId,
                reason,
                members,
                sendNotice
            );
            if (result != null && result.isSuccess()) {
                if (sendNotice) {
                    // All three conditions must hold: notice requested, a positive stored message
                    // id, and non-null extras.
                    if (msgId > 0) {
                        if (extras != null) {
                            // Reads extras[1] to extras[5]; index 0 is not used here.
                            String circleNotifyCancel = XmppMessageHelper.buildCircleNotify(
                                "#CircleAccepted#",
                                extras[1],
                                extras[2],
                                extras[3],
                                extras[4],
                                extras[5]
                            );
                            String sessionUserId = Session.getUserId(session);
                            CircleNotifyDao.updateMessageContent(context, sessionUserId, msgId, circleNotifyCancel);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
                // The error helper is also called when result is null.
                ApiClient.showResultError(context, result);
            }
        }
    }

    private class UpdateMembersTask extends BaseTask<Void, Void, ApiResult> {

        private final Activity activity;
        private final MemberCallback callback;
        private String circleId;
        private List<CircleMember> members;

        public UpdateMembersTask(Activity activity, String circleId, List<CircleMember> members, MemberCallback callback) {
            super(activity);
            this.activity = activity;
            this.circleId = circleId;
            this.members = members;
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            // The user id comes from the Navigator session of the task's activity, not from the
            // outer session field.
            String userId = Session.getUserId(Navigator.getSession(activity));
            ApiResult result = CircleApi.quitGroupMembers(activity, userId, circleId, members);
            if (result != null && result.isSuccess()) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                // The callback is called without a null check, so updateMembers and updateMember
                // must be given one.
                for (CircleMember member : members) {
                    callback.onMemberResult(member, true);
                }
            } else {
                for (CircleMember member : members) {
                    callback.onMemberResult(member, false);
                }
                ApiClient.showResultError(activity, result);
            }
        }
    }

    /**
     * Static and a plain AsyncTask. It only uses the context and session it is given.
     */
    private static class LoadCircleTask extends AsyncTask<Void, Void, CircleInfo> {

        private final Context context;
        private final SettingsApi session;
        private final String circleId;
        private final CircleFetchCallback callback;

        public LoadCircleTask(Context context, SettingsApi session, String circleId, CircleFetchCallback callback) {
            this.context = context;
            this.session = session;
            this.circleId = circleId;
            this.callback = callback;
        }

        @Override
        protected CircleInfo doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            // Besides fetching, this rewrites or removes the local copy through refreshCircleInfo.
            CircleInfo circleInfo = getCircleInfo(context, userId, circleId);
            return circleInfo;
        }

        @Override
        protected void onPostExecute(CircleInfo circleInfo) {
            if (callback != null) {
                callback.onCircleFetched(circleInfo != null, circleId, circleInfo);
            }
        }
    }

    private class DeleteCircleTask extends BaseTask<Void, Void, ApiResult> {

        private final String circleId;
        private final GroupIdCallback callback;

        public DeleteCircleTask(Activity activity, String circleId, GroupIdCallback callback) {
            super(activity);
            this.circleId = circleId;
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            // The server delete comes first, and local removal happens only after it succeeds, so
            // a failed call keeps the circle locally.
            ApiResult result = CircleApi.deleteGroup(context, userId, circleId);
            if (result != null && result.isSuccess()) {
                removeCircleLocally(context, userId, circleId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                // Posts a circle-leave event with no circle info before handing the id to the
                // callback.
                EventPoster.getInstance().postCircleLeave(circleId, null);
                if (callback != null) {
                    callback.requestSignIn(circleId);
                }
            } else {
                ToastUtil.showToast(context, R.string.operation_fail);
            }
        }
    }

    private class ExitGroupTask extends BaseTask<Void, Void, ApiResult> {

        private final String circleId;
        private final String userId;
        private final GroupIdCallback callback;

        public ExitGroupTask(Activity activity, String userId, String circleId, GroupIdCallback callback) {
            super(activity);
            this.userId = userId;
            this.circleId = circleId;
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            String sessionUserId = Session.getUserId(session);
            // The server call uses the userId argument. The local removal below uses
            // sessionUserId, so the two can differ.
            ApiResult result = CircleApi.quitGroup(context, userId, circleId);
            if (result != null && result.isSuccess()) {
                removeCircleLocally(context, sessionUserId, circleId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // A null result gets the plain exit-failed toast. A failed reply gets the formatted
            // one with the server's message.
            if (result == null) {
                ToastUtil.showToast(context, R.string.group_exit_failed);
            } else if (result.isSuccess()) {
                if (callback != null) {
                    callback.requestSignIn(circleId);
                }
            } else {
                ToastUtil.showToast(context, context.getString(R.string.group_exit_failed_format, result.getMessage()));
            }
        }
    }

    /**
     * Removes the circle from the cache, then its stored row, then its group session and its group
     * conversation, all for userId.
     */
    private static void removeCircleLocally(Context context, String userId, String circleId) {
        UserCache.removeCircle(circleId);
        CircleDao.deleteCircle(context, userId, circleId);
        ChatMessageStore.deleteGroupSession(context, userId, circleId);
        ChatMessageStore.deleteGroupConversation(context, userId, circleId);
    }

    /**
     * Sends the stored join notifications for userId to the server in one batch and updates each
     * by the server's per-group reply. The activity is held weakly, so a finished activity is not
     * retained and simply ends the task with nothing shown.
     */
    private class GroupNoticeTask extends BaseTask<Void, Void, String> {

        private final String userId;
        private final String userName;
        /**
         * Held weakly so the task does not keep the activity alive. A cleared reference skips the
         * work and the toast.
         */
        private WeakReference<Activity> activityRef;
        /**
         * Keyed by circle id, so each failed circle contributes one line. It is filled in the
         * background and joined into the return value.
         */
        private final Map<String, String> messages = new HashMap<>();

        public GroupNoticeTask(Activity activity, String userId, String userName) {
            super(activity);
            this.userId = userId;
            this.userName = userName;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            // An empty user id ends the task before any store or network access.
            if (TextUtils.isEmpty(userId)) {
                return null;
            }
            // If the activity has already been collected, the task returns null and no toast is
            // shown.
            Activity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // Groups the stored notices by group id. For example, n1 and n2 for g1 plus n3 for g2
            // give {g1:[n1,n2], g2:[n3]}, which is sent in one call.
            List<CategoryInfo> groupNotifies = CircleNotifyDao.queryCircleNotifies(activity, userId);
            if (groupNotifies != null && !groupNotifies.isEmpty()) {
                Map<String, List<CategoryInfo>> data = new HashMap<>();
                for (CategoryInfo circleNotify : groupNotifies) {
                    List<CategoryInfo> infos = data.get(circleNotify.getGroupId());
                    if (infos == null) {
                        infos = new ArrayList<>();
                        data.put(circleNotify.getGroupId(), infos);
                    }
                    infos.add(circleNotify);
                }
                ApiResult result = CircleApi.addGroupMemberList(activity, userId, userName, data);
                if (result != null && result.isSuccess()) {
                    // The per-group outcomes come back in the result's message string as a JSON
                    // array.
                    String resultMessage = result.getMessage();
                    try {
                        // Any parse or cast error is caught here. The remaining elements are then
                        // skipped, but updates already made stay.
                        JSONArray array = new JSONArray(resultMessage);
                        if (array != null) {
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    Object o = array.get(i);
                                    JSONObject group = (JSONObject) o;
                                    String groupId = group.getString("groupid");
                                    // A group counts as added only when onPayResult is exactly
                                    // "success". A missing key reads as empty and counts as
                                    // failure.
                                    boolean isAdded = "success".equals(group.optString("onPayResult"));
                                    if (isAdded) {
                                        List<CategoryInfo> groupNotifyInfos = data.get(groupId);
                                        if (groupNotifyInfos != null) {
                                            int size = groupNotifyInfos.size();
                                            if (size > 0) {
                                                // Every notice of an accepted group is rewritten to
                                                // accepted content built from its fields[1] to
                                                // fields[5].
                                                for (CategoryInfo groupNotifyInfo : groupNotifyInfos) {
                                                    String[] fields = groupNotifyInfo.getFields();
                                                    String value = XmppMessageHelper.buildCircleNotify(
                                                        "#CircleAccepted#",
                                                        fields[1],
                                                        fields[2],
                                                        fields[3],
                                                        fields[4],
                                                        fields[5]
                                                    );
                                                    CircleNotifyDao.updateMessageContent(activity, userId, groupNotifyInfo.getId(), value);
                                                }
                                            }
                                        }
                                    } else {
                                        List<CategoryInfo> groupNotifyInfos = data.get(groupId);
                                        if (groupNotifyInfos != null) {
                                            if (groupNotifyInfos.size() > 0) {
                                                // For a failed group, the first notice gives the
                                                // circle name (fields[2]) and key (fields[1]). With
                                                // the name "Hikers" and the server text "full", the
                                                // entry becomes "Hikers:full".
                                                String[] fields = groupNotifyInfos.get(0).getFields();
                                                String groupName = fields[2];
                                                String circleId = fields[1];
                                                String text = group.getString("text");
                                                messages.put(circleId, groupName + ":" + text);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Joins the entries, each followed by a newline. HashMap order decides the order
                // of lines.
                if (!messages.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> entry : messages.entrySet()) {
                        sb.append(entry.getValue());
                        sb.append("\n");
                    }
                    return sb.toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // The toast is shown only while the activity is still reachable and the text is
            // non-empty.
            Activity activity = activityRef.get();
            if (activity != null) {
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showToast(activity, message);
                }
            }
        }
    }

}
