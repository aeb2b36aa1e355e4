/*
 * Repeats one Runnable on the given Handler; the started flag, set by startTimer and cleared by
 * stopTimer, decides whether each run sends message 0 and schedules the next.
 */
package com.talromex.kuqi.utils;

import android.os.Handler;

/**
 * Sends the handler a message every half second while started, so the player's progress is
 * refreshed. Starting or stopping again is harmless.
 */
public class MusicTimer {

	private static final long INTERVAL = 500;

	private final Handler mHandler;
	private boolean started;

	/**
	 * The check on started ends the chain for a run that was already queued when the timer
	 * stopped.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (started) {
				mHandler.sendEmptyMessage(0);
				mHandler.postDelayed(this, INTERVAL);
			}
		}
	};

	public MusicTimer(Handler handler) {
		mHandler = handler;
	}

	public void startTimer() {
		if (!started) {
			started = true;
			// The first message comes one interval after start, not at once.
			mHandler.postDelayed(tick, INTERVAL);
		}
	}

	public void stopTimer() {
		started = false;
		mHandler.removeCallbacks(tick);
	}
}
