package com.obvavik.raghebmustafa;

/**
 * Told, on the main thread, of the metadata read from a track.
 */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo trackInfo);
}
