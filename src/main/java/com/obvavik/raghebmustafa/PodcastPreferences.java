/*
 * Shows the podcast preference screen from an XML resource, and reads the chosen playback mode
 * from the default shared preferences under KEY_PLAYBACK_MODE.
 */
package com.obvavik.raghebmustafa;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's preferences: whether an episode is streamed or downloaded before it plays.
 */
public class PodcastPreferences extends PreferenceActivity {

	static final String KEY_PLAYBACK_MODE = "playback_mode";

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	static PlaybackMode getPlaybackMode(Context context) {
		// With nothing stored this gives STREAM; a stored value must be an exact constant name
		// such as "DOWNLOAD", or valueOf throws IllegalArgumentException.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
	}
}
