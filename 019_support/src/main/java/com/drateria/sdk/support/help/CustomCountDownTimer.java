package com.drateria.sdk.support.help;

import android.os.Handler;
import android.util.Log;

public class CustomCountDownTimer {

	private static final String	LOG_TAG	= CustomCountDownTimer.class.getName();
	
	private long				millis;
	private long				interval;
	private boolean				isStarted;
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
	}
	
	
	public void initialize() {
		
		// new Handler() binds to the calling thread's Looper, so construct this on a thread that
		// has one.
		final Handler handler = new Handler();
		Log.v(LOG_TAG, "starting");
		// Ticks every interval; counts down only while started and stops rescheduling once time runs out.
		Runnable counter = new Runnable() {
			
			@Override
			public void run() {
				if (isStarted) {
					// Nothing is reposted after this, so later start() calls never resume
					// counting.
					if (millis <= 0) {
						Log.v(LOG_TAG, "finished");
						
					} else {
						// Can overshoot below zero: 1000 ms with 300 ms steps ends at -200.
						millis = millis - interval;
						handler.postDelayed(this, interval);
					}
				} else {
					handler.postDelayed(this, interval);
				}
			}
		};
		
		handler.postDelayed(counter, interval);
		
	}
}
