package com.obvavik.raghebmustafa;

import android.os.Environment;

/**
 * Whether the shared storage that the audio cache downloads to can be written.
 */
final class StorageUtils {

	private StorageUtils() {
	}

	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
