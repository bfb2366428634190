package com.obvavik.raghebmustafa;

/**
 * How a remote episode is played: streamed, or downloaded to the audio cache first.
 */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
