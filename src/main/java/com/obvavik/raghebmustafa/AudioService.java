package com.obvavik.raghebmustafa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * STUB (to be written).
 */
public class AudioService extends Service {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	PlayerState state = PlayerState.Stopped;
	int playerType;
	int currentTrackIndex = -1;

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	PlayerState getState() { return state; }
	int getPlayerType() { return playerType; }
	Playlist getPlaylist() { return null; }
	void setPlaylist(Playlist playlist) { }
	void setPlaylistChanged(boolean changed) { }
	AudioItem getCurrentItem() { return null; }
	boolean isPlaying() { return false; }
	boolean isPaused() { return false; }
	boolean isPrepared() { return false; }
	boolean isStreaming() { return false; }
	boolean isPlayingLocalFile() { return false; }
	int getPosition() { return 0; }
	int getDuration() { return 0; }
	void seekTo(int millis) { }
}
