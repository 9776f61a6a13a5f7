/*
 * Plays one of three short raw sound clips through a single MediaPlayer that is created lazily and
 * reused, and only while the ringer mode is normal; release() stops and frees it.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zebra.paoyou.R;

public class SoundPlayer {

	private final Activity activity;
	
	private MediaPlayer player;
	
	public SoundPlayer(Activity activity) {
		this.activity = activity;
	}
	
	public void release() {
		if (null != player) {
			try {
				player.stop();
				player.release();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the player only once; if creation throws, the field stays null and playback is
	 * skipped. The activity's volume keys are routed to the music stream the player uses.
	 */
	private void initPlayer() {
        if (null == player) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            try {
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Throwable t) {
                player = null;
            }
        }
    }
	
	public void playBeep() {
		playRawResource(R.raw.beep);
	}

	public void playCheckSuccess() {
		playRawResource(R.raw.check_success);
	}

	public void playCheckFailed() {
		playRawResource(R.raw.check_failed);
	}
	
	private void playRawResource(int rawId) {
		// Nothing plays in silent or vibrate mode.
		if (isRingerNormal(activity)) {
			initPlayer();
			if (null != player) {
				try {
					if (player.isPlaying()) {
						player.stop();
					} 
					// reset() returns the reused player to its idle state so a new data source can
					// be set, whether the last clip was playing or had finished.
					player.reset();

					AssetFileDescriptor sourceAudio = activity.getResources().openRawResourceFd(rawId);
					player.setDataSource(sourceAudio.getFileDescriptor(), 
							sourceAudio.getStartOffset(), sourceAudio.getLength());
					sourceAudio.close();
					player.prepare();
					player.start();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
    private static boolean isRingerNormal(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }
}
