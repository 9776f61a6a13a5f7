/*
 * Uploads the local images attached to a match and reports the outcome. onStartCommand reads a
 * Match and its image list from the intent. uploadImages then works on a ThreadPools worker: it
 * compresses the local images and uploads each non-remote one through BattleApi.setBattleImage. It
 * finishes by calling notifyUploadSuccess or notifyUploadFailure, which update the user's stored
 * match, send a local broadcast on UPLOAD_MATCH_ACTION and stop the service.
 */
package com.zebra.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.Match;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.util.BitmapUtils;

import app.api.BattleApi;

import app.data.session.Navigator;
import app.data.session.Session;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import app.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service用于上传赛事
 */
public class UploadMatchService extends Service {
    /**
     * Broadcast action for both outcomes. Receivers tell them apart by the boolean
     * "cloudconstant_type" extra, which is true on success, and get the match back under
     * "cloudconstant_data".
     */
    public static final String UPLOAD_MATCH_ACTION = "com.zebra.core.upload.match";
    /**
     * Extra key for the image list only; the match itself is read from "cloudconstant_data".
     */
    public static final String LIST_EXTRA_KEY = "EXTRA_LIST";
    /**
     * Set in onCreate, which runs before any onStartCommand. It is used only to look up the
     * current user id for the record updates.
     */
    private SettingsApi session;
    private static final boolean DEBUG = false;

    public UploadMatchService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = Navigator.getSession(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no match or images, so nothing is uploaded and the service is not
        // stopped here.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Match match = intent.getParcelableExtra("cloudconstant_data");
        List<ActivityObjectIntroduceImage> list = intent.getParcelableArrayListExtra(LIST_EXTRA_KEY);
        // With no images the service stops at once, with no broadcast and no change to the stored
        // match.
        if (list == null || list.size() == 0) {
            this.stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        else {
            // Returns immediately; the worker stops the service through the notify methods when it
            // finishes.
            uploadImages(match, list);
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * 上传失败
     */
    private void notifyUploadFailure(Match match) {
        // On failure the stored record is kept but marked failed, unlike on success, where it is
        // removed.
        String matchId = match.getActivityId();
        MatchDataAccess.markMatchFailed(this, Session.getUserId(session), matchId);
        Intent intent = new Intent();
        intent.setAction(UPLOAD_MATCH_ACTION);
        intent.putExtra("cloudconstant_data", match);
        intent.putExtra("cloudconstant_type", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();
    }

    /**
     * 上传成功
     */
    private void notifyUploadSuccess(Match match) {
        // Once all images are up the stored record is no longer kept, so it is deleted rather than
        // marked.
        MatchDataAccess.deleteMatchById(this, Session.getUserId(session), match.getActivityId());
        Intent intent = new Intent();
        intent.setAction(UPLOAD_MATCH_ACTION);
        intent.putExtra("cloudconstant_data", match);
        intent.putExtra("cloudconstant_type", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();
    }

    private void uploadImages(final Match match, final List<ActivityObjectIntroduceImage> images) {
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // localImages keeps only the non-remote images, under their original index,
                    // while allImages holds the same object references. Because of this, the URLs
                    // rewritten through allImages in the next loop are the ones that localImages
                    // uploads.
                    List<ActivityObjectIntroduceImage> allImages = new ArrayList<>();
                    SparseArray<ActivityObjectIntroduceImage> localImages = new SparseArray<>();
                    if (images != null && images.size() > 0) {
                        for (int i = 0, length = images.size(); i < length; i++) {
                            if (!UrlUtils.isRemoteUrl(images.get(i).getImgUrl())) {
                                localImages.put(i, images.get(i));
                            }
                        }

                        allImages.addAll(images);
                    }

                    if (allImages.size() > 0) {
                        String local = null;
                        // Each non-empty local path is compressed, and the path returned by
                        // BitmapUtils.compressImage is written back into the image.
                        for (int i = 0, length = allImages.size(); i < length; i++) {
                            if (!TextUtils.isEmpty(allImages.get(i).getImgUrl())
                                    && !UrlUtils.isRemoteUrl(allImages.get(i).getImgUrl())) {
                                local = BitmapUtils.compressImage(UploadMatchService.this, allImages.get(i).getImgUrl());
                            }

                            if (!TextUtils.isEmpty(local)) {
                                allImages.get(i).setImgUrl(local);
                            }
                        }
                    }

                    if (localImages.size() > 0) {
                        for (int i = 0; i < localImages.size(); i++) {
                            // Uploads run one at a time in index order, and each passes
                            // allImages.size() + 1 as its last argument, so with 3 images every
                            // call gets 4. The first null or unsuccessful result ends the run as a
                            // failure; images already uploaded stay uploaded.
                            ApiResult apiResult = BattleApi.setBattleImage(UploadMatchService.this, localImages.valueAt(i).getImgUrl(), match.getActivityId(), allImages.size() + 1);
                            if (apiResult == null || !apiResult.isSuccess()) {
                                notifyUploadFailure(match);
                                return;
                            }
                        }
                    }

                    // Reached when every local image uploaded, or when all images were remote and
                    // none needed uploading.
                    notifyUploadSuccess(match);
                }
                catch (Throwable e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                    notifyUploadFailure(match);
                }
            }
        });
    }
}
