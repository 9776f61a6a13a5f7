/*
 * Turns a press-and-hold on a view into a voice recording. A down event checks the microphone
 * permission, shows the VoiceDialog and starts a MediaRecorder writing AMR-NB to a new voice file.
 * The matching up event either discards the take or passes the file path and the length in whole
 * seconds to the RecordCallback. Moving the finger above the view's top edge marks the take as
 * cancelled, and a 60-second handler message ends a take that is still being held. One recorder is
 * reused across takes and is shared with a one-second warm-up recording that the constructor
 * queues on some older devices.
 */
package com.zebra.android.xmpp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;

import com.zebra.paoyou.R;

import app.settings.SettingsApi;
import app.dialog.AlertDialogBuilder;
import app.dialog.ConfirmDialog;
import hk.taldazo.common.log.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;

class ChatAudioHelper implements View.OnTouchListener {

    private static final String TAG = "ChatAudioHelper";

    /**
     * Delayed message that ends a take still held after MAX_RECORD_TIME; it is removed on each
     * down event, each up event and in cancelRecording, so only the current take's timeout can
     * fire.
     */
    private static final int MSG_RECORD_TIMEOUT = 100;

    /**
     * The warm-up messages: START opens a one-second throwaway recording and STOP ends it with the
     * error listener cleared.
     */
    private static final int MSG_STOP_WARMUP = 101;

    private static final int MSG_START_WARMUP = 102;

    /**
     * Upper limit of a take in milliseconds, used as both the recorder's max duration and the
     * delay of the timeout message; the timeout reports it as 60 seconds.
     */
    private static final int MAX_RECORD_TIME = 60000;

    private final RecordCallback callback;

    private final Activity activity;

    private final SettingsApi settingStore;

    private final RecordHandler handler;

    private VoiceDialog voiceDialog = null;

    /**
     * Path of the file the current take writes to; it is null when no take got started, and then
     * finishRecording skips the callback.
     */
    private String audioFilePath;

    /**
     * Created lazily on the first recording and reset, not recreated, before each later one.
     */
    private MediaRecorder recorder = null;

    ChatAudioHelper(Activity activity, SettingsApi settingStore, RecordCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.settingStore = settingStore;
        // Handler's no-argument constructor ties it to the calling thread's Looper, so this helper
        // must be built on a thread that has one, such as the UI thread.
        this.handler = new RecordHandler(activity, this);
        this.voiceDialog = new VoiceDialog(activity);
        warmUpForDevice();
    }

    private void warmUpForDevice() {
        // Runs only on API 22 and below and only for the three listed manufacturers; the setting
        // stored under the manufacturer name marks the warm-up as done, so a later construction
        // skips it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            String manufacturer = Build.MANUFACTURER;
            if ("Xiaomi".equalsIgnoreCase(manufacturer) || "Meizu".equalsIgnoreCase(manufacturer) ||
                    "Huawei".equalsIgnoreCase(manufacturer)) {
                if (settingStore.getCustomSetting(manufacturer) == null) {
                    settingStore.setCustomSetting(manufacturer, manufacturer);
                    // The handler then starts the warm-up recording, and that recording queues
                    // its own stop after one more second.
                    handler.sendEmptyMessageDelayed(MSG_START_WARMUP, 1000);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press is ignored while a dialog is still up, including the one-second too-short
            // notice, or within two seconds of the last sent take; returning false leaves the
            // event to the view's own handling.
            if (voiceDialog.isShowing() || !voiceDialog.isIntervalElapsed(event.getEventTime())) {
                return false;
            }

            handler.removeMessages(MSG_RECORD_TIMEOUT);
            // A press with more than one finger clears the timeout but records nothing.
            if (event.getPointerCount() == 1) {
                startRecording(event.getX(), event.getY());
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            handler.removeMessages(MSG_RECORD_TIMEOUT);
            // Nothing happens on release unless startRecording got as far as showing the dialog,
            // which it skips when the permission is missing.
            if (voiceDialog.isShowing()) {
                if (voiceDialog.isCancelled()) {
                    // A time of 0 clears the last-press mark, so a cancelled or too-short take
                    // does not delay the next press.
                    voiceDialog.finishRecord(0, false);

                    stopRecording();
                } else {
                    // The held time comes from the gesture's own timestamps: a down at 5000 ms and
                    // an up at 7400 ms give 2400 ms, sent as 2 seconds. Under 1000 ms shows the
                    // too-short notice and drops the take.
                    long duration = event.getEventTime() - event.getDownTime();
                    if (duration >= 1000) {
                        finishRecording(event.getEventTime(), duration);
                    } else {
                        voiceDialog.finishRecord(0, true);
                        stopRecording();
                    }
                }

                // onRecordEnd follows each release that had a dialog, whether or not a file was
                // sent, and comes after onRecordFinish when one was.
                if (callback != null) {
                    callback.onRecordEnd();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getY() < 0) {
                if (voiceDialog.isShowing()) {
                    voiceDialog.setCancelState(true);
                }
            } else {
                if (voiceDialog.isShowing()) {
                    voiceDialog.setCancelState(false);
                }
            }
        }
        return false;
    }

    /**
     * The cancel state is set before finishing the dialog. The pending timeout is cleared and the
     * recorder is stopped.
     */
    public void cancelRecording() {
        handler.removeMessages(MSG_RECORD_TIMEOUT);
        if (voiceDialog.isShowing()) {
            voiceDialog.setCancelState(true);
        }

        // finishRecord with time 0 spares the next press the two-second wait; no callback is made
        // on this path.
        if (voiceDialog.isShowing()) {
            voiceDialog.finishRecord(0, false);
            stopRecording();
        }
    }

    /**
     * Frees the recorder's native resources; any failure is printed and ignored.
     */
    public void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Stop and then reset return the recorder to its initial state so the next take can configure
     * it again; stop throws when nothing is recording, and that exception is caught.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.reset();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Called by both the up event and the timeout. The dialog closes first, and the callback gets
     * the path only when startRecording completed, with the duration truncated to seconds, so
     * 59999 ms gives 59.
     */
    private void finishRecording(long eventTime, long duration) {
        voiceDialog.finishRecord(eventTime, false);
        if (recorder == null || audioFilePath == null) {
            return;
        }

        try {
            // The listener is cleared before stop, and a failing stop or reset is swallowed, so
            // the callback still runs with whatever was written.
            recorder.setOnErrorListener(null);
            recorder.stop();
            recorder.reset();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        int duration2sec = (int)(duration / 1000);
        callback.onRecordFinish(audioFilePath, duration2sec);
    }

    private void startRecording(float x, float y) {

        // Without the microphone permission no dialog is shown and no take starts: either an
        // explanation dialog appears first or the system prompt is raised directly, both with
        // request code 1.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.RECORD_AUDIO)) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(activity.getString(R.string.allow_to_recordaudio));
                builder.getDialog().setCancelVisible(false);
                builder.setTitle("");
                builder.setSingleButton();
                builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity,
                                new String[]{ android.Manifest.permission.RECORD_AUDIO }, 1);
                    }
                });

                builder.show();

                return;
            }

            ActivityCompat.requestPermissions(activity,
                    new String[]{ android.Manifest.permission.RECORD_AUDIO }, 1);
            return;
        }

        voiceDialog.showDialog(x, y);

        callback.onRecordStart();

        // Cleared before anything can fail, so an exception anywhere below leaves it null and the
        // matching release sends nothing.
        audioFilePath = null;
        try {
            String filePath = XmppMessageHelper.getVoiceFilePath(activity);
            if (filePath != null) {
                File audioFile = new File(filePath);
                audioFile.createNewFile();
                if (recorder == null) {
                    recorder = new MediaRecorder();
                } else {
                    recorder.reset();
                }

                audioFilePath = filePath;
                // MediaRecorder needs this order: the source, then the output format, then the
                // file and encoder, then prepare before start.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setOutputFile(audioFilePath);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // The recorder's own limit matches the handler timeout below,
                // MAX_RECORD_TIME (60 s).
                recorder.setMaxDuration(MAX_RECORD_TIME);

                recorder.prepare();
                recorder.start();

                // Backs up the recorder's own limit by ending the take and reporting 60 seconds if
                // the finger is still down.
                handler.sendEmptyMessageDelayed(MSG_RECORD_TIMEOUT, MAX_RECORD_TIME);
            }
        } catch (Throwable ignored) {
            audioFilePath = null;
            ignored.printStackTrace();
        }
    }

    /**
     * Records one second into a throwaway voice file without touching audioFilePath or the dialog,
     * then queues its stop; nothing is reported to the callback.
     */
    private void startWarmupRecording() {
        try {
            String filePath = XmppMessageHelper.getVoiceFilePath(activity);
            if (filePath != null) {
                File audioFile = new File(filePath);
                audioFile.createNewFile();
                if (recorder == null) {
                    recorder = new MediaRecorder();
                } else {
                    recorder.reset();
                }

                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setOutputFile(filePath);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setMaxDuration(1000);

                recorder.prepare();
                recorder.start();

                handler.sendEmptyMessageDelayed(MSG_STOP_WARMUP, 1000);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Ends the warm-up recording, and does nothing if the recorder was never created.
     */
    private void stopRecorderSilently() {
        if (recorder == null) {
            return;
        }

        try {
            recorder.setOnErrorListener(null);
            recorder.stop();
            recorder.reset();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private final MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            LogUtil.e(TAG, "MediaRecorder.OnErrorListener#onError#" + "what=" + what +
                    ";extra=" + extra);
        }
    };

    /**
     * Receives the lifecycle of a take: start right after the dialog shows, finish with the file
     * path and whole seconds, and end after each release that had a dialog.
     */
    interface RecordCallback {

        void onRecordStart();

        void onRecordEnd();

        void onRecordFinish(String audio, int durationInSeconds);
    }

    /**
     * Holds the activity weakly and drops every message once it has been collected; the owner is
     * held strongly, and each message code maps to one helper method.
     */
    private static class RecordHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        private final ChatAudioHelper owner;

        public RecordHandler(Activity activity, ChatAudioHelper owner) {
            activityRef = new WeakReference<>(activity);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (msg.what == ChatAudioHelper.MSG_RECORD_TIMEOUT) {
                // An event time of 0 lets the next press start at once, and the reported length is
                // the full 60 seconds.
                owner.finishRecording(0, ChatAudioHelper.MAX_RECORD_TIME);
            } else if (msg.what == ChatAudioHelper.MSG_STOP_WARMUP) {
                owner.stopRecorderSilently();
            } else if (msg.what == ChatAudioHelper.MSG_START_WARMUP) {
                owner.startWarmupRecording();
            }
        }
    }
}
