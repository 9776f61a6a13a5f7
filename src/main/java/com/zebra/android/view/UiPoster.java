/*
 * Runs Runnables later on the thread whose Looper the static handler was bound to when the class
 * was first loaded, by wrapping each one in a WHAT_RUN message. post waits one frame, which is
 * exactly 16 ms because 1000 / 60 truncates, and postDelayed waits the given number of
 * milliseconds.
 */
package com.zebra.android.view;

import android.os.Handler;
import android.os.Message;

public class UiPoster {
	/**
	 * 1 second / 60 frames, about 16 ms per frame
	 */
	public static final int FRAME_DELAY_MS = 1000 / 60;

	private static final Handler handler = new RunnableHandler();
	private static final int WHAT_RUN = 1000;

	private UiPoster() {
		// The class only has static helpers, so constructing it always throws.
		throw new UnsupportedOperationException();
	}

	public static void post(Runnable runnable) {
		Message msg = new Message();
		msg.what = WHAT_RUN;
		msg.obj = runnable;
		handler.sendMessageDelayed(msg, FRAME_DELAY_MS);
	}

	public static void postDelayed(Runnable runnable, long delay) {
		Message msg = new Message();
		msg.what = WHAT_RUN;
		msg.obj = runnable;
		handler.sendMessageDelayed(msg, delay);
	}

	private static class RunnableHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_RUN:
				Runnable runnable = (Runnable) msg.obj;
				// A null Runnable is skipped rather than run.
				if (null != runnable) {
					runnable.run();
				}
				break;
			default:
				break;
			}
		}
	}

}
