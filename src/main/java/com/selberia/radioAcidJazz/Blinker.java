package com.selberia.radioAcidJazz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running is set. The caller starts it by
 * posting task and setting running, and stops it by removing task and clearing running.
 */
public class Blinker {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long interval = 500;
	public boolean running;
	public final Runnable task;

	public Blinker(final Runnable runnable) {
		task = new Runnable() {
			public void run() {
				runnable.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
