/*
 * Uploads album photos passed in a start intent and reports each outcome to the rest of the app.
 * onStartCommand hands the list to enqueuePhotos, which records every photo in pendingPhotos and
 * runs an UploadTask on a two-thread pool. The task compresses and uploads each photo, then
 * publishes progress. onProgressUpdate sends each result to one of three finishing methods. Each
 * one broadcasts a local intent, queues a database write on the same pool, and drops the photo
 * from pendingPhotos; the service stops once that list is empty.
 */
package com.zebra.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleDynamic;
import com.zebra.android.data.AlbumDataHelper;
import com.zebra.android.util.BitmapUtils;

import app.api.AlbumApi;
import app.api.DynamicApi;

import app.http.ApiResult;

import app.concurrent.ThreadPools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MovementAlbumService extends Service {
	/**
	 * Action used on every result broadcast, so receivers register for this one string to hear
	 * both successes and failures.
	 */
	public static final String UPLOAD_ACTION = "com.zebra.core.upload.startActivity";

	private static final int MAX_THREADS = 2;

	/**
	 * Shared by the upload tasks and by the database writes queued from the finish and fail
	 * methods, so those writes may wait behind running uploads.
	 */
	private final Executor executor = Executors.newFixedThreadPool(MAX_THREADS);

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean found = false;

		// A null intent or a missing extra gives a null list, which makes the service stop itself
		// below.
		ArrayList<AlbumPhoto> photoList = intent != null ? intent.<AlbumPhoto>getParcelableArrayListExtra("cloudconstant_data") : null;
		if (photoList != null && !photoList.isEmpty()) {
			enqueuePhotos(photoList);
			found = true;
		}

		if (!found) {
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Photos queued but not yet finished, guarded by its own monitor because completions can
	 * arrive from the main thread or a worker thread; removal relies on AlbumPhoto's equals.
	 */
	private final List<AlbumPhoto> pendingPhotos = new ArrayList<>();

	private void enqueuePhotos(List<AlbumPhoto> photoList) {
		// Photos are added before the task starts so a fast completion can never find the list
		// empty while later photos of the batch are still queued.
		synchronized (pendingPhotos) {
			pendingPhotos.addAll(photoList);
		}

		UploadTask task = new UploadTask(photoList);
		// From Honeycomb on, the task runs on this service's pool; older releases use AsyncTask's
		// own execution.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(executor);
		} else {
			task.execute();
		}
	}

	private final class UploadTask extends AsyncTask<Void, Object, Void> {
		/**
		 * Exactly one of singlePhoto and photoList is set by each constructor.
		 */
		private final AlbumPhoto singlePhoto;

		private final List<AlbumPhoto> photoList;

		private UploadTask(AlbumPhoto photo) {
			this.singlePhoto = photo;
			this.photoList = null;
		}

		private UploadTask(List<AlbumPhoto> photoList) {
			this.photoList = photoList;
			this.singlePhoto = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (singlePhoto != null) {
				// Any Throwable is caught so one bad photo does not stop the others, but
				// failUpload then runs on this worker thread rather than the main thread.
				try {
					uploadPhoto(singlePhoto);
				} catch (Throwable t) {
					failUpload(singlePhoto);
				}
			}
			if (photoList != null && !photoList.isEmpty()) {
				// Walks the list from last to first, so for three photos the indices go 2, 1, 0.
				int i = photoList.size() - 1;
				while (i >= 0) {
					AlbumPhoto photo = photoList.get(i);
					try {
						uploadPhoto(photo);
					} catch (Throwable t) {
						failUpload(photo);
					}
					i--;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// values[0] is always the photo; one value means the upload failed, and a second value
			// carries the server's data.
			AlbumPhoto p = (AlbumPhoto) values[0];

			if (values.length > 1) {
				Object result = values[1];
				if (result instanceof CircleDynamic) {
					CircleDynamic dynamic = (CircleDynamic) result;
					finishUploadWithDynamic(p, dynamic);
				} else if (result instanceof AlbumPhoto) {
					AlbumPhoto photo = (AlbumPhoto) result;
					finishUploadWithPhoto(p, photo);
				}

			} else {
				failUpload(p);
			}
		}

		private ApiResult uploadPhoto(AlbumPhoto photo) {
			// The compressed copy's path, not the original file, is what gets uploaded.
			String filePath = BitmapUtils.compressImage(MovementAlbumService.this, photo.getFilePath());
			File imageFile = new File(filePath);
			ApiResult result = null;
			// album types 1 and 3 are published as dynamics, all others go to the album
			if (photo.getAlbumType() == 1 || photo.getAlbumType() == 3) {
				result = DynamicApi.addDynamic(MovementAlbumService.this, photo.getUserId(), photo.getAlbumId(), photo.getParentId(),
						photo.getParentName(), photo.getDescription(), photo.getImageCount(), photo.getPhotoUuid(), imageFile);
				// The result data goes in as the second progress value, and its runtime type picks
				// the finishing method.
				if (result != null && result.isSuccess()) {
					publishProgress(photo, result.getData());
				} else {
					publishProgress(photo);
				}
			} else {
				result = AlbumApi.uploadAlbumPhoto(MovementAlbumService.this, photo.getUserId(), photo.getAlbumId(), photo.getParentId(),
						photo.getAlbumType(), photo.getDescription(), photo.getPhotoUuid(), imageFile);
				if (result != null && result.isSuccess()) {
					publishProgress(photo, result.getData());
				} else {
					publishProgress(photo);
				}
			}
			return result;
		}

	}

	/**
	 * Marks the photo FAIL, broadcasts it with result false, stores the FAIL state, then releases
	 * it from pendingPhotos.
	 */
	private void failUpload(final AlbumPhoto photo) {
		photo.setState(AlbumPhoto.UploadState.FAIL);
		Intent intent = new Intent();
		intent.setAction(UPLOAD_ACTION);
		intent.putExtra("cloudconstant_data", photo);
		intent.putExtra("cloudconstant_result", false);
		intent.putExtra("cloudconstant_type", photo.getAlbumType());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		ThreadPools.execute(executor, new Runnable() {
			@Override
			public void run() {
				// A positive sort order is used as the row id; otherwise the row is found by the
				// local uuid.
				if (photo.getSortOrder() > 0) {
					AlbumDataHelper.updatePhotoStateById(MovementAlbumService.this, photo.getSortOrder(), AlbumPhoto.UploadState.FAIL);
				} else {
					AlbumDataHelper.updatePhotoStateByUuid(MovementAlbumService.this, photo.getPhotoLocalUuid(), AlbumPhoto.UploadState.FAIL);
				}
			}
		});

		synchronized (pendingPhotos) {
			pendingPhotos.remove(photo);
			if (pendingPhotos.isEmpty()) {
				stopSelf();
			}
		}
	}

	/**
	 * Copies the server's photo id and URLs onto the local photo and clears its file path, then
	 * broadcasts both the dynamic and the photo and deletes the local row.
	 */
	private void finishUploadWithDynamic(final AlbumPhoto photo, final CircleDynamic dynamic) {
		photo.setState(AlbumPhoto.UploadState.NORMAL);
		photo.setPhotoId(dynamic.getPhotoId());
		photo.setPhotoUrl(dynamic.getPhotoUrl());
		photo.setPhotoUrlSmall(dynamic.getPhotoUrlSmall());
		photo.setFilePath(null);
		photo.setState(AlbumPhoto.UploadState.NORMAL);

		Intent intent = new Intent();
		intent.setAction(UPLOAD_ACTION);
		intent.putExtra("constant_data", dynamic);
		intent.putExtra("cloudconstant_data", photo);
		intent.putExtra("cloudconstant_result", true);
		intent.putExtra("cloudconstant_type", photo.getAlbumType());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		ThreadPools.execute(executor, new Runnable() {
			@Override
			public void run() {
				if (photo.getSortOrder() > 0) {
					AlbumDataHelper.deletePhotoById(MovementAlbumService.this, photo.getSortOrder());
				} else {
					AlbumDataHelper.deletePhotoByUuid(MovementAlbumService.this, photo.getPhotoLocalUuid());
				}
			}
		});

		synchronized (pendingPhotos) {
			pendingPhotos.remove(photo);
			if (pendingPhotos.isEmpty()) {
				stopSelf();
			}
		}
	}

	/**
	 * Broadcasts the server's photo instead of the original, after giving it the original's file
	 * path, uuids and sort order so receivers can match it.
	 */
	private void finishUploadWithPhoto(final AlbumPhoto photo, AlbumPhoto newPhoto) {
		photo.setState(AlbumPhoto.UploadState.NORMAL);
		newPhoto.setState(AlbumPhoto.UploadState.NORMAL);
		newPhoto.setFilePath(photo.getFilePath());
		newPhoto.setPhotoUuid(photo.getPhotoUuid());
		newPhoto.setPhotoLocalUuid(photo.getPhotoLocalUuid());
		newPhoto.setSortOrder(photo.getSortOrder());

		Intent intent = new Intent();
		intent.setAction(UPLOAD_ACTION);
		intent.putExtra("cloudconstant_data", newPhoto);
		intent.putExtra("cloudconstant_result", true);
		intent.putExtra("cloudconstant_type", photo.getAlbumType());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		ThreadPools.execute(executor, new Runnable() {
			@Override
			public void run() {
				if (photo.getSortOrder() > 0) {
					AlbumDataHelper.deletePhotoById(MovementAlbumService.this, photo.getSortOrder());
				} else {
					AlbumDataHelper.deletePhotoByUuid(MovementAlbumService.this, photo.getPhotoLocalUuid());
				}
			}
		});

		synchronized (pendingPhotos) {
			// The original photo is removed, since that is the object added in enqueuePhotos.
			pendingPhotos.remove(photo);
			if (pendingPhotos.isEmpty()) {
				stopSelf();
			}
		}
	}
}
