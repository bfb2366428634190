package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one in use, and saves that file; answers SAVED, ERROR or CANCELLED with all the
 * extras it was given. Started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.obvavik.raghebmustafa.extra.KEY");
		String result;
		try {
			// The registered map is the newest state of that file.
			AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.setPinned(key, true);
				map.setFilePath(key, intent.getStringExtra("com.obvavik.raghebmustafa.extra.PATH"));
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.write(this, filename);
				result = "SAVED";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
