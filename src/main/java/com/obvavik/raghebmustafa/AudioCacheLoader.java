/*
 * A worker thread reads a saved cache map and registers it unless the service was destroyed during
 * the read. The outcome goes out as a local broadcast whose action ends in the result word, and
 * MERGE_AND_DELETE falls back to false when absent.
 */
package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map of the private file FILENAME, registers it under that name for
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set by onDestroy on the main thread while onHandleIntent runs on the worker, hence volatile;
	 * it is checked only after the read, so the read finishes but its map is not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename)
				.putExtra("com.obvavik.raghebmustafa.extra.MERGE_AND_DELETE",
					intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.MERGE_AND_DELETE", false)));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
