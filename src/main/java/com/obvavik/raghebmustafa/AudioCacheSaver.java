package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME to the private file of that name and answers
 * SAVED, ERROR or CANCELLED with FILENAME. Started as a foreground service, so it shows a
 * notification while it works.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a foreground cache service, on the channel AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
		String result;
		try {
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.getRegisteredCache(filename).write(this, filename);
				result = "SAVED";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename));
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
