package com.obvavik.raghebmustafa;

import android.app.PendingIntent;
import android.content.Context;

/**
 * STUB (to be written).
 */
public class Podcast_1595042605_4ddeb0ef8e extends AndromoActivity {

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}
}
