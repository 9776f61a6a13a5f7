/*
 * Plays chat voice messages through one MediaPlayer and tracks the message now playing in
 * currentMessage. play first stops anything already playing. An outgoing message plays from its
 * own file path. An incoming one plays from its saved media path if that file still exists;
 * otherwise it plays the message's file path directly when it is local, or downloads an http path
 * with AudioDownloadTask and plays the result. The played flag is set on the message at once and
 * saved to ChatMessageStore on a thread pool. stop cancels a pending download and resets the
 * player; release frees the player.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.data.user.ChatMessageStore;
import app.concurrent.ThreadPools;
import app.http.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

class AudioAdapterHelper implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "AudioAdapterHelper";

	/**
	 * Null when idle. onPostExecute compares against it, so a download that finishes after the
	 * user moved on does not start playback.
	 */
	private final AtomicReference<XMPPMessageWapper> currentMessage = new AtomicReference<>();

	private final Context context;
	private boolean group;
	private final ChatAdapter adapter;
	private final String userId;
	private final MediaPlayer mediaPlayer;
	/**
	 * Cleared by stop, and by onCancelled or onPostExecute only while it still refers to that same
	 * task.
	 */
	private AudioDownloadTask downloadTask;

	public AudioAdapterHelper(Context context, ChatAdapter adapter, String userId, boolean group) {
		this.context = context;
		this.adapter = adapter;
		this.group = group;
		this.userId = userId;
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnCompletionListener(this);
	}

	public XMPPMessageWapper getCurrentMessage() {
		return currentMessage.get();
	}

	/**
	 * Always returns true, even when playback fails inside startPlayback. key is handed to the
	 * download task and used as the chat key when saving a one-to-one message.
	 */
	public synchronized boolean play(XMPPMessageWapper message, final String key, ImageView icon) {
		// stop resets the player to its idle state, which MediaPlayer needs before setDataSource
		// can be called again.
		if (currentMessage.get() != null) {
			// 停止当前正在播放的语音
			stop();
		}
		currentMessage.set(message);

		if (message.getOrientation() == IXMPPMessage.Direction.OUT) {
			// 自己发出的语音
			startPlayback(message.getMessage().getFilePath());
			markAsPlayed(message);
		} else {
			// Incoming messages are marked played before any file is found, so a message whose
			// download later fails is still recorded as played.
			markAsPlayed(message);
			// 对方发来的语音
			String filePath = message.getMediaPath();
			boolean success = false;
			// A saved media path is used only while its file still exists on disk.
			if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
				startPlayback(filePath);
				success = true;
			}

			if (!success) {
				// success为false，准备播放网络文件
				filePath = message.getMessage().getFilePath();
				if (!TextUtils.isEmpty(filePath)) {
					if (filePath.startsWith("http")) {
						// 网络文件
						// 先去本地检查是否存在，存在点直接播放本地文件
						boolean play = false;
						// getVoiceFilePath names a new file by the current time to the
						// millisecond, so each download gets its own local path.
						String filepath = XmppMessageHelper.getVoiceFilePath(context);
						if (new File(filepath).exists()) {
							startPlayback(filepath);
							message.setMediaPath(filepath);
							play = true;
						}
						if (!play) {
							// 本地也没有，则下载后播放
							downloadTask = new AudioDownloadTask(message, key, filePath, filepath,
									group);
							downloadTask.execute();
						}
					} else {
						// 本地文件
						startPlayback(filePath);
					}
				}
			}

		}
		return true;
	}

	/**
	 * The result of delete is ignored, so a file that cannot be removed stays behind silently.
	 */
	private void deleteFile(String filePath) {
		File temp = new File(filePath);
		if (temp.exists()) {
			temp.delete();
		}
	}

	/**
	 * 开始播放语音
	 */
	private void startPlayback(String filePath) {
		// prepare is synchronous and runs on the caller's thread. Any failure, such as a bad path,
		// is printed and swallowed, so nothing plays and no error reaches the caller.
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止播放语音
	 */
	public void stop() {
		// Does nothing when idle, so repeated calls are harmless. Clearing currentMessage first
		// keeps a download that completes later from starting playback.
		if (currentMessage.get() != null) {
			currentMessage.set(null);
			if (downloadTask != null) {
				// 取消下载语音
				downloadTask.cancel(true);
				downloadTask = null;
			}
			try {

				// stop followed by reset returns the player to idle, so the next startPlayback can
				// set a new data source.
				mediaPlayer.stop();
				mediaPlayer.reset();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void release() {
		try {
			mediaPlayer.release();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (currentMessage.get() != null) {
		}
	}

	/**
	 * Skips messages already marked. The in-memory flag changes immediately, while the store write
	 * runs on ThreadPools off the calling thread.
	 */
	private void markAsPlayed(final XMPPMessageWapper message) {
		if (!message.isAudioPlayed()) {
			message.setAudioPlayed(true);
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					ChatMessageStore.setMediaPlayed(context, userId, message, group);
				}
			});
		}
	}

	private class AudioDownloadTask extends AsyncTask<Void, Object, Boolean> {

		private final XMPPMessageWapper message;
		private final String url;
		private final String chatKey;
		private final String localPath;
		private boolean groupMessage;
		public AudioDownloadTask(XMPPMessageWapper message, String chatKey, String url, String localPath, boolean groupMessage) {
			this.message = message;
			this.url = url;
			this.chatKey = chatKey;
			this.localPath = localPath;
			this.groupMessage = groupMessage;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// size stays 0 if createNewFile or the download throws, so an IOException takes the
			// failure branch and the local file is deleted.
			int size = 0;
			File file = new File(localPath);
			try {

				file.createNewFile();
				size = HttpHelper.downloadFile(url, localPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// After cancellation the file is deleted even if it downloaded fully, and the task
			// reports false.
			if (isCancelled()) {
				deleteFile(localPath);
				return false;
			} else if (size > 0) {
				message.setMediaPath(localPath);
				message.setAudioPlayed(true);
				ThreadPools.execute(new Runnable() {
					@Override
					public void run() {
						// Group messages are saved without the chat key; one-to-one messages need
						// it to find their conversation.
						if (groupMessage) {
							ChatMessageStore.setMediaFileAndPlayed(context, userId, localPath, message, true);
						} else {
							ChatMessageStore.setMediaFileAndPlayedForChat(context, userId, chatKey, localPath, message, true);
						}
					}
				});
				return true;
			} else {
				// 下载失败
				deleteFile(localPath);
				return false;
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			if (downloadTask == this) {
				downloadTask = null;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (downloadTask == this) {
				downloadTask = null;
			}
			if (success && currentMessage.get() == message) {
				startPlayback(localPath);
			}
			// On failure stop clears currentMessage and resets the player.
			if (!success) {
				// 下载不成功的话，中止播放
				stop();
			}
		}

	}

}
