package com.obvavik.raghebmustafa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread twice a second between start and stop.
 */
class StatusBlinker {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	StatusBlinker(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
