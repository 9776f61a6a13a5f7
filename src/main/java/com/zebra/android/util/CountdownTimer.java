/*
 * Counts down whole seconds on a java.util.Timer thread, calling onTick with the seconds left and
 * onFinish when the count passes zero; subclasses override these two hooks. When a Handler is
 * given, both hooks are posted to its thread, otherwise they run on the timer thread. start, reset
 * and setDuration share the state and remainingSeconds fields, and setDuration has effect only
 * while idle.
 */
package com.zebra.android.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CountdownTimer {
	
	
	private final int STATE_RUNNING = 1;
	private final int STATE_IDLE = 2;
	private final int STATE_PAUSED = 3;
	
	private final int DEFAULT_SECONDS = 60;
	
	private int totalSeconds;
	private int remainingSeconds;
	
	private Timer timer;
	
	private TimerTask timerTask;
	
	private Handler handler;
	
	private int state;
	
	public CountdownTimer(){
		totalSeconds = DEFAULT_SECONDS;
		remainingSeconds = totalSeconds;
		state = STATE_IDLE;
	}
	
	public CountdownTimer(Handler handler){
		this.handler = handler;
		totalSeconds = DEFAULT_SECONDS;
		remainingSeconds = totalSeconds;
		state = STATE_IDLE;
	}
	
	public void setDuration(int totalSeconds){
		if(state == STATE_IDLE){
			if(totalSeconds < 0){
				this.totalSeconds = 0;
			}else{
				this.totalSeconds = totalSeconds;
				remainingSeconds = this.totalSeconds;
			}
		}
	}
	
	public synchronized void start(){
		if(state != STATE_RUNNING){
			state = STATE_RUNNING;
			timerTask = new TimerTask() {
				
				@Override
				public void run() {
					tick();
				}
			};
			if(timer != null){
				timer.cancel();
			}
			timer = new Timer();
			// First tick after 50 ms, then every second: with 60 seconds onTick sees 59 down to 0
			// and onFinish comes on the 61st tick.
			timer.scheduleAtFixedRate(timerTask, 50, 1000);
			
		}
	}
	
	/**
	 * Cancels the schedule and restores the full duration, so a later start counts from the top.
	 */
	public synchronized void reset(){
		remainingSeconds = totalSeconds;
		state = STATE_IDLE;
		if(timer != null){
			if(timerTask != null){
				timerTask.cancel();
			}
			timer.cancel();

		}
	}
	
	private void tick(){
		remainingSeconds --;
		if(remainingSeconds < 0){
			reset();
			if(handler != null){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						onFinish();
					}
				});
			}else{
				onFinish();
			}
		}else{
			if(handler != null){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The field is read when the runnable runs, not when it is posted.
						onTick(remainingSeconds);						
					}
				});
			}else{
				onTick(remainingSeconds);
			}
		}
	}
	
	public void onTick(int remainingSeconds){
		
	}
	
	public void onFinish(){
		
	}

}
