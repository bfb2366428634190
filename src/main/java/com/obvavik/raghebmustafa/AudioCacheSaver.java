package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.content.Intent;

/**
 * STUB (to be written).
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
