/*
 * Uploads the cover and local detail images of an activity and reports the outcome. onStartCommand
 * reads the Movement, its image list and a cover path. uploadMovement then works on a ThreadPools
 * worker: it first sends a local cover through ActivityApi.uploadCoverImage, then compresses the
 * local detail images and uploads each through ActivityApi.uploadDetailImage. It ends by calling
 * notifyUploadSuccess or notifyUploadFailure, which update the user's stored movement, broadcast
 * on UPLOAD_MOVEMENT_ACTION with the movement and a success flag, and stop the service.
 */
package com.zebra.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.Movement;
import com.zebra.android.data.MovementDao;
import com.zebra.android.util.BitmapUtils;

import app.api.ActivityApi;

import app.data.session.Navigator;
import app.data.session.Session;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import app.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service用于上传活动
 */
public class UploadMovementService extends Service {
    public static final String UPLOAD_MOVEMENT_ACTION = "com.zebra.core.upload.movement";
    /**
     * Extra key for the cover image path. The image list is read from "cloudconstant_listdata" and
     * the movement from "cloudconstant_data".
     */
    public static final String HOME_EXTRA_KEY = "EXTRA_HOME";
    /**
     * Set in onCreate before any start command arrives; it is used only to get the current user id
     * for the stored-record updates.
     */
    private SettingsApi session;
    private static final boolean DEBUG = false;

    public UploadMovementService() {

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
        // A null intent carries nothing to upload, so it is ignored and the service is not stopped
        // here.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Movement movement = intent.getParcelableExtra("cloudconstant_data");
        List<ActivityObjectIntroduceImage> list = intent.getParcelableArrayListExtra("cloudconstant_listdata");
        String home = intent.getStringExtra(HOME_EXTRA_KEY);
        // The service stops without work only when there is neither a cover nor any image; either
        // one alone starts an upload.
        if (TextUtils.isEmpty(home) && (list == null || list.size() == 0)) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        } else {
            uploadMovement(movement, list, home);
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * 上传失败
     */
    private void notifyUploadFailure(Movement movement) {
        // On failure the stored movement is kept and marked failed, so it can be retried, unlike
        // on success, where it is removed.
        String matchId = movement.getActivityId();
        MovementDao.markFailed(this, Session.getUserId(session), matchId);
        Intent intent = new Intent();
        intent.setAction(UPLOAD_MOVEMENT_ACTION);
        intent.putExtra("cloudconstant_data", movement);
        intent.putExtra("cloudconstant_type", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();
    }

    /**
     * 上传成功
     */
    private void notifyUploadSuccess(Movement movement) {
        // After a full upload the stored record is deleted rather than marked.
        MovementDao.deleteMovementById(this, Session.getUserId(session), movement.getActivityId());
        Intent intent = new Intent();
        intent.setAction(UPLOAD_MOVEMENT_ACTION);
        intent.putExtra("cloudconstant_data", movement);
        intent.putExtra("cloudconstant_type", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();
    }

    private void uploadMovement(final Movement movement, final List<ActivityObjectIntroduceImage> images, final String cover) {
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ActivityObjectIntroduceImage> allImages = new ArrayList<>();
                    // localImages keeps the non-remote images under their original index, and
                    // allImages holds the same object references. The compressed paths written
                    // through allImages below are therefore the paths that localImages uploads.
                    SparseArray<ActivityObjectIntroduceImage> localImages = new SparseArray<>();
                    if (images != null && images.size() > 0) {
                        for (int i = 0, length = images.size(); i < length; i++) {
                            if (!UrlUtils.isRemoteUrl(images.get(i).getImgUrl())) {
                                localImages.put(i, images.get(i));
                            }
                        }

                        allImages.addAll(images);
                    }

                    // An empty or remote cover is skipped. A local cover must compress to a
                    // non-empty path; otherwise the whole upload fails before any detail image is
                    // sent.
                    if (!TextUtils.isEmpty(cover) && !UrlUtils.isRemoteUrl(cover)) {
                        String local = BitmapUtils.compressImage(UploadMovementService.this, cover);
                        if (TextUtils.isEmpty(local)) {
                            notifyUploadFailure(movement);
                            return;
                        }

                        // The cover goes up before any detail image, with allImages.size() + 1 as
                        // the last argument. When no image list was given that value is 1.
                        ApiResult apiResult = ActivityApi.uploadCoverImage(UploadMovementService.this, local, movement.getActivityId(), allImages.size() + 1);
                        if (apiResult == null || !apiResult.isSuccess()) {
                            notifyUploadFailure(movement);
                            return;
                        }
                    }

                    if (allImages.size() > 0) {
                        String local = null;
                        for (int i = 0, length = allImages.size(); i < length; i++) {
                            // Each non-empty local detail path is compressed, and the returned
                            // path replaces the image's URL.
                            if (!TextUtils.isEmpty(allImages.get(i).getImgUrl())
                                    && !UrlUtils.isRemoteUrl(allImages.get(i).getImgUrl())) {
                                local = BitmapUtils.compressImage(UploadMovementService.this, allImages.get(i).getImgUrl());
                            }

                            if (!TextUtils.isEmpty(local)) {
                                allImages.get(i).setImgUrl(local);
                            }
                        }
                    }

                    if (localImages.size() > 0) {
                        for (int i = 0; i < localImages.size(); i++) {
                            // Detail uploads run one at a time and each gets the same
                            // allImages.size() + 1, the value the cover got, so with 2 images
                            // every call gets 3. The first null or unsuccessful result fails the
                            // run; the cover and any earlier images stay uploaded.
                            ApiResult apiResult = ActivityApi.uploadDetailImage(UploadMovementService.this, localImages.valueAt(i).getImgUrl(), movement.getActivityId(), allImages.size() + 1);
                            if (apiResult == null || !apiResult.isSuccess()) {
                                notifyUploadFailure(movement);
                                return;
                            }
                        }
                    }

                    // Reached when the cover, if local, and every local detail image uploaded, or
                    // when nothing needed uploading.
                    notifyUploadSuccess(movement);
                }
                catch (Throwable e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                    notifyUploadFailure(movement);
                }
            }
        });


    }
}
