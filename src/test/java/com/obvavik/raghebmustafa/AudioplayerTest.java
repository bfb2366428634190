/*
 * Robolectric tests of the Audioplayer_1595042605_921961a4cb screen, whose playlist manager is
 * preset before each start. They cover the track list built from resources and the playlist
 * status, a tap sending PLAY to AudioService, load errors shown in the now-playing text, and the
 * long-press track info dialog. Waiting for background work runs through
 * ShadowLooper.idleMainLooper() or host.idle().
 */
package com.obvavik.raghebmustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

	private Host host;
	private Audioplayer_1595042605_921961a4cb screen;

	/**
	 * Starts the screen as a user does, with the manager holding this playlist (null: none).
	 */
	private void start(Playlist playlist) {
		host = new Host();
		Audioplayer_1595042605_921961a4cb_PlaylistManager.setCurrentPlaylist(playlist);
		// setup() takes the activity through create, start and resume, as a real launch does.
		screen = Robolectric.buildActivity(Audioplayer_1595042605_921961a4cb.class).setup().get();
		host.idle();
	}

	/**
	 * A playlist of these locations, titled "T0", "T1", ...
	 */
	private static Playlist playlist(String... files) {
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "T" + i;
		}
		return new Playlist.PlaylistExpander("test", "Test").expand(files, titles, new String[0], new String[0])
			.assemble();
	}

	private ListView trackList() {
		return screen.findViewById(R.id.track_list);
	}

	private String nowPlaying() {
		return ((TextView) screen.findViewById(R.id.now_playing)).getText().toString();
	}

	private void tap(int position) {
		trackList().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private void longPress(int position, boolean idle) {
		trackList().getOnItemLongClickListener().onItemLongClick(trackList(), null, position, position);
		if (idle) {
			ShadowLooper.idleMainLooper();
		}
	}

	private static String info(String title, String artist, String album, String genre, String location) {
		return "Title: " + title + "\nArtist: " + artist + "\nAlbum: " + album + "\nGenre: " + genre
			+ "\nComment: \nLocation: " + location;
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track info", shadowOf(dialog).getTitle().toString());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void listsTracksExpandedFromResourcesThenLoadedFromTheSavedFile() {
		// The first pass has no saved file, so the list is expanded from resources and saved; the
		// second pass starts again and is expected to report FRESH.
		for (PlaylistStatus expected : new PlaylistStatus[] {PlaylistStatus.SAVED, PlaylistStatus.FRESH}) {
			start(null);
			ListView list = trackList();
			assertEquals(3, list.getAdapter().getCount());
			assertEquals("Track 1", list.getAdapter().getItem(0));
			assertEquals("Track 3", list.getAdapter().getItem(2));
			assertEquals(expected, Audioplayer_1595042605_921961a4cb_PlaylistManager.readStatus(host.app));
		}
	}

	@Test
	public void tapPlaysTheTrackWithAudioService() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t1.mp3");
		// The file must exist so the loader's existence check passes, and its media info gives the
		// player a 60000 ms duration.
		file.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Playlist playlist = playlist("http://127.0.0.1/t0.mp3", file.getPath());
		start(playlist);

		tap(1);
		Intent play = shadowOf(host.app).getNextStartedService();
		assertEquals("com.obvavik.raghebmustafa.audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", -1));
		// This screen sends player type 1, while the episode screen sends 2.
		assertEquals(1, play.getIntExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", -1));
		assertEquals(0, play.getIntExtra("com.obvavik.raghebmustafa.extra.SEEK_TO", -1));
		AudioService service = host.service(AudioService.class);
		assertEquals(1, service.playerType);

		// These need the real AudioService.
		host.start(play);
		host.idle();
		assertSame(playlist, service.getPlaylist());
		assertEquals("T1", nowPlaying());
	}

	@Test
	public void trackThatCannotBeLoadedShowsItsError() {
		// The first track is a missing local file and the second a remote uri, so each tap can
		// show a different load error.
		start(playlist("/no/such/t0.mp3", "http://127.0.0.1/t1.mp3"));
		tap(0);
		assertEquals("Track not found: /no/such/t0.mp3", nowPlaying());

		ConnectivityManager connectivity =
			(ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, a remote track fails before any service is started.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(1);
		assertEquals("No network connection", nowPlaying());
		assertNull(shadowOf(host.app).getNextStartedService());

		// A track that loads clears the error.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		tap(1);
		// After a successful load the now-playing text is empty again, and PLAY for index 1 is
		// sent.
		assertEquals("", nowPlaying());
		assertEquals(1, shadowOf(host.app).getNextStartedService()
			.getIntExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", -1));
	}

	@Test
	public void trackInfoShowsTheMetadataOrTellsItFailed() {
		// t0 has artist and album metadata, and reading t2 throws; genre and comment stay empty in
		// the dialog.
		ShadowMediaMetadataRetriever.addMetadata("/music/t0.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("/music/t0.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/t2.mp3"),
			new IllegalArgumentException());
		start(playlist("/music/t0.mp3", "http://127.0.0.1/t1.mp3", "/music/t2.mp3"));

		// Idling delivers the metadata read on the worker to the main thread, and the dialog
		// opens.
		longPress(0, true);
		assertEquals(info("T0", "Ann", "Best", "", "/music/t0.mp3"), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it.
		screen.removeDialog(2);

		// A remote track is not read: title and location only.
		longPress(1, true);
		assertEquals(info("T1", "", "", "", "http://127.0.0.1/t1.mp3"), dialogText());
		screen.removeDialog(2);

		// A load that a newer one replaced delivers nothing.
		longPress(2, false);
		longPress(0, true);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(info("T0", "Ann", "Best", "", "/music/t0.mp3"), dialogText());

		longPress(2, true);
		// Read on its own, t2's failure is reported as a toast instead of a dialog.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
