/*
 * Drives the podcast episode screen end to end under Robolectric against a loopback HTTP server
 * that serves audio bytes. setUp builds a three-item playlist pointing at that server, registers
 * fake media info for each remote URL and for its cache path, and gets the services from a Host.
 * Each test opens an episode as a user would, from the podcast list, and then drives taps, menus,
 * seek-bar drags and clock advances. Helpers read views and menus from the current screen. A text
 * watcher records each distinct change of the status line so a test can check the sequence shown.
 * Two latches let a test hold the second file's response halfway until it releases it.
 */
package com.obvavik.raghebmustafa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

	/**
	 * Forty thousand bytes, ten characters repeated 4000 times, which the download status reports
	 * as 40 kB; the handler for the second file sends this body twice.
	 */
	private static final byte[] AUDIO = "ID3 audio ".repeat(4000).getBytes();

	/**
	 * requested opens once the second file's first half is flushed, and release lets that handler
	 * write the second half; tearDown counts release down so no handler stays blocked after a
	 * test.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * Status texts in the order shown, with consecutive repeats dropped; filled by the watcher
	 * that open installs and drained by shown.
	 */
	private final List<String> statuses = new ArrayList<>();
	private HttpServer server;
	private Host host;
	private AudioService player;
	private AudioCacheService cache;
	private String[] urls;
	private Playlist playlist;
	private ActivityController<Podcast_1595042605_4ddeb0ef8e_Episode> episode;
	private Podcast_1595042605_4ddeb0ef8e_Episode screen;

	/**
	 * Three episodes of two minutes, as a feed gives them: one served at once, one served in two
	 * halves that wait for the test, and one the server does not have.
	 */
	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// gone.mp3 gets no context, so the server answers it with 404, which the failure test
		// expects to see in the status.
		server.createContext("/one.mp3", ex -> reply(ex, false));
		server.createContext("/two.mp3", ex -> reply(ex, true));
		server.start();
		host = new Host();
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		urls = new String[] {base + "/one.mp3", base + "/two.mp3", base + "/gone.mp3"};
		// Both the remote URL and the cached copy's path get media info, so a stream and a
		// downloaded file each report a length of two minutes.
		for (String url : urls) {
			media(url);
			media(cache.getFilePath(url));
		}
		playlist = new Playlist.PlaylistExpander("Podcast_1595042605_4ddeb0ef8e", "Podcast").expand(urls,
			new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"},
			new String[] {"audio", "audio", "audio"}).assemble();
		// The playlist's own durations are 120, which the screen shows as 2:00 before anything
		// plays.
		for (int i = 0; i < urls.length; i++) {
			playlist.getItem(i).duration = 120;
		}
		// Only the second item gets a date, so only its screen and its share text show one.
		playlist.getItem(1).date = "2008-06-03";
		// The list and episode screens read the playlist from this static field.
		Podcast_1595042605_4ddeb0ef8e_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@After
	public void tearDown() {
		// Release comes before stop so a handler still waiting on the latch finishes rather than
		// waiting out its ten seconds.
		release.countDown();
		server.stop(0);
	}

	/**
	 * For halves, the announced length is two copies, so a client sees an unfinished download
	 * after the first copy, until the test counts release down or ten seconds pass.
	 */
	private void reply(HttpExchange ex, boolean halves) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.sendResponseHeaders(200, halves ? AUDIO.length * 2L : AUDIO.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(AUDIO);
			if (halves) {
				out.flush();
				requested.countDown();
				// The await result is ignored: after a timeout the second half is still written.
				release.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			}
		} catch (InterruptedException e) {
			// The handler may throw only IOException, so an interruption is wrapped in one.
			throw new IOException(e);
		}
	}

	private static void media(String source) {
		// A duration of 120000 ms and a preparation delay of 0, so preparing completes as soon as
		// the looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(120000, 0));
	}

	/**
	 * As a user does: back from the episode shown, if any, to the podcast list, and a tap on the
	 * episode at this index. Every status the screen shows from then on is recorded.
	 */
	private void open(int index) {
		if (episode != null) {
			// The earlier episode screen goes through pause, stop and destroy, as when the user
			// goes back to the list.
			episode.pause().stop().destroy();
		}
		// setup runs create, start and resume; the idle then lets the services and loopers finish
		// before a row is clicked.
		ActivityController<Podcast_1595042605_4ddeb0ef8e> list = Robolectric.buildActivity(Podcast_1595042605_4ddeb0ef8e.class).setup();
		host.idle();
		((RecyclerView) list.get().findViewById(R.id.episode_list)).getChildAt(index).performClick();
		// The click only records the start; the intent is taken here and replayed into a new
		// controller for the episode screen.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// The list is paused and stopped as when the episode screen covers it.
		list.pause().stop();
		episode = Robolectric.buildActivity(Podcast_1595042605_4ddeb0ef8e_Episode.class, intent).setup();
		screen = episode.get();
		host.idle();
		// The record is cleared and the watcher attached only after the screen has settled, so
		// text set while opening is not recorded.
		statuses.clear();
		((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A change equal to the last recorded one is skipped: "Streaming" set twice in a
				// row records once.
				if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(s.toString())) {
					statuses.add(s.toString());
				}
			}
		});
	}

	/**
	 * The statuses shown since the last call, each change once.
	 */
	private List<String> shown() {
		// Copies and clears the record, so each call returns only what changed since the previous
		// call.
		List<String> shown = new ArrayList<>(statuses);
		statuses.clear();
		return shown;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.idle();
	}

	/**
	 * A drag of the seek bar to this position.
	 */
	private void drag(int millis) {
		SeekBar bar = screen.findViewById(R.id.seekbar);
		bar.setProgress(millis);
		// setProgress alone does not report a user change; calling the listener with fromUser true
		// makes the change a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
		host.idle();
	}

	private void context(int id) {
		// The item goes straight to onContextItemSelected without the menu being opened.
		screen.onContextItemSelected(new RoboMenuItem(id));
		host.idle();
	}

	private void advance(int millis) {
		// Moves the main looper's clock forward, running whatever falls due, then lets services
		// and other loopers catch up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.idle();
	}

	/**
	 * The titles of the options menu items that show.
	 */
	private String optionsMenu() {
		Menu menu = shadowOf(screen).getOptionsMenu();
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Items the screen hides in its current state are left out.
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle());
			}
		}
		return String.join(", ", titles);
	}

	/**
	 * The titles of the context menu that a long press on the controls opens.
	 */
	private String contextMenu() {
		// The long press opens a context menu that Robolectric shows as an AlertDialog whose list
		// items are the MenuItems.
		screen.findViewById(R.id.buttons).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle());
		}
		// Dismissed so later calls do not act on a dialog that is still showing.
		dialog.dismiss();
		return String.join(", ", titles);
	}

	@Test
	public void tapOnTheListShowsTheEpisodeWithItsMenusAndShares() {
		// Index 1 is the second of three items, hence "2 of 3".
		open(1);
		assertEquals("Two", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals("Second", text(R.id.description_text));
		assertEquals("Jun 3, 2008", text(R.id.date_text));
		assertEquals("2:00", text(R.id.time_total));
		assertEquals("", text(R.id.status_text));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		assertEquals("Share, Download, Stop, Rewind, Preferences", optionsMenu());
		assertEquals("Download and play, Download, Stream", contextMenu());

		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The share text combines the title, the formatted date and the episode URL.
		assertEquals("Listening to Two (Jun 3, 2008) " + urls[1], share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playStreamsAndPauseSeekRewindAndStopDriveThePlayer() {
		open(0);
		tap(R.id.play);
		// One tap shows Streaming, then Buffering… while the player prepares, then Streaming
		// again.
		assertEquals(asList("Streaming", "Buffering…", "Streaming"), shown());
		assertTrue(player.isStreaming());
		assertFalse(visible(R.id.play));
		assertTrue(visible(R.id.pause));
		assertEquals("2:00", text(R.id.time_total));
		advance(66000);
		assertEquals("1:05", text(R.id.time_current));
		assertEquals("Download and play, Download, Pause, Stop, Rewind", contextMenu());

		drag(30000);
		// Positions are compared within 50 ms.
		assertEquals(30000, player.getPosition(), 50);
		assertEquals("0:30", text(R.id.time_current));
		context(18);
		assertEquals(0, player.getPosition(), 50);
		assertEquals("0:00", text(R.id.time_current));

		// Twenty seconds after the position went back to 0, the pause shows 0:20.
		advance(20000);
		tap(R.id.pause);
		assertEquals(asList("Paused"), shown());
		assertEquals(AudioService.PlayerState.Paused, player.getState());
		assertTrue(visible(R.id.play));
		assertEquals("0:20", text(R.id.time_current));
		tap(R.id.play);
		assertEquals(asList("Streaming", "Buffering…", "Streaming"), shown());
		// Stop resets the time to 0:00 and clears the status line.
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.status_text));
	}

	/**
	 * A fresh process shows the saved position once the cache is loaded, so the episode is opened
	 * again to see it.
	 */
	@Test
	public void sliderPositionSurvivesARestartAndADownload() {
		open(0);
		drag(42000);
		// The screen is destroyed and a new Host is made, which clears static state as a new
		// process would.
		episode.pause().stop().destroy();
		host.idle();
		episode = null;
		host = new Host();
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// Host clears the loaded playlist, so it is set again for the new process.
		Podcast_1595042605_4ddeb0ef8e_PlaylistManager.setLoadedPlaylist(playlist);
		open(0);
		// The item with id 12 stores a copy of the file, as the next assertion checks.
		context(12);
		assertTrue(cache.isDownloaded(urls[0]));
		open(0);
		assertEquals("0:42", text(R.id.time_current));
	}

	@Test
	public void pausedPositionIsSavedAndALaterScreenResumesThere() throws Exception {
		open(0);
		tap(R.id.play);
		advance(20000);
		tap(R.id.pause);
		int paused = player.getPosition();
		open(1);
		// Once the first screen is destroyed, the paused position is in the cache file, read here
		// straight from disk.
		assertEquals(paused, AudioCacheMap.read(host.app, "Podcast_1595042605_4ddeb0ef8e_cache.dat").getProgress(urls[0]));
		tap(R.id.play);
		// Playing from the second screen switches the player to index 1.
		assertEquals(1, player.currentTrackIndex);

		open(0);
		assertEquals("0:20", text(R.id.time_current));
		tap(R.id.play);
		assertEquals(0, player.currentTrackIndex);
		// Playing from the first episode's screen again resumes at the saved position.
		assertEquals(paused, player.getPosition(), 50);
	}

	@Test
	public void downloadChosenInPreferencesMakesPlayDownloadAndThenPlayTheCopyThatDeleteRemoves() {
		open(0);
		menu(R.id.preferences);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
		episode.pause().stop();
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		assertEquals("Stream", ((ListPreference) preferences.findPreference("playback_mode")).getSummary());
		// The first row opens a choice dialog; item 1 in it is the choice that getPlaybackMode
		// then reports as DOWNLOAD.
		preferences.getListView().performItemClick(null, 0, 0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		// The preference closes its dialog from the dialog's window, which Robolectric leaves detached.
		choice.dismiss();
		host.idle();
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(host.app));
		// The episode screen returns to the foreground, as after leaving the preferences.
		episode.restart().resume();
		host.idle();

		// In this mode Stream still streams, and Pause pauses it.
		context(14);
		assertTrue(player.isStreaming());
		advance(5000);
		context(16);
		assertEquals(AudioService.PlayerState.Paused, player.getState());
		// Discards statuses shown so far, so the next list starts with the play tap.
		shown();
		// In DOWNLOAD mode, play first queues and downloads the whole 40 kB; the player stays
		// paused until the copy is played.
		tap(R.id.play);
		List<String> shown = shown();
		assertEquals("Queued", shown.get(0));
		assertTrue(shown.contains("Downloading 40 kB of 40 kB"));
		assertEquals("Downloaded", shown.get(shown.size() - 1));
		File copy = new File(cache.getFilePath(urls[0]));
		assertTrue(copy.exists());
		assertEquals(AudioService.PlayerState.Paused, player.getState());
		// With a copy on disk, both menus offer deleting it instead of downloading it.
		assertEquals("Share, Delete download, Stop, Rewind, Preferences", optionsMenu());
		assertEquals("Play, Stop, Rewind, Delete download", contextMenu());
		context(15);
		assertTrue(player.isPlayingLocalFile());
		assertTrue(visible(R.id.pause));

		shown();
		menu(R.id.delete);
		// The status is cleared and then shows Deleted, and the copy is gone while playback goes
		// on.
		assertEquals(asList("", "Deleted"), shown());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(copy.exists());
		// After 4500 ms the status is back to Playing, and the menu offers Download again.
		advance(4500);
		assertEquals(asList("Playing"), shown());
		assertEquals("Share, Download, Stop, Rewind, Preferences", optionsMenu());
	}

	@Test
	public void contextMenuDownloadsCancelsAndDownloadsAndPlays() throws Exception {
		open(1);
		// Called without idling, so the started service intent stays queued until host.start hands
		// it over, and the download then blocks on the server's latch.
		screen.onContextItemSelected(new RoboMenuItem(12));
		// The download is handed over but not waited for: it stalls on the server.
		host.start(shadowOf(host.app).getNextStartedService());
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// Only the main looper runs here, so the progress status reaches the screen while the
		// download is still blocked.
		ShadowLooper.idleMainLooper();
		assertTrue(text(R.id.status_text).startsWith("Downloading"));
		assertEquals("Cancel download", contextMenu());
		assertEquals("Share, Cancel download, Stop, Rewind, Preferences", optionsMenu());

		// The cancel intent is delivered before release lets the server finish the response.
		screen.onContextItemSelected(new RoboMenuItem(13));
		host.start(shadowOf(host.app).getNextStartedService());
		release.countDown();
		host.idle();
		assertEquals("Cancelled", text(R.id.status_text));
		assertFalse(visible(R.id.download_progress));
		// Neither the finished copy nor its temporary .tmp file is left behind.
		assertFalse(new File(cache.getFilePath(urls[1])).exists());
		assertFalse(new File(cache.getFilePath(urls[1]) + ".tmp").exists());
		assertEquals("Download and play, Download, Stream", contextMenu());

		// A cancel holds for the downloads started up to its time.
		Thread.sleep(5);
		// release was already counted down, so the second file now downloads in full before
		// playing.
		context(11);
		assertTrue(new File(cache.getFilePath(urls[1])).exists());
		assertEquals(1, player.currentTrackIndex);
		assertTrue(player.isPlayingLocalFile());
		assertTrue(visible(R.id.pause));
		context(17);
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
		context(19);
		assertFalse(new File(cache.getFilePath(urls[1])).exists());
		assertEquals("Deleted", text(R.id.status_text));
	}

	@Test
	public void gotoCurrentTrackAndTheTrackChangesOfThePlayerMoveTheScreen() {
		open(0);
		tap(R.id.play);
		advance(10500);
		open(1);
		// Another episode is playing, so the menu offers to go to it.
		assertEquals("Share, Go to current track, Download, Stop, Rewind, Preferences", optionsMenu());
		// Rewind acts on the episode playing; its position broadcast is not for this screen.
		drag(40000);
		menu(R.id.rewind);
		assertEquals(0, player.currentTrackIndex);
		assertEquals(0, player.getPosition(), 50);
		assertEquals("0:40", text(R.id.time_current));
		// The drag on this screen is stored for episode two even though the player is on episode
		// one.
		assertEquals(40000, cache.getProgress(urls[1]));
		assertTrue(visible(R.id.play));
		assertEquals("", text(R.id.status_text));
		// A download of this episode while the other plays keeps this one's saved position.
		release.countDown();
		context(12);
		assertTrue(cache.isDownloaded(urls[1]));
		assertEquals(40000, cache.getProgress(urls[1]));

		menu(R.id.goto_current_track);
		assertEquals("One", text(R.id.title_text));
		assertEquals("1 of 3", text(R.id.track_text));
		assertTrue(visible(R.id.pause));
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals("Share, Download, Stop, Rewind, Preferences", optionsMenu());
		// Episode one ends and the player goes on with episode two.
		advance(120500);
		assertEquals(1, player.currentTrackIndex);
		assertEquals("Two", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
	}

	@Test
	public void eachMissingPieceAndEachFailureShowsTheScreensMessage() {
		Podcast_1595042605_4ddeb0ef8e_PlaylistManager.setLoadedPlaylist(null);
		// No playlist is loaded, so the episode screen is started directly from an intent carrying
		// TRACK_INDEX 0.
		Intent intent = new Intent(host.app, Podcast_1595042605_4ddeb0ef8e_Episode.class).putExtra("TRACK_INDEX", 0);
		screen = Robolectric.buildActivity(Podcast_1595042605_4ddeb0ef8e_Episode.class, intent).setup().get();
		host.idle();
		menu(R.id.goto_current_track);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());

		Podcast_1595042605_4ddeb0ef8e_PlaylistManager.setLoadedPlaylist(playlist);
		open(0);
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// The mode is written under the key the preferences screen uses; commit writes it
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("playback_mode", "DOWNLOAD").commit();
		// Index 2 is gone.mp3, which the server answers with 404.
		open(2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(R.id.play);
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(R.id.play);
		assertEquals("Error: The server answered 404 Not Found", text(R.id.status_text));
		assertEquals("Share, Download, Stop, Rewind, Preferences", optionsMenu());

		// A downloaded copy that cannot be deleted: a folder that is not empty stands in its place.
		open(0);
		tap(R.id.play);
		File copy = new File(cache.getFilePath(urls[0]));
		// The copy is replaced by a directory that is not empty, so deleting that path fails.
		assertTrue(copy.delete() && new File(copy, "in use").mkdirs());
		menu(R.id.delete);
		assertEquals("Error: Unable to delete " + copy, text(R.id.status_text));

		// Binding to the cache service now fails, so play shows a toast and the player stays
		// stopped.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
		open(0);
		tap(R.id.play);
		assertEquals("Unable to access the audio cache", ShadowToast.getTextOfLatestToast());
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
	}
}
