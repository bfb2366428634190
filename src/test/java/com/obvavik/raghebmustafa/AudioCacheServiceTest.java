/*
 * Robolectric tests that drive AudioCacheService against a loopback HTTP server, which serves one
 * audio body and one HTML page under an audio-like name. Each test calls open() to bind the
 * service, preload the legacy cache file and select the podcast's cache file, and then calls
 * host.idle() so the queued loads, downloads and saves run. Broadcasts from the downloader and
 * cache families are recorded in order and checked by action and extras, next to the files on
 * disk. The last test uses AudioCacheMap directly to check eviction, listeners, file paths and
 * merging.
 */
package com.obvavik.raghebmustafa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * PODCAST is the selected cache file, LEGACY the older file that is merged in and then
	 * deleted, and OTHER the file the screen switches to during a download; EXTRA, DL and AC are
	 * the prefixes of extras and broadcast actions.
	 */
	private static final String PODCAST = "Podcast_1595042605_4ddeb0ef8e_cache.dat", LEGACY = "audio_cache.dat",
		OTHER = "other_cache.dat", EXTRA = "com.obvavik.raghebmustafa.extra.",
		DL = "com.obvavik.raghebmustafa.FileDownloader.broadcast.", AC = "com.obvavik.raghebmustafa.AudioCache.broadcast.";
	/**
	 * Ten characters repeated 4000 times gives a 40000-byte body, so the last PROGRESS broadcast
	 * must report 40000 both as progress and as total.
	 */
	private static final byte[] AUDIO = "ID3 audio ".repeat(4000).getBytes();

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> sent = new ArrayList<>();
	/**
	 * Stores every broadcast of both families in arrival order; actions() and last() read from it.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sent.add(intent);
		}
	};
	/**
	 * The server's handler thread appends here while the test thread reads, so the list must
	 * tolerate concurrent use.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private Host host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and url() reads the chosen port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ep.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
		// An .mp3 path that answers with an HTML content type, which the service must refuse.
		server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Stays null in tests that never call open(), such as the map-only test.
		if (cache != null) {
			cache.onDestroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	private void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		// Records the Accept header of each request, which lets a test check the header value and
		// count how many requests were made.
		accepts.add(ex.getRequestHeaders().getFirst("Accept"));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/**
	 * A fresh process binds the cache service as the Episode screen does; nothing is idled yet.
	 */
	private AudioCacheService open() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
			filter.addAction(DL + action);
		}
		for (String action : asList("ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED")) {
			filter.addAction(AC + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The legacy file is preloaded before the podcast file is selected; the merge test depends
		// on both loads being queued before the first idle.
		cache = host.service(AudioCacheService.class);
		cache.preloadCache(LEGACY);
		cache.selectCache(PODCAST);
		return cache;
	}

	/**
	 * The actions of one family of recorded broadcasts, without their prefix.
	 */
	private List<String> actions(String prefix) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : sent) {
			// Only actions with this prefix are kept, and the prefix is cut off so lists compare
			// bare names such as "DOWNLOADED".
			if (intent.getAction().startsWith(prefix)) {
				actions.add(intent.getAction().substring(prefix.length()));
			}
		}
		return actions;
	}

	private Intent last(String action) {
		Intent found = null;
		// Each later match overwrites the earlier one, so the latest broadcast wins; the result is
		// null when none matched.
		for (Intent intent : sent) {
			if (intent.getAction().equals(action)) {
				found = intent;
			}
		}
		return found;
	}

	private void save() {
		app.startService(new Intent("com.obvavik.raghebmustafa.AudioCache.action.SAVE_CACHE", null, app,
			AudioCacheService.class));
		host.idle();
	}

	@Test
	public void downloadLandsInCacheAndRepeatIsAlreadyInCache() throws Exception {
		open();
		host.idle();
		String uri = url("/ep.mp3");
		// Nothing runs until idle, so right after startDownload the item is only QUEUED.
		assertTrue(cache.startDownload(uri, false));
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(uri));
		host.idle();
		assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(DL));
		// The download's end also saves the changed cache.
		assertEquals(asList("DOWNLOADED", "SAVED"), actions(AC));
		Intent progress = last(DL + "PROGRESS");
		assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(PODCAST, last(DL + "DOWNLOADED").getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		assertEquals(asList("audio/*"), accepts);
		File file = new File(cache.getFilePath(uri));
		assertEquals(file.getPath(), last(AC + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// The download goes to the file path plus ".tmp" (see getTempPath); that temp file must be
		// gone once the download completes.
		assertFalse(new File(file + ".tmp").exists());
		assertTrue(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
		assertEquals(file.getPath(), cache.getAudioPath(uri));

		sent.clear();
		// The second request for a cached uri sends no HTTP request (accepts stays at 1) and only
		// broadcasts ALREADY_IN_CACHE.
		assertTrue(cache.startDownload(uri, false));
		host.idle();
		assertEquals(asList("ALREADY_IN_CACHE"), actions(AC));
		assertEquals(1, accepts.size());
		assertTrue(cache.isDownloaded(uri));
		// No download, so no download notification.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlAnswerIsRefused() {
		open();
		host.idle();
		String uri = url("/page.mp3");
		cache.startDownload(uri, false);
		host.idle();
		assertEquals(asList("DOWNLOADING", "ERROR"), actions(DL));
		// The error message must name the refused content type.
		assertTrue(last(DL + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(uri));
		assertFalse(cache.isDownloaded(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void savedPositionsSurviveSaveAndLoad() {
		open();
		host.idle();
		// Positions for uris that were never downloaded must survive a save, onDestroy and a fresh
		// open.
		cache.setProgress("http://h/a.mp3", 4321);
		cache.setStatusWithProgress("http://h/b.mp3", 99, CacheItem.CacheStatus.PAUSED);
		save();
		assertEquals(asList("SAVED"), actions(AC));
		cache.onDestroy();

		open();
		host.idle();
		assertEquals(4321, cache.getProgress("http://h/a.mp3"));
		assertEquals(99, cache.getProgress("http://h/b.mp3"));
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus("http://h/b.mp3"));
	}

	@Test
	public void legacyCacheIsMergedIntoSelectedCacheAndDeleted() throws Exception {
		// Capacity 16 and no deletion listener; these maps only write the two files that open()
		// then loads.
		AudioCacheMap legacy = new AudioCacheMap(16, null);
		legacy.setProgress("http://h/a.mp3", 1500);
		legacy.write(app, LEGACY);
		AudioCacheMap selected = new AudioCacheMap(16, null);
		selected.setProgress("http://h/p.mp3", 2500);
		selected.write(app, PODCAST);
		open();
		// Set while both files load: kept in memory until the loaded maps take it in.
		cache.setProgress("http://h/b.mp3", 7000);
		host.idle();
		assertEquals(1500, cache.getProgress("http://h/a.mp3"));
		assertEquals(2500, cache.getProgress("http://h/p.mp3"));
		assertEquals(7000, cache.getProgress("http://h/b.mp3"));
		// After the merge, the legacy file is removed from app storage.
		assertFalse(app.getFileStreamPath(LEGACY).exists());
		save();
		AudioCacheMap saved = AudioCacheMap.read(app, PODCAST);
		assertEquals(1500, saved.getProgress("http://h/a.mp3"));
		assertEquals(2500, saved.getProgress("http://h/p.mp3"));
		assertEquals(7000, saved.getProgress("http://h/b.mp3"));
	}

	@Test
	public void downloadForAnotherCacheFileIsSetThereByTheUpdater() throws Exception {
		open();
		host.idle();
		String uri = url("/ep.mp3");
		cache.startDownload(uri, false);
		// The screen moves to another cache file before the download ends.
		cache.selectCache(OTHER);
		host.idle();
		assertTrue(actions(AC).contains("DOWNLOADED"));
		// The download stays tied to the file it started under: the newly selected map lacks the
		// item, while the saved PODCAST file has it with its file on disk.
		assertFalse(cache.isDownloaded(uri));
		AudioCacheMap saved = AudioCacheMap.read(app, PODCAST);
		assertTrue(saved.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
		assertTrue(new File(saved.getFilePath(uri)).exists());

		// With no map registered, the file's own map is updated and every extra is echoed.
		AudioCacheService.registerCache(PODCAST, null);
		app.startService(new Intent("com.obvavik.raghebmustafa.AudioCacheUpdater.action.SET_DOWNLOADED", null, app,
			AudioCacheUpdater.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", PODCAST)
			.putExtra(EXTRA + "KEY", "http://h/c.mp3").putExtra(EXTRA + "PATH", "/c.mp3").putExtra(EXTRA + "AUTOPLAY", true));
		// Registered after startService but before idle, so the updater's SAVED broadcast is still
		// caught when the work runs.
		IntentFilter filter = new IntentFilter("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		host.idle();
		assertTrue(last("com.obvavik.raghebmustafa.AudioCacheUpdater.broadcast.SAVED")
			.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		saved = AudioCacheMap.read(app, PODCAST);
		assertTrue(saved.isDownloaded(uri));
		assertEquals("/c.mp3", saved.getFilePath("http://h/c.mp3"));
	}

	@Test
	public void mapKeepsItsBoundListenersAndPaths() throws Exception {
		List<String> told = new ArrayList<>();
		// Capacity 2, with a listener that reports each deletion with its key and result.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> told.add("deleted " + key + " " + ok));
		map.statusListener = (key, status) -> told.add(key + " " + status);
		assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("a"));
		assertEquals(0, map.getProgress("a"));
		assertFalse(map.contains("a"));
		map.setPinned("a", true);
		map.setProgress("b", 5);
		File bFile = new File(map.getFilePath("b"));
		assertTrue(bFile.getParentFile().mkdirs() && bFile.createNewFile());
		// Adding c makes three items for a capacity of 2; a is pinned, so b is evicted, its
		// existing file deleted and the listener told "deleted b true".
		map.setStatus("c", CacheItem.CacheStatus.READY);
		// The status listener is called again even though c's status stays READY.
		map.setStatusWithProgress("c", 3, CacheItem.CacheStatus.READY);
		assertEquals(asList("deleted b true", "c READY", "c READY"), told);
		assertTrue(map.contains("a") && map.contains("c") && !map.contains("b"));
		assertFalse(bFile.exists());

		// Both uris end in ep.mp3; one has a query string, so the test can check that their cache
		// file names stay distinct.
		String x = "http://h/one/ep.mp3?v=1", y = "http://h/two/ep.mp3";
		AudioCacheMap mine = new AudioCacheMap(16, null), theirs = new AudioCacheMap(16, null);
		// Cache files live under the app-specific external files directory, in audio_cache.
		assertTrue(mine.getDirectory().endsWith("/Android/data/com.obvavik.raghebmustafa/files/audio_cache"));
		assertEquals(mine.getDirectory(), new File(mine.getFilePath(x)).getParent());
		assertTrue(mine.getFilePath(x).endsWith("_ep.mp3"));
		assertNotEquals(mine.getFilePath(x), mine.getFilePath(y));
		assertEquals(mine.getFilePath(x) + ".tmp", mine.getTempPath(x));
		mine.setProgress(x, 1);
		mine.setPinned(y, true);
		mine.setFilePath(y, bFile.getPath());
		theirs.setPinned(x, true);
		theirs.setFilePath(x, "/theirs/x");
		theirs.setProgress(x, 9);
		theirs.setPinned(y, true);
		theirs.setFilePath(y, "/theirs/y");
		theirs.setProgress("z", 3);
		// Merging keeps mine's progress for x (1, not 9), takes theirs' file path for x, adds the
		// new key z with 3, and keeps mine's path for y.
		mine.mergeFrom(theirs);
		assertTrue(mine.isDownloaded(x));
		assertEquals("/theirs/x", mine.getFilePath(x));
		assertEquals(1, mine.getProgress(x));
		assertEquals(3, mine.getProgress("z"));
		// A downloaded item plays from its file only while the file exists.
		assertEquals(x, mine.getAudioPath(x));
		assertEquals(y, mine.getAudioPath(y));
		assertTrue(bFile.createNewFile());
		assertEquals(bFile.getPath(), mine.getAudioPath(y));
	}
}
