package com.obvavik.raghebmustafa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri, oldest first. Past maxSize items the oldest unpinned one is
 * dropped, so saved positions stay bounded while downloaded copies are kept. The methods are
 * synchronized because the loader, saver and updater threads use a registered map too.
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;

	private final int maxSize;
	private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the map saved in the app's private file of that name; a missing file throws
	 * FileNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.items = (LinkedHashMap<String, CacheItem>) in.readObject();
			return map;
		}
	}

	synchronized void write(Context context, String filename) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(items);
		}
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isDownloaded(String key) {
		return getItem(key).pinned;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	synchronized int getProgress(String key) {
		return getItem(key).progress;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setStatusWithProgress(String key, int progress, CacheItem.CacheStatus status) {
		item(key).progress = progress;
		setStatus(key, status);
	}

	synchronized void setPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	synchronized void setFilePath(String key, String path) {
		item(key).filePath = path;
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.obvavik.raghebmustafa/files/audio_cache").getPath();
	}

	/**
	 * The item's own file path, else one in the cache directory named by the uri's hash and its
	 * last path segment, so two uris ending alike get two files.
	 */
	synchronized String getFilePath(String key) {
		String path = getItem(key).filePath;
		if (path != null && path.length() > 0) {
			return path;
		}
		String segment = Uri.parse(key).getLastPathSegment();
		String name = segment == null ? "" : segment.replaceAll("[^\\w.-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	String getTempPath(String key) {
		return getFilePath(key) + ".tmp";
	}

	synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	/**
	 * What to play for the uri: the downloaded file while it exists, else the uri itself.
	 */
	synchronized String getAudioPath(String key) {
		String path = getFilePath(key);
		return isDownloaded(key) && new File(path).exists() ? path : key;
	}

	/**
	 * Takes the other map's items that this one lacks, and its downloaded copy of an item that
	 * this one has not downloaded.
	 */
	synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem mine = items.get(entry.getKey()), theirs = entry.getValue();
				if (mine == null) {
					items.put(entry.getKey(), theirs);
				} else if (!mine.pinned && theirs.pinned) {
					mine.pinned = true;
					mine.filePath = theirs.filePath;
				}
			}
		}
		trim(maxSize);
	}

	/**
	 * The item for key, added when missing.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			trim(maxSize - 1);
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Drops the oldest unpinned items past size, deleting a file left at their path.
	 */
	private void trim(int size) {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > size && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			if (!entry.getValue().pinned) {
				String key = entry.getKey(), path = getFilePath(key);
				it.remove();
				File file = new File(path);
				if (file.exists()) {
					boolean deleted = file.delete();
					if (deleteListener != null) {
						deleteListener.onDeleteResult(key, path, deleted);
					}
				}
			}
		}
	}
}
