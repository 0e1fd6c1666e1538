/*
 * Counts a remaining time in milliseconds down by a fixed step, one step per interval, on an
 * Android Handler. The constructor schedules the first tick at once, and the tick reposts itself
 * while the timer is started and time remains. When a tick finds the timer stopped, it clears
 * isPosted so that start can queue a new tick.
 */
package com.drateria.sdk.support.help;

import android.os.Handler;
import android.util.Log;

public class CustomCountDownTimer {

	private static final String	LOG_TAG	= CustomCountDownTimer.class.getName();
	
	private long				millis;
	private long				interval;
	private boolean				isStarted;
	private Handler				handler;
	private Runnable			counter;
	/**
	 * Set while a tick is queued, so start never begins a second chain of ticks.
	 */
	private boolean				isPosted;
	public CustomCountDownTimer(long millis, long interval) {
		this.millis = millis;
		this.interval = interval;
		this.isStarted = false;
		initialize();
	}
	
	public boolean isStarted() {
		return this.isStarted;
	}
	
	public void stop() {
		this.isStarted = false;
	}
	
	public long getCurrentTime() {
		return this.millis;
	}
	
	public void start() {
		this.isStarted = true;
		if (!isPosted) {
			isPosted = true;
			handler.postDelayed(counter, interval);
		}
	}
	
	
	public void initialize() {
		
		// Handler binds to the creating thread's Looper, so ticks run there.
		handler = new Handler();
		Log.v(LOG_TAG, "starting");
		// Ticks every interval while started; stops rescheduling when not started or once time runs out.
		counter = new Runnable() {
			
			@Override
			public void run() {
				if (isStarted) {
					if (millis <= 0) {
						Log.v(LOG_TAG, "finished");
						
					} else {
						// Clamped at zero: 1000 ms with 300 ms steps ends at 0.
						millis = Math.max(0, millis - interval);
						handler.postDelayed(this, interval);
					}
				} else {
					// Lets the next start repost the tick.
					isPosted = false;
				}
			}
		};
		
		isPosted = true;
		handler.postDelayed(counter, interval);
		
	}
}
