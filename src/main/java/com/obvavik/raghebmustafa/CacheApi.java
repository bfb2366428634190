package com.obvavik.raghebmustafa;

/**
 * What the audio cache tells about one item, by its uri.
 */
public interface CacheApi {

	int getProgress(String key);

	CacheItem.CacheStatus getStatus(String key);
}
