package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.content.Intent;

/**
 * STUB (to be written).
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
