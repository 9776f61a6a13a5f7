/*
 * Downloads an APK from the URL in the incoming intent into the app's storage directory, showing
 * percent progress in a notification, then opens the package installer on the saved file.
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking
 * network and file work stay off the main thread. A failure is logged and reported with a toast,
 * and both streams are closed in every case.
 */
package com.zebra.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zebra.android.bo.UpdateInfo;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.paoyou.R;

import app.util.StorageUtil;
import app.util.DigestUtil;
import app.util.ToastUtil;
import hk.taldazo.common.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 后台更新APK文件
 */
public class DownloadService extends IntentService {

	private static final String TAG = "DownloadService"; 
	
	private static final int BUFFER_SIZE = 8192;

	public DownloadService() {
		super("DownloadService");
	}

	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Kept in a field so updateProgress can post and cancel notification id 0.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(getApplicationInfo().labelRes));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.icon_logo_notify2);
            builder.setColor(getResources().getColor(R.color.notification_green));
        } else {
            builder.setSmallIcon(R.drawable.icon_logo_notify);
        }

		UpdateInfo data = intent.getParcelableExtra("constant_data");
		// A malformed or missing address makes URL construction throw, which ends in the failure
		// toast.
		String contant_url = intent.getStringExtra("contant_url");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(contant_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// Asking for identity encoding keeps the reported content length equal to the bytes
			// read, which the percentage relies on.
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.connect();
			long contentLength = conn.getContentLength();
			in = conn.getInputStream();
			File download_dir = StorageUtil.getDir(this);
			File file = new File(download_dir, "zebra.apk");
			// An earlier zebra.apk is removed so the new download replaces it.
			if (file.exists()) {
				file.delete();
			}
			out = new FileOutputStream(file);

			byte[] buffer = new byte[BUFFER_SIZE];
			int readsize = 0;
			int currentSize = 0;
			long totalSize = 0;
			int step = 0;
			MessageDigest digest = DigestUtil.create();

			for (;;) {
				readsize = in.read(buffer);
				step = 0;
				if (readsize > 0) {
					totalSize += readsize;
					out.write(buffer, 0, readsize);
					digest.update(buffer, 0, readsize);
					// Progress is a whole percent of the reported length; for example, 409600 of
					// 8192000 bytes gives 5. The notification changes only when that value
					// changes, not on every 8 KB chunk.
					step = (int) (totalSize * 100 / contentLength);
					if (step != currentSize) {
						currentSize = step;
						updateProgress(builder, currentSize);
					}
				}
				// A read returning -1 at end of stream, or 0, ends the loop.
				if (readsize <= 0) {
					break;
				}
			}
			DigestUtil.toHexString(digest);
			builder.setContentText(getString(R.string.download_success)).setProgress(0, 0, false);
			Intent install_intent = new Intent(Intent.ACTION_VIEW);
			// From Android N the file is shared as a content URI, so the installer also needs read
			// permission on it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			install_intent.setDataAndType(FileProviderHelper.getUriForFile(this, file),
					"application/vnd.android.package-archive");
			install_intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(install_intent);
			// Clears the progress notification once the installer has been launched.
			notificationManager.cancel(0);
		} catch (Exception e) {
			LogUtil.e(TAG, "download apk file error", e);
			ToastUtil.show(this, R.string.update_fail);
		}finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts the percent as text and as a bar under notification id 0, with a content intent
	 * wrapping an empty Intent. At 100 the notification is cancelled instead of posted.
	 */
	private void updateProgress(NotificationCompat.Builder builder, int currentSize) {
		builder.setContentText(getString(R.string.download_progress, currentSize)).setProgress(100, currentSize, false);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK));
		if (currentSize != 100) {
			notificationManager.notify(0, builder.build());
		} else {
			notificationManager.cancel(0);
		}
	}

}
