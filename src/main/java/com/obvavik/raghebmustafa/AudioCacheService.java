/*
 * Keeps an in-memory map of audio items keyed by source URI, saves it to and loads it from named
 * files, and drives downloads into it. Requests come either as start intents or as direct calls on
 * the bound instance. Loading, saving, downloading and updating another file's entries are handed
 * to separate services, whose outcomes return as local broadcasts handled by four inner receivers.
 * Each status change on the map stamps lastChangeTime, and saveIfChanged starts a save only when
 * that stamp is newer than lastSaveTime. The foreground notification stays up while downloadCount
 * is above zero; it is dropped, after a save if needed, when the last counted download ends.
 */
package com.obvavik.raghebmustafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheApi query is passed to the map in use. When onDestroy has cleared that map, the query
 * returns a neutral value instead: NONE, an empty string, false, -1 or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheApi {

	/**
	 * Posts progress updates under the same id that startForeground uses, so they change the
	 * foreground notification in place.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily once and then reused, so each progress update only changes text and progress on
	 * the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads started through startDownload that have not yet been reported finished,
	 * cancelled or failed. Every decrement clamps it at zero.
	 */
	private int downloadCount;

	/**
	 * Each call counts one more download. Because the notification id is always the same, two
	 * downloads still show one notification, and downloadCount is 2.
	 */
	private void showForegroundNotification(Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The size passed to every AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Static, so it is shared by every service instance and by static callers, and it outlives any
	 * one instance. It is a ConcurrentHashMap, which cannot hold null keys or values, so callers
	 * filter those out first.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * With a live instance, this saves at once if anything changed. Otherwise it starts the
	 * service with SAVE_CACHE and ONLY_IF_CHANGED. No FILENAME extra is set, so onStartCommand
	 * falls back to currentFileName.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			context.startService(new Intent("com.obvavik.raghebmustafa.AudioCache.action.SAVE_CACHE", null, context
					.getApplicationContext(), AudioCacheService.class)
				.putExtra("com.obvavik.raghebmustafa.extra.ONLY_IF_CHANGED", true));
		}
	}

	/**
	 * Registers the cache map under the given file name, or unregisters it when the map is null.
	 */
	public static void registerCache(String key, AudioCacheMap val) {
		final boolean haveKey = key != null && key.length() > 0;
		if (haveKey) {
			// Created on the first registration. Until then, getRegisteredCache returns null for
			// every name.
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				// A null map means removal, since the map type cannot store null values.
				if (val != null) {
					cacheMaps.put(key, val);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Sets the flag "notfound_" plus the file name in the service's private preferences, and
	 * preloadCache then skips that file. A null or empty key writes nothing. apply() commits the
	 * change asynchronously.
	 */
	private static void markNotFound(Context context, String key) {
		final boolean haveKey = key != null && key.length() > 0;
		if (haveKey) {
			final String notFoundKey = "notfound_" + key;
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(notFoundKey, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Saves only when the name and map are present and that same file is not already being saved.
	 * Example: saving "a" while "a" is running is skipped. Saving "b" while "a" runs goes ahead
	 * and replaces savingFileName, so later results for "a" no longer match in
	 * AudioCacheSaverReceiver.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		final boolean
			haveFilename = filename != null && filename.length() > 0,
			haveCache = cache != null,
			alreadySaving = haveFilename && filename.equals(savingFileName);
		if (haveFilename && haveCache && !alreadySaving) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registering the map makes it reachable through getRegisteredCache under the name
			// sent in the intent, which is the only data the saver receives.
			registerCache(filename, cache);
			intent.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename);
			savingFileName = filename;
			// Recorded before the save starts and copied into lastSaveTime when SAVED arrives. Any
			// change stamped after this moment therefore still counts as unsaved.
			saveStartTime = System.currentTimeMillis();
			// On Android O and later, this lets the saver start from the background, and the saver
			// must then call startForeground.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes the map for filename the one in use. With no registered map, a new empty one is used
	 * and filled by an asynchronous load; when merge is true, entries of the map in use are merged
	 * into the registered one before it replaces it.
	 */
	private void switchToCache(String filename, boolean merge) {
		// The file may already be registered, whether it was loaded earlier, preloaded, or left
		// there by a save.
		AudioCacheMap cache = getRegisteredCache(filename);
		if (cache == null) {
			// The map in use is replaced at once by an empty one. It is registered before
			// loadCache runs, so a second switch to the same file finds this map instead of making
			// another.
			this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			this.cache.statusListener = cacheStatusListener;
			registerCache(filename, this.cache);
			loadCache(filename);
		} else {
			// Listeners are set on every switch, so status changes and deletions in the chosen map
			// reach this service no matter where the map was created.
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			// Skipped when both are the same object, which would otherwise merge a map into
			// itself.
			if (merge && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}
		// Set in both branches. The receivers compare incoming file names against it to decide
		// what belongs to the map in use.
		currentFileName = filename;
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getRegisteredCache(String filename) {
		final boolean haveKey = filename != null && filename.length() > 0;
		AudioCacheMap cache = null;
		if (haveKey && cacheMaps != null) {
			cache = cacheMaps.get(filename);
		}
		return cache;
	}

	/**
	 * Saves the current cache if it changed since the last save.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			saveCache(currentFileName);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.raghebmustafa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times are in milliseconds and start at zero, so a fresh instance reports no change.
	 * Example: a change at 5000 and a save at 4000 gives true; equal times give false.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The channel id matches the channel that onCreate creates. setOnlyAlertOnce keeps the
	 * frequent progress updates from alerting again, and setOngoing keeps the user from swiping
	 * the notification away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the map in use under the given file name.
	 */
	private void saveCache(String filename) {
		startSaving(filename, this.cache);
	}

	/**
	 * Given to every map this service creates or adopts. It turns the outcome of a deletion done
	 * inside the map into a DELETED broadcast or an ERROR broadcast with a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public void onDeleteResult(String key, String path, boolean result) {
				if (result) {
					broadcastDeleted(key, path);
				} else {
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	/**
	 * Field initializers run in textual order. deleteListener is declared above, so it is already
	 * set here. cacheStatusListener is declared below and is still null at this point, which is
	 * why onCreate attaches it afterwards.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private long lastChangeTime, lastSaveTime, saveStartTime;

	/**
	 * Every status change stamps lastChangeTime, which makes the next saveIfChanged save. It also
	 * sends a STATUS_CHANGE broadcast and forwards the change to statusListener when one is set.
	 */
	final private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes. When it is null, only the broadcast goes out.
	 */
	private StatusListener statusListener;

	/**
	 * Empty means no file has been chosen yet. In that case selectCache merges the collected
	 * entries into the first chosen file instead of saving them under a name.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the running save ends. The saver receiver and loadCache both clear it
	 * when that load starts.
	 */
	private String queuedFileName = "";

	@Override
	public IBinder onBind(Intent intent) {
		// The binder wraps this instance, so bound clients call the public methods directly
		// instead of sending intents.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. On older versions NotificationCompat
		// ignores the channel id given to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			// Low importance with no lights, vibration, badge or lock-screen display keeps
			// download progress silent.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a cleared map or the shared EMPTY map, so the methods below always work on a
		// private, writable map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}

		// Must be done here rather than in the field initializer, where cacheStatusListener was
		// still null.
		cache.statusListener = cacheStatusListener;

		// The null checks register each receiver once per instance. onDestroy unregisters them and
		// sets them back to null.
		if (downloaderReceiver == null) {
			IntentFilter downloadedFilter =
				new IntentFilter("com.obvavik.raghebmustafa.FileDownloader.broadcast.DOWNLOADED");
			downloadedFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.DOWNLOADING");
			downloadedFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.PROGRESS");
			downloadedFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.CANCELLED");
			downloadedFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.ERROR");
			downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter =
				new IntentFilter("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// The name guards start as empty rather than null, so the equality checks in the
				// receivers match nothing until a save or load begins.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter =
				new IntentFilter("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter =
				new IntentFilter("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * The receivers are removed first, so the result of the save started below is never received
	 * by this instance. savingFileName is reset to empty before that save, so a stale name cannot
	 * block it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may still be held in cacheMaps after this point. Detaching the listeners stops
		// it from calling back into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// From here on, every query method falls back to its neutral value.
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START only ensures the service exists. SET_ITEM and unknown actions do nothing.
	 * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
	 * start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (!action.equals("com.obvavik.raghebmustafa.AudioCache.action.START")) {
			if (action.equals("com.obvavik.raghebmustafa.AudioCache.action.SAVE_CACHE")) {
				// With no FILENAME extra and currentFileName "main", "main" is saved. When both
				// are empty, startSaving receives an empty or null name and does nothing.
				String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						filename = currentFileName;
					}
				}
				// Defaults to false, so an explicit SAVE_CACHE saves even when nothing changed.
				// requestSave sets it to true.
				boolean onlyIfChanged = intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.ONLY_IF_CHANGED", false);
				if (!onlyIfChanged || hasChangedSinceSave()) {
					saveCache(filename);
				}
			} else if (action.equals("com.obvavik.raghebmustafa.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						filename = currentFileName;
					}
				}
				// Reloading the current file ends in LOADED, and that calls switchToCache with
				// merge, so entries already in memory are kept.
				loadCache(filename);
			} else if (action.equals("com.obvavik.raghebmustafa.AudioCache.action.SET_ITEM")) {
				// nothing to do
			} else if (action.equals("com.obvavik.raghebmustafa.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY_INTENT");

				startDownload(fromUri, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("com.obvavik.raghebmustafa.AudioCache.action.DELETE")) {
				String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				deleteCache(fromUri);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again to the
	 * same running service.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Holds URIs this service started, or that the downloader reported as DOWNLOADING. It is set
	 * back to null whenever it becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Returns -1 when no map is in use; otherwise the map gives the value.
	 */
	@Override
	public final int getProgress(String key) {
		final boolean haveCache = cache != null;
		int progress = -1;
		if (haveCache) {
			progress = cache.getProgress(key);
		}
		return progress;
	}

	/**
	 * Stamps lastChangeTime here, so a change in progress alone is enough for saveIfChanged to
	 * save.
	 */
	public final void setProgress(String key, int progress) {
		final boolean haveCache = cache != null;
		if (haveCache) {
			cache.setProgress(key, progress);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * No stamp is made here. lastChangeTime moves only if the map reports the change through
	 * cacheStatusListener.
	 */
	public final void setStatusWithProgress(String key, int progress, CacheItem.CacheStatus status) {
		final boolean haveCache = cache != null;
		if (haveCache) {
			cache.setStatusWithProgress(key, progress, status);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		final boolean haveCache = cache != null;
		if (haveCache) {
			cache.setStatus(key, status);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.raghebmustafa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public final boolean startDownload(String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the download is pending, already cached, or started, and false with no
	 * cache, an empty fromUri, or no network. Only a download that is started shows the
	 * notification and raises downloadCount, so each one is lowered again when it ends.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result;
		// A URI already pending returns true without starting the downloader again, so repeated
		// requests do not launch duplicate downloads.
		if (isPendingDownload(fromUri)) {
			result = true;
		} else {
			final boolean
				haveCache = cache != null,
				haveFromUri = fromUri != null && fromUri.length() > 0;
			if (!haveCache) {
				result = false;
			} else if (!haveFromUri) {
				result = false;
			} else if (!overwrite && cache.isDownloaded(fromUri) &&
				new File(cache.getFilePath(fromUri)).exists()) {
				String toPath = cache.getFilePath(fromUri);
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				result = true;
			} else if (NetworkUtils.isConnected()) {
				// The notification is shown, and downloadCount raised, only on this path. The
				// receivers lower the count once for each such start.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				// The temporary path is stored on the item before the downloader starts, so the
				// map knows it during the transfer.
				String tempPath = cache.getTempPath(fromUri);
				cache.setTempPath(fromUri, tempPath);

				final Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", fromUri);
				intent.putExtra("com.obvavik.raghebmustafa.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.obvavik.raghebmustafa.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", autoplay);
				// The downloader's broadcasts echo this name back. That lets
				// FileDownloaderReceiver tell whether a result belongs to the map in use, or to a
				// file that was switched away from meanwhile.
				intent.putExtra("com.obvavik.raghebmustafa.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.obvavik.raghebmustafa.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.obvavik.raghebmustafa.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.obvavik.raghebmustafa.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				startService(intent);

				// Added after the downloader is started, so a second request for the same URI
				// returns true at the top.
				addPendingDownload(fromUri);
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		if (cache != null) {
			return cache.getStatus(key);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.raghebmustafa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setPinned(String key, boolean value) {
		if (cache != null) {
			cache.setPinned(key, value);
		}
	}


	/**
	 * Carries no detail; FILE is an empty string, unlike the URI-specific broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both are null until onCreate sets them to empty. The checks call equals on the incoming
	 * name, so a null field simply matches nothing.
	 */
	private String loadingFileName, savingFileName;

	// intent based loading
	final void loadCache(String filename) {
		final boolean
			haveFilename = filename != null && filename.length() > 0,
			alreadyLoading = haveFilename && filename.equals(loadingFileName);

		if (haveFilename && !alreadyLoading) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loads another cache file and merges its entries into the map in use; that file is then
	 * deleted.
	 *
	 * @param filename the cache file to merge
	 */
	public final void preloadCache(String filename) {
		// A file that is flagged not found, or that is the current file, is skipped. After a
		// successful merge the loader receiver flags the file, so each file is merged at most
		// once.
		final boolean
			haveFilename = filename.length() > 0,
			notCurrentFile = !filename.equals(currentFileName);
		if (haveFilename) {
			final SharedPreferences preferences =
				getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			final boolean
				notFound = preferences != null &&
					preferences.getBoolean("notfound_" + filename, false);
			if (!notFound && notCurrentFile) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename);
				intent.putExtra("com.obvavik.raghebmustafa.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Same file: nothing happens. No current name yet: the entries gathered so far are merged into
	 * the chosen file's map. Otherwise the current map is registered and saved under its own name,
	 * then replaced without merging. With no map at all, it simply switches.
	 */
	public final void selectCache(String filename) {
		final boolean haveFilename = filename.length() > 0;
		if (haveFilename) {
			if (cache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToCache(filename, true);
					return;
				}
				// If a save of currentFileName is already running, startSaving skips this one, and
				// the running save covers the map.
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			}
			switchToCache(filename, false);
		}
	}

	/**
	 * Tolerates a null set and a null URI, returning false for both.
	 */
	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is sent a cancel. The item's status and the download count
	 * change only when a CANCELLED broadcast comes back.
	 */
	public final void cancelDownload(String fromUri) {
		final boolean
			haveCache = cache != null,
			haveFromUri = fromUri != null && fromUri.length() > 0;
		if (haveCache && haveFromUri) {
			CacheItem.CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent(
					"com.obvavik.raghebmustafa.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", fromUri);
				intent.putExtra("com.obvavik.raghebmustafa.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.obvavik.raghebmustafa.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once a downloaded item is handled, even when the file deletion is still running
	 * or no path is stored. Network, map and key must all be present, otherwise it returns false
	 * without changing anything.
	 */
	public final boolean deleteCache(final String key) {
		final boolean
			haveCache = cache != null,
			haveKey = key != null && key.length() > 0;
		if (!haveCache) {
			return false;
		} else if (!haveKey) {
			return false;
		} else if (!NetworkUtils.isConnected()) {
			return false;
		} else if (cache.isDownloaded(key)) {
			final String path = cache.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The deletion runs asynchronously through FileDeleter. The item is unpinned
					// and set to READY only when the callback reports success; on failure an ERROR
					// broadcast carries the message.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean ok) {
							if (ok) {
								cache.setPinned(key, false);
								cache.setStatus(key, CacheItem.CacheStatus.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so the entry is reset without a DELETED broadcast.
					cache.setPinned(key, false);
					cache.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String fromUri) {
		if (cache != null) {
			return cache.contains(fromUri);
		} else {
			return false;
		}
	}

	public final boolean isDownloaded(String fromUri) {
		if (cache != null) {
			return cache.isDownloaded(fromUri);
		} else {
			return false;
		}
	}

	public final String getFilePath(String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		} else {
			return "";
		}
	}

	public final String getAudioPath(String fromUri) {
		if (cache != null) {
			return cache.getAudioPath(fromUri);
		} else {
			return "";
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent by its enum name, under the FILE extra rather than FROM_URI.
	 */
	void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.STATUS", status.name());
		intent.putExtra("com.obvavik.raghebmustafa.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the downloader's broadcasts. A result counts as belonging to the map in use when its
	 * echoed file name is the current one, or when the map already holds the URI. The action
	 * checks are separate ifs, but the actions are distinct, so at most one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename =
				intent.getStringExtra("com.obvavik.raghebmustafa.extra.AUDIO_CACHE_FILENAME");
			final boolean inCurrentCache =
				filename != null &&
				filename.equals(currentFileName);
			if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				final boolean
					haveUri = fromUri != null && fromUri.length() > 0,
					insideCache = haveUri && (inCurrentCache || cache.contains(fromUri));
				if (haveUri && insideCache) {
					final String toPath =
						intent.getStringExtra("com.obvavik.raghebmustafa.extra.TO_PATH");

					// A download reported as running is added as pending too, so a later
					// startDownload for the same URI does not start it again.
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				final boolean
					haveUri = fromUri != null && fromUri.length() > 0;
				if (haveUri) {
					if (inCurrentCache || cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.obvavik.raghebmustafa.extra.TO_PATH");

						// A finished download is pinned and marked DOWNLOADED in the map in use.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						final boolean
							autoplay = intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								// If the PendingIntent was cancelled, autoplay is skipped, and the
								// download still counts as done.
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Computed before the removal below, which would otherwise make
						// isPendingDownload false.
						final boolean
							wasPendingDownload = isPendingDownload(fromUri),
							shouldUntrackDownload = inCurrentCache || wasPendingDownload;

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Example: two counted downloads give a count of 2. When the first
						// finishes, the count is 1 and the notification stays. When the second
						// finishes, the count is 0, unsaved changes are saved, and
						// stopForeground(true) removes the notification.
						if (shouldUntrackDownload) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// the download belongs to another cache file, which is updated separately
					if (!inCurrentCache) {
						// This also runs when the URI is in the map in use but was started under
						// another file name, so both that map and the other file's entry are
						// updated.
						final String toPath = intent.getStringExtra("com.obvavik.raghebmustafa.extra.TO_PATH");
						final boolean okToSubmit =
							filename != null && !filename.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty();
						if (okToSubmit) {
							final Intent downloadUpdaterIntent = new Intent(
								"com.obvavik.raghebmustafa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra, including AUTOPLAY and
								// AUTOPLAY_INTENT. The three puts that follow then set their own
								// keys explicitly.
								downloadUpdaterIntent.putExtras(intent.getExtras());
							}
							downloadUpdaterIntent.putExtra("com.obvavik.raghebmustafa.extra.AUDIO_CACHE_FILENAME", filename);
							downloadUpdaterIntent.putExtra("com.obvavik.raghebmustafa.extra.KEY", fromUri);
							downloadUpdaterIntent.putExtra("com.obvavik.raghebmustafa.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, downloadUpdaterIntent);
						}
					}
				}
			}
			if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				final boolean
					haveUri = fromUri != null && fromUri.length() > 0,
					insideCache = haveUri && (inCurrentCache || cache.contains(fromUri));
				if (haveUri && insideCache) {
					final long
						progressBytes = intent.getLongExtra("com.obvavik.raghebmustafa.extra.PROGRESS_BYTES", 0L),
						totalBytes = intent.getLongExtra("com.obvavik.raghebmustafa.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.obvavik.raghebmustafa.extra.TO_PATH");
					int index;
					// Only the last path segment is shown. Example: "/data/audio/song.mp3" becomes
					// "song.mp3", and "C:\a\b.mp3" becomes "b.mp3". A path with no separator is
					// kept whole.
					if (path == null) {
						path = "";
					} else if ((index = path.lastIndexOf('/')) >= 0) {
						path = path.substring(index + 1);
					} else if ((index = path.lastIndexOf('\\')) >= 0) {
						path = path.substring(index + 1);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Posting under the foreground id updates that notification instead of adding
					// a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				final boolean
					haveUri = fromUri != null && fromUri.length() > 0,
					insideCache = haveUri && (inCurrentCache || cache.contains(fromUri));
				if (haveUri && insideCache) {
					// Pending removal and the count work as in the DOWNLOADED branch: the
					// condition is read before removal, and the count is clamped at zero.
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					final boolean
						shouldUntrackDownload = inCurrentCache || isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (shouldUntrackDownload) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
				final boolean
					haveUri = fromUri != null && fromUri.length() > 0,
					insideCache = haveUri && (inCurrentCache || cache.contains(fromUri));
				if (haveUri && insideCache) {
					// A message from the downloader is passed on with the URI. Without one, the
					// generic error broadcast is sent.
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					final String error =
						intent.getStringExtra("com.obvavik.raghebmustafa.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						broadcastErrorMessage(fromUri, error);
					} else {
						broadcastError();
					}
					final boolean
						shouldUntrackDownload = inCurrentCache || isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (shouldUntrackDownload) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.raghebmustafa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only results for the file in savingFileName are acted on, so results of a replaced save are
	 * ignored. Each of the three outcomes frees the guard and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				// A SAVED broadcast for a replaced save does not move lastSaveTime, so its changes
				// still count as unsaved.
				if (filename != null && filename.equals(savingFileName)) {
					// A change made while the save ran is newer than this and is saved again.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.obvavik.raghebmustafa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.raghebmustafa.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.raghebmustafa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles two kinds of load. A MERGE_AND_DELETE load, started by preloadCache, folds another
	 * file into the map in use. A plain load, started by loadCache, makes the current file's map
	 * the one in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.MERGE_AND_DELETE", false)) {

						boolean loaded = false;

						// When a merge of another file succeeds, its map takes over as the map in
						// use under currentFileName. The other file is deleted and flagged not
						// found, and its registration is removed.
						if (!filename.equals(currentFileName)) { // check if other cache (or else its file) needs deleting

							AudioCacheMap otherCache = getRegisteredCache(filename);

							if (otherCache != null) {
								otherCache.deleteListener = deleteListener;
								otherCache.statusListener = cacheStatusListener;

								// The map in use is merged into the other file's map, which then
								// replaces it. No entries are lost when the object changes.
								if (otherCache != cache && cache != null) {
									otherCache.mergeFrom(cache);
								}
								// The current file's map may be loaded already but not yet in use;
								// the registration below would drop it, so its entries are taken too.
								AudioCacheMap loadedCache = getRegisteredCache(currentFileName);
								if (loadedCache != null && loadedCache != otherCache) {
									otherCache.mergeFrom(loadedCache);
								}
								cache = otherCache;

								registerCache(currentFileName, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache files are stored.
								File otherCacheFile = getFileStreamPath(filename);
								String otherCacheFilePath = otherCacheFile.getAbsolutePath();
								if (otherCacheFile.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean ok) {
											// the result of deleting the merged cache file is ignored
										}
									}).execute(otherCacheFilePath);
								}
								// Flagged so preloadCache never requests this file again, even if
								// the deletion failed.
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								loaded = true;
							}
						}

						// When the file is the current one, or nothing was registered under its
						// name, no broadcast is sent and the map in use stays as it was.
						if (loaded) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {

						// Only a load for the current file replaces the map in use; merge is true
						// so entries already in memory are merged into the loaded map.
						switchToCache(filename, true);

						if (filename.equals(queuedFileName)) {
							queuedFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			// Ignored unless the cancelled load is the one still tracked.
			if ("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			if ("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				// A missing merge file is only flagged, which stops later preloads of it. A
				// missing plain load of the tracked file becomes an error broadcast and frees the
				// guard.
				if (intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.obvavik.raghebmustafa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
				// Errors from merge loads are ignored; only the tracked plain load reports an
				// error and frees the guard.
				if (!intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of updating an entry in a cache file other than the one in use, which
	 * FileDownloaderReceiver started after a DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.obvavik.raghebmustafa.extra.KEY");
				final boolean
					haveKey = key != null && key.length() > 0;
				if (haveKey) {
					final String path = intent.getStringExtra("com.obvavik.raghebmustafa.extra.PATH");
					final boolean autoplay =
						intent.getBooleanExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Example: a download starts under file "a", then the user switches to "b".
					// DOWNLOADED arrives naming "a", and "b" does not hold the URI, so nothing was
					// decremented there. This SAVED result finds the URI still pending and lowers
					// the count. If the URI was in the map in use, the count was lowered earlier
					// and only the broadcast is sent here.
					final boolean wasPendingDownload = isPendingDownload(key);
					if (wasPendingDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			// Cancellation and error of an update only release a download still counted as
			// pending. No broadcast is sent for either.
			if ("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.obvavik.raghebmustafa.extra.KEY");
				final boolean
					haveKey = key != null && key.length() > 0,
					wasPendingDownload = haveKey && isPendingDownload(key);
				if (haveKey && wasPendingDownload) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.obvavik.raghebmustafa.extra.KEY");
				final boolean
					haveKey = key != null && key.length() > 0,
					wasPendingDownload = haveKey && isPendingDownload(key);
				if (haveKey && wasPendingDownload) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
