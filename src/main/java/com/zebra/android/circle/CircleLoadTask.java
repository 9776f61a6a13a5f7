/*
 * Loads one circle's details on a background task and reports partial results to a listener as
 * they arrive. The background step can publish a first copy from a plain info call, then a
 * refreshed copy for the current user with its members sorted. If the member list is missing or
 * shorter than the member count, it then fetches a full member page. When the current user belongs
 * to the circle, that page is also saved to the database on a separate thread. The final refresh
 * result goes to the listener after the background work ends.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMemberPageListEntry;
import com.zebra.android.data.user.CircleMemberDao;

import app.api.CircleApi;

import app.data.session.CircleActions;
import app.data.session.Session;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

/**
 * Progress values are CircleInfo snapshots, and the final value is the refresh ApiResult.
 */
public class CircleLoadTask extends AsyncTask<Void, CircleInfo, ApiResult> {
    @Override
    protected ApiResult doInBackground(Void... params) {
        return loadInBackground(params);
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        notifyLoaded(result);
    }

    @Override
    protected void onProgressUpdate(CircleInfo... values) {
        notifyCircleProgress(values);
    }

    /**
     * Both callbacks come from onProgressUpdate/onPostExecute, so they run on the main thread;
     * onCircleLoaded may fire zero, one or two times before onLoadResult.
     */
    public interface CircleLoadListener {
        void onCircleLoaded(CircleInfo data);
        void onLoadResult(ApiResult result);
    }

    private final Activity activity;
    private final String circleId;
    private final SettingsApi session;
    private final boolean loadMembers;
    private final CircleLoadListener listener;

    /**
     * This constructor defaults loadMembers to false, while the matching static load overload
     * defaults it to true.
     */
    public CircleLoadTask(Activity activity, SettingsApi userSession, String circleId, CircleLoadListener listener) {
        this(activity, userSession, circleId, false, listener);
    }

    public CircleLoadTask(Activity activity, SettingsApi userSession, String circleId, boolean loadMembers, CircleLoadListener listener) {
        this.activity = activity;
        this.circleId = circleId;
        this.session = userSession;
        this.loadMembers = loadMembers;
        this.listener = listener;
    }

    /**
     * Only the first published value is forwarded; each publishProgress call here passes exactly
     * one circle.
     */
    protected void notifyCircleProgress(CircleInfo... values) {
        super.onProgressUpdate(values);
        listener.onCircleLoaded(values[0]);
    }

    protected void notifyLoaded(ApiResult result) {
        super.onPostExecute(result);
        listener.onLoadResult(result);
    }

    protected ApiResult loadInBackground(Void... params) {
        CircleInfo information = null;
        if (loadMembers) {
            // The first fetch is optional and only feeds an early progress update; its result is
            // not returned.
            ApiResult result = CircleApi.getCircleInfo(activity, circleId);
            if (result != null && result.isSuccess()) {
                information = (CircleInfo)result.getData();
                publishProgress(information);
            }
        }
        // May be null when nobody is logged in; the membership check and the database cache below
        // are then skipped.
        final String userId = Session.getUserId(session);
        // load the circle information.
        ApiResult result = CircleActions.refreshCircleInfo(activity, userId, circleId);
        if (result != null && result.isSuccess()) {
            information = (CircleInfo) result.getData();
            // Sorting uses the founder id, so the founder can be placed relative to the other
            // members.
            if (information.getMembers() != null && !information.getMembers().isEmpty()) {
                // sort the member list.
                CircleMemberUtils.sortMembers(information.getFounderId(), information.getMembers());
            }
            publishProgress(information);
        }
        if (information != null) {
            // Members are fetched again when they are absent or fewer than the reported count;
            // e.g. 8 cached of 20 triggers a fetch.
            if (information.getMembers() == null || information.getMembers().size() < information.getMemberCount()) {
                // load member list.
                int number = information.getMemberCount() < 50 ? 50 : information.getMemberCount();
                ApiResult memberResult = CircleApi.getCircleMembers(activity, circleId, 1, number);
                if (memberResult != null && memberResult.isSuccess()) {
                    final CircleMemberPageListEntry entry = (CircleMemberPageListEntry)memberResult.getData();
                    if (entry.getMembers() != null) {
                        CircleMemberUtils.sortMembers(information.getFounderId(), entry.getMembers());
                        // The page is written to the local member cache only for circles the
                        // current user belongs to, off the task thread.
                        if (userId != null && CircleMemberUtils.isCircleMember(userId, information, entry.getMembers())) {
                            // cache the list of members in database
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CircleMemberDao.updateMembers(activity, userId, circleId, entry.getMembers());
                                }
                            }).start();
                        }
                    }
                    // This replaces the members on an object that was already published, so a
                    // listener holding that reference sees the new list.
                    information.setMembers(entry.getMembers());
                }
            }
        }
        // The refresh result is returned even when only the first info call succeeded.
        return result;
    }

    public static void load(Activity activity, SettingsApi userSession, String circleId, CircleLoadListener listener) {
       load(activity, userSession, circleId, true, listener);
    }

    public static void load(Activity activity, SettingsApi userSession, String circleId, boolean loadMembers, CircleLoadListener listener) {
        // On Honeycomb and later the task runs on a shared pool; execute() on older platforms runs
        // it on the default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CircleLoadTask(activity, userSession, circleId, loadMembers, listener).executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new CircleLoadTask(activity, userSession, circleId, loadMembers, listener).execute();
        }
    }
}
