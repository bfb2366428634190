/*
 * Drives the podcast screen through three launches and checks the episode list each launch shows.
 * start() takes the activity through its setup lifecycle and then idles the host, and rows() turns
 * the list's attached rows into text. The launches share state: the playlist file saved in app
 * storage and the manager's static loaded playlist. The test clears the static playlist between
 * the first and second launch, so the second launch must report FRESH and show the same rows
 * without it.
 */
package com.obvavik.raghebmustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	/**
	 * Replaced before each test; the tests use its app for file and service checks and its idle()
	 * after setup.
	 */
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	/**
	 * Starts the screen as the launcher does and lets the manager answer.
	 */
	private ActivityController<Podcast_1595042605_4ddeb0ef8e> start() {
		ActivityController<Podcast_1595042605_4ddeb0ef8e> controller = Robolectric.buildActivity(Podcast_1595042605_4ddeb0ef8e.class).setup();
		host.idle();
		return controller;
	}

	/**
	 * The rows on screen, as "title / description".
	 */
	private static String rows(Podcast_1595042605_4ddeb0ef8e activity) {
		RecyclerView list = activity.findViewById(R.id.episode_list);
		StringBuilder rows = new StringBuilder();
		// Only rows currently attached to the RecyclerView are read, so the expected episodes must
		// all fit on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row must hold both android.R.id.text1 and text2 as TextViews, or the cast or
			// the getText() call fails.
			rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" / ")
					.append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void listsEpisodesFromResourcesThenFromItsSavedFile() {
		// rows() ends every line with a newline, including the last, so the expected text does
		// too.
		String episodes = "Episode 1 / The first episode.\nEpisode 2 / The second episode.\nEpisode 3 / The third episode.\n";
		ActivityController<Podcast_1595042605_4ddeb0ef8e> firstStart = start();
		Podcast_1595042605_4ddeb0ef8e first = firstStart.get();
		assertEquals("Podcast", first.getTitle().toString());
		assertEquals(episodes, rows(first));
		assertTrue(host.app.getFileStreamPath("Podcast_1595042605_4ddeb0ef8e.playlist").exists());
		Playlist expanded = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist();
		assertEquals("Podcast", expanded.title);
		assertEquals(Podcast_1595042605_4ddeb0ef8e.class.getName(), expanded.ownerClassName);
		assertEquals("Podcast_1595042605_4ddeb0ef8e", expanded.ownerName);

		firstStart.pause().stop().destroy();
		// Without this, the second launch could reuse the playlist the first launch left in static
		// state instead of going through the manager.
		Podcast_1595042605_4ddeb0ef8e_PlaylistManager.setLoadedPlaylist(null);
		Podcast_1595042605_4ddeb0ef8e second = start().get();
		assertEquals(PlaylistStatus.FRESH, Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getStatus(host.app));
		assertEquals(episodes, rows(second));
		assertEquals(Podcast_1595042605_4ddeb0ef8e.class.getName(),
				Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist().ownerClassName);

		// The manager's playlist is shown without asking the manager again.
		Podcast_1595042605_4ddeb0ef8e third = Robolectric.buildActivity(Podcast_1595042605_4ddeb0ef8e.class).setup().get();
		// The host is not idled after this launch; a null means no service start is recorded on
		// the application.
		assertNull(shadowOf(host.app).peekNextStartedService());
		// Three items are expected, the same episodes as the earlier launches.
		assertEquals(3, ((RecyclerView) third.findViewById(R.id.episode_list)).getAdapter().getItemCount());
	}
}
