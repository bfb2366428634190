package com.obvavik.raghebmustafa;

/**
 * Told of every status set on an item of an audio cache map.
 */
public interface StatusListener {

	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
