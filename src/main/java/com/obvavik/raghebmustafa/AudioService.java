package com.obvavik.raghebmustafa;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist, one after the other, with a MediaPlayer. Screens hand it the
 * playlist through the binding and drive it with START, PLAY, PAUSE and STOP intents; every change
 * is sent back as a local broadcast.
 */
public class AudioService extends Service {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	/**
	 * The running service, so that the playlist managers can hand it a reloaded playlist.
	 */
	private static AudioService instance;

	PlayerState state = PlayerState.Stopped;
	int playerType;
	int currentTrackIndex = -1;

	private Playlist playlist;
	private boolean playlistChanged;
	private MediaPlayer player;
	/**
	 * The path or URL given to the player; null for assets and other uris, and once stopped.
	 */
	private String source;
	private int seekOnPrepared;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final PlayerListener playerListener = new PlayerListener();

	static void onPlaylistLoaded(Playlist playlist) {
		adopt(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		adopt(playlist);
	}

	/**
	 * The managers call in from their worker threads, so the swap is done on the main thread,
	 * where the player and its callbacks run.
	 */
	private static void adopt(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.size() > 0 && loaded.matches(service.playlist)) {
					loaded.setCurrentIndex(service.currentTrackIndex);
					loaded.state = service.state;
					service.playlist = loaded;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		bindService(new Intent("com.obvavik.raghebmustafa.AudioCache.action.START", null, this, AudioCacheService.class),
			cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			stop();
		}
		unbindService(cacheConnection);
		cacheService = null;
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if ("com.obvavik.raghebmustafa.audio.action.START".equals(intent.getAction())) {
			setPlayerType(intent);
		}
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("com.obvavik.raghebmustafa.audio.action.START".equals(action)) {
			setPlayerType(intent);
		} else if ("com.obvavik.raghebmustafa.audio.action.PLAY".equals(action)) {
			setPlayerType(intent);
			play(intent.getIntExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", currentTrackIndex),
				intent.getIntExtra("com.obvavik.raghebmustafa.extra.SEEK_TO", 0));
		} else if ("com.obvavik.raghebmustafa.audio.action.PAUSE".equals(action)) {
			pause();
		} else if ("com.obvavik.raghebmustafa.audio.action.STOP".equals(action)) {
			stop();
		}
		return START_NOT_STICKY;
	}

	private void setPlayerType(Intent intent) {
		if (intent.hasExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE")) {
			playerType = intent.getIntExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 0);
		}
	}

	/**
	 * Resumes the current track when it is paused and the playlist was not changed since it was
	 * prepared; otherwise prepares the track anew. An index outside the playlist does nothing.
	 */
	private void play(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (index == currentTrackIndex && state == PlayerState.Paused && !playlistChanged) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			prepare(index, seekTo);
		}
	}

	private void prepare(int index, int seekTo) {
		release();
		playlistChanged = false;
		boolean trackChanged = index != currentTrackIndex;
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (trackChanged) {
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", index));
		}
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.obvavik.raghebmustafa.extra.NOW_PLAYING_TEXT", item.title));
		seekOnPrepared = seekTo;
		player = new MediaPlayer();
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);
		try {
			setDataSource(item);
			player.prepareAsync();
			setState(PlayerState.Preparing);
		} catch (IOException | RuntimeException e) {
			fail(getString(R.string.error_unable_to_play, item.uri));
		}
	}

	/**
	 * A remote item plays its cached copy when the audio cache holds one, and streams otherwise.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		if (item.isAsset()) {
			AssetFileDescriptor fd = getAssets().openFd(TrackLoader.assetName(item.uri));
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
		} else if (item.isLocalFile() || item.isRemote()) {
			source = item.isRemote() && cacheService != null ? cacheService.getAudioPath(item.uri) : item.uri;
			player.setDataSource(source);
		} else {
			player.setDataSource(this, Uri.parse(item.uri));
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
	}

	private void fail(String message) {
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra("com.obvavik.raghebmustafa.extra.ERROR_MESSAGE", message));
		stop();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		source = null;
	}

	private void setState(PlayerState value) {
		state = value;
		if (playlist != null) {
			playlist.state = value;
		}
		recordStatus(value);
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
			.putExtra("com.obvavik.raghebmustafa.extra.STATE", value.name())
			.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", playerType)
			.putExtra("com.obvavik.raghebmustafa.extra.CURRENT_ITEM", (Parcelable) getCurrentItem()));
	}

	/**
	 * The Episode screen (player type 2) reads the state of its episode from the audio cache.
	 */
	private void recordStatus(PlayerState value) {
		String uri = getCurrentItem().uri;
		if (playerType == 2 && cacheService != null && uri != null && value != PlayerState.Preparing) {
			cacheService.setStatus(uri, value == PlayerState.Paused ? CacheItem.CacheStatus.PAUSED
				: value == PlayerState.Stopped ? CacheItem.CacheStatus.STOPPED
				: isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
		}
	}

	private void broadcastPosition(int millis) {
		broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
			.putExtra("com.obvavik.raghebmustafa.extra.FILE", getCurrentItem().uri)
			.putExtra("com.obvavik.raghebmustafa.extra.SEEK_POSITION", millis));
	}

	private static Intent broadcast(String name) {
		return new Intent("com.obvavik.raghebmustafa.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	PlayerState getState() {
		return state;
	}

	int getPlayerType() {
		return playerType;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Marks the playlist as changed, so the next PLAY prepares its track even when it is the
	 * paused one.
	 */
	void setPlaylistChanged(boolean changed) {
		playlistChanged = changed;
	}

	/**
	 * Never null: with no current track an empty item is returned, since the episode screen reads
	 * the uri of the current item right after handing over its playlist.
	 */
	AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item : new AudioItem(null, null, null, null);
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	boolean isStreaming() {
		return source != null && (source.startsWith("http://") || source.startsWith("https://"));
	}

	boolean isPlayingLocalFile() {
		return source != null && !isStreaming();
	}

	/**
	 * -1 when no track is prepared, since the position is then unknown.
	 */
	int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : 0;
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			broadcastPosition(millis);
		}
	}

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (seekOnPrepared > 0) {
				mp.seekTo(seekOnPrepared);
			}
			mp.start();
			setState(PlayerState.Playing);
		}

		/**
		 * The next track plays; after the last one the player stops.
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (playlist.isValidIndex(currentTrackIndex + 1)) {
				prepare(currentTrackIndex + 1, 0);
			} else {
				stop();
			}
		}

		/**
		 * Handled here, so the player does not also report a completion.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail(getString(R.string.error_unable_to_play, getCurrentItem().uri));
			return true;
		}
	}
}
