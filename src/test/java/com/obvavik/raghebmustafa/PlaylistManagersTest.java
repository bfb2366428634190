/*
 * Checks three playlist manager services that follow one protocol but use different prefixes for
 * actions, extras and preference names, and separately checks Playlist's expander and loader. runs
 * sends each manager expand, save, load and cancel intents through a Host. After each step it
 * checks the STATUS string the manager leaves in its shared preferences and the local broadcasts
 * it sends, which a receiver records as the action suffix plus any STATUS extra. The last three
 * tests build playlists from a fully filled expander, save and load them, and check null results
 * after a cancel and exceptions on unreadable files.
 */
package com.obvavik.raghebmustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	private static final String[] FILES = {"https://example.com/1.mp3", "https://example.com/2.mp3", "/sdcard/3.mp3"};

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh Host that clears the
	 * managers' static playlists and the broadcast manager.
	 */
	private final Host host = new Host();
	/**
	 * Broadcasts received since the last expect, each as its action suffix followed by any STATUS
	 * value.
	 */
	private final List<String> received = new ArrayList<>();

	@Test
	public void podcastManager() throws Exception {
		runs(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.class,
				"com.example.podcasts.Podcast_1595042605_4ddeb0ef8e.PlaylistManager.",
				"com.example.podcasts.PlaylistManager.extra.",
				"com.example.podcasts.Podcast_1595042605_4ddeb0ef8e.PlaylistManager",
				Podcast_1595042605_4ddeb0ef8e_PlaylistManager::getLoadedPlaylist,
				Podcast_1595042605_4ddeb0ef8e_PlaylistManager::setLoadedPlaylist,
				Podcast_1595042605_4ddeb0ef8e_PlaylistManager.createLoadIntent(host.app, "saved"));
	}

	@Test
	public void audioplayerManager() throws Exception {
		runs(Audioplayer_1595042605_921961a4cb_PlaylistManager.class,
				"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.",
				"com.obvavik.raghebmustafa.PlaylistManager.extra.",
				"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager",
				Audioplayer_1595042605_921961a4cb_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1595042605_921961a4cb_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1595042605_921961a4cb_PlaylistManager.createLoadIntent(host.app, "saved"));
	}

	@Test
	public void secondAudioplayerManager() throws Exception {
		runs(Audioplayer_1595042598_4430ebc77e_PlaylistManager.class,
				"com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.",
				"com.example.musicapp.PlaylistManager.extra.",
				"com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager",
				Audioplayer_1595042598_4430ebc77e_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1595042598_4430ebc77e_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1595042598_4430ebc77e_PlaylistManager.createLoadIntent(host.app, "saved"));
	}

	/**
	 * Drives one manager through every action with the strings it answers to, checking the status
	 * it leaves in its preferences and the broadcasts it sends (with their STATUS extra).
	 */
	private void runs(Class<? extends Service> manager, String actions, String extras, String prefs,
			Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist, Intent loadSaved) throws Exception {
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(extras + "STATUS");
				// The action prefix is cut off, so the ERROR broadcast with STATUS ERROR_LOADING
				// records as "broadcast.ERROR ERROR_LOADING".
				received.add(intent.getAction().substring(actions.length()) + (status == null ? "" : " " + status));
			}
		}, filter(actions, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));

		// An empty playlist with a description is set on both the manager and the player, so a
		// test can see the expand replace it in both places and keep the description.
		Playlist empty = new Playlist("pl");
		empty.title = "Title";
		empty.description = "About";
		setPlaylist.accept(empty);
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(empty);
		// All three managers get the same resource arrays, which hold three files.
		Intent expand = new Intent(actions + "action.EXPAND", null, host.app, manager)
				.putExtra(extras + "FILES_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_files)
				.putExtra(extras + "TITLES_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_titles)
				.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_descriptions)
				.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_track_types)
				.putExtra(extras + "FILENAME", "expanded");
		send(expand);
		expect(prefs, "EXPANDED", "broadcast.PLAYLIST_EXPANDED");
		Playlist expanded = playlist.get();
		assertEquals(3, expanded.size());
		// The player on this playlist goes on with its expanded tracks.
		assertSame(expanded, player.getPlaylist());
		assertEquals("Track 2", expanded.getItem(1).title);
		assertEquals("About", expanded.description);
		// Without SAVE_AFTER_EXPANDING, nothing is written under FILENAME.
		assertFalse(host.app.getFileStreamPath("expanded").exists());

		// putExtra changes the same intent, so it keeps every earlier extra.
		send(expand.putExtra(extras + "SAVE_AFTER_EXPANDING", true));
		expect(prefs, "SAVED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED");
		assertTrue(host.app.getFileStreamPath("expanded").exists());

		send(new Intent(actions + "action.SAVE", null, host.app, manager).putExtra(extras + "FILENAME", "saved"));
		expect(prefs, "SAVED", "broadcast.PLAYLIST_SAVED");

		// The in-memory playlist is cleared so the one that follows can only come from the file.
		setPlaylist.accept(null);
		send(loadSaved);
		expect(prefs, "FRESH", "broadcast.PLAYLIST_LOADED");
		assertSamePlaylist(expanded, playlist.get());

		// The pause lets more than the 1 ms MAX_AGE pass since the save, so the load reports
		// STALE.
		Thread.sleep(5);
		Intent load = new Intent(actions + "action.LOAD", null, host.app, manager)
				.putExtra(extras + "FILENAME", "saved").putExtra(extras + "MAX_AGE_MILLISECS", 1L);
		send(load);
		expect(prefs, "STALE", "broadcast.PLAYLIST_NOT_LOADED STALE");
		// The same load intent is reused with only the file name changed: a missing file gives
		// NOT_FOUND, and an empty name gives ERROR_LOADING with an ERROR broadcast.
		send(load.putExtra(extras + "FILENAME", "missing"));
		expect(prefs, "NOT_FOUND", "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND");
		send(load.putExtra(extras + "FILENAME", ""));
		expect(prefs, "ERROR_LOADING", "broadcast.ERROR ERROR_LOADING");

		// A cancel that comes while a load waits stops it.
		host.app.startService(loadSaved);
		send(new Intent(actions + "action.CANCEL", null, host.app, manager));
		expect(prefs, "CANCELLED_LOADING", "broadcast.ERROR CANCELLED_LOADING");
		// So does one that comes while an expand waits, though an earlier expander had finished.
		host.app.startService(expand);
		send(new Intent(actions + "action.CANCEL", null, host.app, manager));
		expect(prefs, "CANCELLED_EXPANDING", "broadcast.ERROR CANCELLED_EXPANDING");
	}

	private static IntentFilter filter(String actions, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(actions + "broadcast." + name);
		}
		// CATEGORY_DEFAULT is added alongside one action per name.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private void send(Intent intent) {
		// startService only queues the intent; the idle delivers it and runs the loopers until the
		// manager is done.
		host.app.startService(intent);
		host.idle();
	}

	private void expect(String prefs, String status, String... broadcasts) {
		assertEquals(status, host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
		assertEquals(Arrays.asList(broadcasts), received);
		// Cleared so each step checks only its own broadcasts.
		received.clear();
	}

	/**
	 * Two playlists are the same when their fields and their items' fields are.
	 */
	private static void assertSamePlaylist(Playlist expected, Playlist actual) {
		// Fields are compared as lists, so one failure message shows every field at once.
		assertEquals(Arrays.asList(expected.id, expected.title, expected.name, expected.source, expected.defaultTitle,
				expected.description, expected.imageUrl, expected.author, expected.link, expected.creator,
				expected.category, expected.coverImage, expected.albumName, expected.size()),
				Arrays.asList(actual.id, actual.title, actual.name, actual.source, actual.defaultTitle,
				actual.description, actual.imageUrl, actual.author, actual.link, actual.creator,
				actual.category, actual.coverImage, actual.albumName, actual.size()));
		for (int i = 0; i < expected.size(); i++) {
			AudioItem e = expected.getItem(i);
			AudioItem a = actual.getItem(i);
			assertEquals(Arrays.asList(e.uri, e.location, e.title, e.description, e.trackType),
					Arrays.asList(a.uri, a.location, a.title, a.description, a.trackType));
		}
	}

	private static Playlist.PlaylistExpander fullExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		expander.name = "name";
		expander.source = "source";
		expander.defaultTitle = "default";
		expander.description = "description";
		expander.imageUrl = "image";
		expander.author = "author";
		expander.link = "link";
		expander.creator = "creator";
		expander.category = "category";
		expander.coverImage = "cover";
		expander.albumName = "album";
		return expander;
	}

	@Test
	public void expanderKeepsFieldsAndBuildsOneItemPerFile() {
		// Two titles and one type for three files: the third item gets an empty title and type,
		// its description, and the file as both uri and location.
		Playlist playlist = fullExpander().expand(FILES, new String[] {"One", "Two"},
				new String[] {"First", "Second", "Third"}, new String[] {"audio"}).assemble();
		assertEquals(Arrays.asList("id", "Title", "name", "source", "default", "description", "image", "author",
				"link", "creator", "category", "cover", "album"),
				Arrays.asList(playlist.id, playlist.title, playlist.name, playlist.source, playlist.defaultTitle,
				playlist.description, playlist.imageUrl, playlist.author, playlist.link, playlist.creator,
				playlist.category, playlist.coverImage, playlist.albumName));
		assertEquals(3, playlist.size());
		AudioItem third = playlist.getItem(2);
		assertEquals(Arrays.asList(FILES[2], FILES[2], "", "Third", ""),
				Arrays.asList(third.uri, third.location, third.title, third.description, third.trackType));
		// Indices outside the list give null.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));

		// Here matches follows the id: a bare playlist with the same id matches, one with another
		// id or null does not.
		assertTrue(playlist.matches(new Playlist("id")));
		assertFalse(playlist.matches(new Playlist("other")));
		assertFalse(playlist.matches(null));

		// A cancel before expand, or one between expand and assemble, makes assemble return null.
		Playlist.PlaylistExpander cancelled = fullExpander();
		cancelled.cancel();
		assertNull(cancelled.expand(FILES, FILES, FILES, FILES).assemble());
		Playlist.PlaylistExpander expanded = fullExpander().expand(FILES, FILES, FILES, FILES);
		expanded.cancel();
		assertNull(expanded.assemble());
	}

	@Test
	public void loaderLoadsBackWhatItSaved() throws IOException {
		Playlist saved = fullExpander().expand(FILES, FILES, FILES, FILES).assemble();
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(host.app, "list");
		long after = System.currentTimeMillis();

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, "list");
		// The timestamp read back lies between the times taken just before and just after the
		// save.
		assertTrue(loader.timestamp >= before && loader.timestamp <= after);
		assertSamePlaylist(saved, loader.getPlaylist(host.app));
		// A loader cancelled after loading also returns null.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		assertNull(loader.getPlaylist(host.app));
	}

	@Test
	public void loaderFailsOrStops() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(host.app, "missing");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(loader.hasFailed());
		}

		// "garbage" is not an object stream at all; "string" has the shape of a long followed by
		// an object, but the object is a String, not a Playlist.
		try (FileOutputStream out = host.app.openFileOutput("garbage", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput("string", Context.MODE_PRIVATE))) {
			out.writeLong(1L);
			out.writeObject("not a playlist");
		}
		for (String file : new String[] {"garbage", "string"}) {
			loader = new Playlist.PlaylistLoader();
			try {
				loader.load(host.app, file);
				fail(file);
			} catch (FileNotFoundException e) {
				// Unreadable content must fail with an IOException other than
				// FileNotFoundException.
				fail(file);
			} catch (IOException e) {
				assertTrue(loader.hasFailed());
			}
		}

		// Cancelled while it reads: nothing loaded, no failure.
		new Playlist.PlaylistLoader(new Playlist("id")).save(host.app, "list");
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// The wrapper sets CANCELLED as the file is opened, so the cancel lands during the load;
		// load then returns without an exception, the timestamp stays 0 and no playlist comes
		// back.
		cancelled.load(new ContextWrapper(host.app) {
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException {
				cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
				return super.openFileInput(name);
			}
		}, "list");
		assertTrue(cancelled.isCancelled());
		assertEquals(0, cancelled.timestamp);
		assertNull(cancelled.getPlaylist(host.app));
	}
}
