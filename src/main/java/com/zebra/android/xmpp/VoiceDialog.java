/*
 * Manages the recording overlay that ChatAudioHelper drives. The Dialog and its views are built on
 * the first showDialog and reused after that, and the mic image and tip text switch between the
 * recording animation and the cancel or too-short error. lastPressTime holds the event time passed
 * to finishRecord, and isIntervalElapsed checks it to keep presses two seconds apart. The
 * too-short notice is dismissed one second later through a handler on the creating thread.
 */
package com.zebra.android.xmpp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.paoyou.R;

class VoiceDialog{

    private static final int MSG_DISMISS_DIALOG = 34;

    private final Context context;
    private Dialog dialog;
    private ImageView micImage;//麦克风  
    private TextView tipText;//提示文字  


    private boolean cancelled;//取消录音  
    private float touchX;
    private float touchY;
    /**
     * 0 means no wait; finishRecord stores whatever time it is given, and the helper passes 0 for
     * cancelled, too-short and timed-out takes.
     */
    private long lastPressTime = 0;

    /**
     * Built at construction, so it posts to the Looper of the thread that creates this object; a
     * failing dismiss is printed and ignored.
     */
    private Handler dismissHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    try {
                        if(dialog != null){
                            dialog.dismiss();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        };
    };

    public VoiceDialog(Context context) {
        this.context = context;
    }

    /** 
     * 显示  
     * @param x 触摸位置x  
     * @param y 触摸位置y  
     */  
    public Dialog showDialog(float x, float y){
        if (dialog == null) {
            dialog = new Dialog(context, R.style.im_voice_dialog_style);
            View view = View.inflate(context, R.layout.im_voice_dialog, null);
            tipText = (TextView) view.findViewById(R.id.tv_text);
            dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            micImage = (ImageView) view.findViewById(R.id.iv_mic);
        }

        // Each show resets the image, the tip and the cancel flag, so a cancel from the last take
        // does not carry over.
        micImage.setImageResource(R.drawable.voice_anima);
        tipText.setText(R.string.im_voice_cancle_tip);

        touchX=x;
        touchY=y;

        cancelled=false;

        dialog.show();
        return dialog;
    }
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private float getTouchY() {
        return touchY;
    }

    /**
     * Example: with the last press stored as 10000, a down at 11500 gives 1500, which is not over
     * 2000, so it is refused, while a down at 12100 is accepted.
     */
    public boolean isIntervalElapsed(long time){
        return lastPressTime==0||time-lastPressTime>2*1000;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Requires showDialog to have run once, since micImage and tipText are created there; the
     * false branch also relies on voice_anima being an AnimationDrawable in order to restart it.
     */
    public void setCancelState(boolean b) {
        if (b) {//取消录音  
            cancelled = true;
            if (micImage.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) micImage.getDrawable()).stop();
            }

            micImage.setImageResource(R.drawable.voice_error);
            tipText.setText(R.string.im_voice_cancle);

        } else {//没有取消，为正常录音状态   
            cancelled = false;
            micImage.setImageResource(R.drawable.voice_anima);
            tipText.setText(R.string.im_voice_cancle_tip);
            ((AnimationDrawable) micImage.getDrawable()).start();
        }
    }

    /**
     * While the too-short notice is up, isShowing stays true, so ChatAudioHelper refuses new
     * presses for that second.
     */
    public void finishRecord(long eventTime, boolean tooShort) {
        lastPressTime=eventTime;

        if (isShowing()) {
            if (micImage.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) micImage.getDrawable()).stop();
            if (tooShort) {
                micImage.setImageResource(R.drawable.voice_error);
                tipText.setText(R.string.im_voice_tooshort);
                dismissHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG,
                        1000);
            } else
                dialog.dismiss();
        }
    }
}
