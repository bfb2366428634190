package com.obvavik.raghebmustafa;

/**
 * The metadata read from a track; null where the track holds none.
 */
class TrackInfo {

	String artist;
	String album;
	String genre;
}
