/*
 * Robolectric tests that drive AudioService through start intents, the way the episode screen
 * does. ShadowMediaPlayer supplies fake media: A lasts 10000 ms and B 5000 ms. Player broadcasts
 * are recorded, cleared before each command, and checked for state names, positions, track changes
 * and errors. Moving the main looper's clock forward lets tracks reach their end or a scheduled
 * error.
 */
package com.obvavik.raghebmustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String X = "com.obvavik.raghebmustafa.extra.";
	/**
	 * These paths exist only as sources registered with ShadowMediaPlayer, with the durations set
	 * in setUp.
	 */
	private static final String A = "/sdcard/a.mp3", B = "/sdcard/b.mp3";

	private Host host;
	private AudioService service;
	private Playlist playlist;
	private final List<Intent> sent = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction("com.obvavik.raghebmustafa.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
		media(A, 10000);
		media(B, 5000);
		// The id "p" matters: onPlaylistLoaded adopts only a playlist with this id.
		playlist = playlist("p", A, B);
		service = host.service(AudioService.class);
		host.idle();
	}

	private static void media(String source, int duration) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	private static Playlist playlist(String id, String... files) {
		// Titles A and B become the now-playing text; descriptions and track types are left empty.
		return new Playlist.PlaylistExpander(id, id).expand(files, new String[] {"A", "B"}, new String[0], new String[0]).assemble();
	}

	/**
	 * Hands the playlist over and sends PLAY as the episode screen does.
	 */
	private void play(int index, int seekTo) {
		service.setPlaylist(playlist);
		service.playerType = 2;
		// Flagging the playlist as changed before PLAY makes the service prepare the track again
		// instead of resuming a paused one.
		service.setPlaylistChanged(true);
		send(new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null, host.app, AudioService.class)
			.putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 2).putExtra(X + "SEEK_TO", seekTo));
	}

	private void send(String action) {
		send(new Intent("com.obvavik.raghebmustafa.audio.action." + action, null, host.app, AudioService.class));
	}

	private void send(Intent intent) {
		// Clearing first means each assertion sees only the broadcasts caused by this command.
		sent.clear();
		host.app.startService(intent);
		host.idle();
	}

	private void advance(int millis) {
		sent.clear();
		// Moves the main looper's clock forward so the fake player reaches the end of a track or a
		// scheduled error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received("STATE_CHANGED")) {
			states.add(intent.getStringExtra(X + "STATE"));
		}
		return states;
	}

	private List<Intent> received(String name) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : sent) {
			if (intent.getAction().equals("com.obvavik.raghebmustafa.broadcast." + name)) {
				found.add(intent);
			}
		}
		return found;
	}

	@Test
	public void playPauseSeekAndStopFromTheEpisodeScreen() {
		play(0, 1500);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		Intent state = received("STATE_CHANGED").get(1);
		assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
		assertEquals(A, ((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")).uri);
		assertEquals(0, received("TRACK_CHANGED").get(0).getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals("A", received("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(X + "NOW_PLAYING_TEXT"));
		assertEquals(AudioService.PlayerState.Playing, playlist.state);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlayingLocalFile());
		assertFalse(service.isStreaming());
		// The SEEK_TO of 1500 is applied once the track is prepared.
		assertEquals(1500, service.getPosition());
		assertEquals(10000, service.getDuration());

		send("PAUSE");
		assertEquals(Arrays.asList("Paused"), states());
		Intent position = received("POSITION_CHANGED").get(0);
		assertEquals(A, position.getStringExtra(X + "FILE"));
		assertEquals(1500, position.getIntExtra(X + "SEEK_POSITION", 0));

		sent.clear();
		service.seekTo(4000);
		host.idle();
		assertEquals(4000, received("POSITION_CHANGED").get(0).getIntExtra(X + "SEEK_POSITION", 0));
		assertEquals(4000, service.getPosition());

		send("STOP");
		assertEquals(Arrays.asList("Stopped"), states());
		assertEquals(AudioService.PlayerState.Stopped, playlist.state);
		assertFalse(service.isPrepared());
		// Once stopped, the player is no longer prepared and the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfTrackPlaysTheNextThenStops() {
		play(0, 0);
		// 10000 ms is A's full length, so B is prepared and played as track 1.
		advance(10000);
		assertEquals(1, received("TRACK_CHANGED").get(0).getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals("B", received("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(X + "NOW_PLAYING_TEXT"));
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, playlist.getCurrentIndex());

		// B is the last track, so when its 5000 ms end the service stops instead of wrapping
		// around.
		advance(5000);
		assertEquals(Arrays.asList("Stopped"), states());
	}

	@Test
	public void onPlaylistLoadedAdoptsOnlyAMatchingPlaylistWithTracks() {
		play(1, 0);
		// Ignored twice: the first playlist has another id, and the second has the right id but no
		// tracks.
		AudioService.onPlaylistLoaded(playlist("other", A, B));
		AudioService.onPlaylistLoaded(playlist("p"));
		host.idle();
		assertSame(playlist, service.getPlaylist());

		Playlist reloaded = playlist("p", A, B);
		// Same id with tracks: the service adopts it, and it takes over the current index 1 and
		// the Playing state.
		AudioService.onPlaylistLoaded(reloaded);
		host.idle();
		assertSame(reloaded, service.getPlaylist());
		assertEquals(1, reloaded.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, reloaded.state);
	}

	@Test
	public void pausedTrackResumesUnlessThePlaylistChanged() {
		play(0, 1500);
		send("PAUSE");
		// No PLAYER_TYPE and an unchanged playlist: the paused track resumes at 1500 and the
		// SEEK_TO of 0 is not applied.
		send(new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null, host.app, AudioService.class)
			.putExtra(X + "TRACK_INDEX", 0).putExtra(X + "SEEK_TO", 0));
		assertEquals(Arrays.asList("Playing"), states());
		assertEquals(1500, service.getPosition());

		send("PAUSE");
		// The changed flag forces Preparing again, but the index is the same, so no TRACK_CHANGED
		// is sent and the new seek of 500 applies.
		play(0, 500);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertTrue(received("TRACK_CHANGED").isEmpty());
		assertEquals(500, service.getPosition());
	}

	@Test
	public void playerErrorsBroadcastAndStop() {
		// Preparing B throws, giving one ERROR broadcast and then Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unreadable"));
		play(1, 0);
		assertEquals(1, received("ERROR").size());
		assertEquals(Arrays.asList("Stopped"), states());

		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
		// An error scheduled at 1000 ms into A; after it the service stops and stays on index 0
		// instead of moving on.
		failing.scheduleErrorAtOffset(1000, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), failing);
		play(0, 0);
		advance(1000);
		assertEquals(1, received("ERROR").size());
		assertEquals(Arrays.asList("Stopped"), states());
		assertEquals(0, service.currentTrackIndex);
	}
}
