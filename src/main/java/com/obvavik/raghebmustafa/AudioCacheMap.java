package com.obvavik.raghebmustafa;

/**
 * STUB (to be written).
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;

	AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean contains(String key) { return false; }
	boolean isDownloaded(String key) { return false; }
	CacheItem getItem(String key) { return CacheItem.empty(); }
	CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
	void setStatus(String key, CacheItem.CacheStatus status) { }
	int getProgress(String key) { return 0; }
	void setProgress(String key, int progress) { }
	void setStatusWithProgress(String key, int progress, CacheItem.CacheStatus status) { }
	void setPinned(String key, boolean pinned) { }
	String getDirectory() { return ""; }
	String getFilePath(String key) { return ""; }
	String getTempPath(String key) { return ""; }
	void setTempPath(String key, String path) { }
	String getAudioPath(String key) { return key; }
	void mergeFrom(AudioCacheMap other) { }
}
