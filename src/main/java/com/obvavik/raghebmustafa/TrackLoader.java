package com.obvavik.raghebmustafa;

import android.content.Context;

/**
 * STUB (to be written): resolves an item's location on a worker thread.
 */
class TrackLoader {

	interface TrackLoadListener {
		void onTrackResult(TrackResult result);

		void onTrackLoadError(String error, int errorCode);
	}
}
