package com.obvavik.raghebmustafa;

/**
 * A track that TrackLoader found playable: the uri to play it from.
 */
class TrackResult {

	final String uri;

	TrackResult(String uri) {
		this.uri = uri;
	}
}
