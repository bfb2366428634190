/*
 * Runs the audio player screen, whose state is the playlist, the bound AudioService and the fields
 * of the track info dialog. The playlist arrives in one of two ways. Either onCreate takes the
 * manager's current one, or it starts a load whose answer reaches PlaylistReceiver; a NOT_LOADED
 * answer leads to an expand, and an EXPANDED answer shows the list. A tap goes through TrackLoader
 * to handleTrackResult, which hands the service this playlist and sends it a PLAY intent. The
 * service is bound only between onStart and onStop, and its broadcasts refresh the now-playing
 * text. A long press opens the progress dialog (id 3) until the info fields are filled and dialog
 * 2 shows them.
 */
package com.obvavik.raghebmustafa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The audio player screen: lists the tracks of its playlist, plays a tapped track through
 * AudioService and shows what is playing; a long press on a track shows its info. The playlist
 * comes from its PlaylistManager: the one it holds, else the saved file, else the resource
 * arrays.
 */
public class Audioplayer_1595042605_921961a4cb extends AndromoActivity {

	/**
	 * The playlist's private file: the load in onCreate reads it and expandPlaylist asks for the
	 * expanded list to be saved under it, so a later start can load it.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1595042605_921961a4cb.playlist";
	/**
	 * The EXPAND action and the three broadcast actions the receiver listens for are all built
	 * from this prefix.
	 */
	private static final String MANAGER_PREFIX =
		"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.obvavik.raghebmustafa.PlaylistManager.extra.";

	/**
	 * Set by the track listener when a track cannot be played; shown instead of the playing track.
	 */
	String trackLoadError;
	/**
	 * Filled just before updateTrackInfo by TrackInfoHandler or NoMetadataTrackInfo; null values
	 * show as empty text.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
	boolean showingTrackInfo;
	/**
	 * Built by updateTrackInfo; dialog 2 reads it when created and again in each onPrepareDialog.
	 */
	private String trackInfoText;
	/**
	 * The info load in progress, or null; kept so a new long press or a cancelled dialog 3 can end
	 * it.
	 */
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Set only by showPlaylist. The list has no rows before then, so the click listeners never see
	 * it null.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * What bindService returned, so onStop unbinds only a binding that was made.
	 */
	private boolean serviceBound;
	private final ServiceConnection audioServiceConnection = new AudioServiceConnection();
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
	private final BroadcastReceiver audioServiceReceiver = new AudioServiceReceiver();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private ScrollingTextView nowPlaying;
	private ListView trackList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate calls setContentView, so the views found below already exist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audioplayer_1595042605_921961a4cb_activity_title);
		nowPlaying = findViewById(R.id.now_playing);
		trackList = findViewById(R.id.track_list);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match playlist indexes because showPlaylist adds the titles in
				// playlist order.
				loadTrack(playlist.getItem(position));
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(playlist.getItem(position));
				return true;
			}
		});

		// Registered until onDestroy, so a load that ends while the screen is hidden still lands.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver is registered before the load is started below, so the load's answer cannot
		// arrive unheard.
		IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);

		// The manager's playlist outlives this activity, so a recreated screen shows it without
		// loading again.
		Playlist current = Audioplayer_1595042605_921961a4cb_PlaylistManager.getCurrentPlaylist();
		if (current != null) {
			showPlaylist(current);
		} else {
			startService(Audioplayer_1595042605_921961a4cb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audioplayer_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running; the service reference arrives
		// later in AudioServiceConnection.
		serviceBound = bindService(new Intent("com.obvavik.raghebmustafa.audio.action.START", null,
			getApplicationContext(), AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
		// These are AudioService's broadcasts; each one only refreshes the now-playing text, and
		// they are heard only while the screen is started.
		IntentFilter filter = new IntentFilter("com.obvavik.raghebmustafa.broadcast.STATE_CHANGED");
		filter.addAction("com.obvavik.raghebmustafa.broadcast.TRACK_CHANGED");
		filter.addAction("com.obvavik.raghebmustafa.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioServiceReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Cleared so that refreshViews and handleTrackResult stop using a service that is no
			// longer bound.
			audioService = null;
		}
		broadcastManager.unregisterReceiver(audioServiceReceiver);
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		this.playlist = playlist;
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.getItem(i).title);
		}
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Hands the manager a new playlist for this screen and has it filled from the resource arrays
	 * and saved, for the next start to load.
	 */
	private void expandPlaylist() {
		// It is made the manager's current playlist before the EXPAND intent is started.
		Playlist playlist = new Playlist("Audioplayer_1595042605_921961a4cb");
		playlist.title = getString(R.string.Audioplayer_1595042605_921961a4cb_activity_title);
		playlist.name = playlist.title;
		playlist.ownerClassName = getClass().getName();
		playlist.ownerName = "Audioplayer_1595042605_921961a4cb";
		Audioplayer_1595042605_921961a4cb_PlaylistManager.setCurrentPlaylist(playlist);
		startService(new Intent(MANAGER_PREFIX + "action.EXPAND", null, this,
				Audioplayer_1595042605_921961a4cb_PlaylistManager.class)
			.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_files)
			.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_titles)
			.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_descriptions)
			.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1595042605_921961a4cb_track_types)
			.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
	}

	private void loadTrack(AudioItem item) {
		new TrackLoader(this, new TrackLoadHandler(this, item), new Runnable() {
			@Override
			public void run() {
				refreshViews();
			}
		}).execute(item);
	}

	/**
	 * Plays a track that the loader found playable: the service gets this screen's playlist and
	 * is started on the track.
	 */
	void handleTrackResult(AudioItem item, TrackResult result) {
		// Cleared so refreshViews shows the playing title instead of an earlier load error.
		trackLoadError = null;
		// The loader's uri replaces the item's own, in place, so the playlist handed to the
		// service carries it.
		item.uri = result.uri;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			// The playlist object was just handed over, so a paused track at the same index is
			// prepared again instead of resumed.
			audioService.setPlaylistChanged(true);
		}
		int index = 0;
		// Compared by reference, because the item is the very object from
		// playlist.getItem(position); for example, a tap on the third row stops the loop at 2.
		while (index < playlist.size() && playlist.getItem(index) != item) {
			index++;
		}
		// PLAYER_TYPE goes in the intent as well, so the service records type 1 even when this
		// screen is not bound yet; SEEK_TO 0 starts the track from the beginning.
		startService(new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null, getApplicationContext(),
				AudioService.class)
			.putExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", index)
			.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 1)
			.putExtra("com.obvavik.raghebmustafa.extra.SEEK_TO", 0));
	}

	/**
	 * Shows the track load error if there is one, else the title of the track the service is
	 * playing or has paused.
	 */
	void refreshViews() {
		String text = "";
		if (trackLoadError != null) {
			text = trackLoadError;
		} else if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				text = item.title;
			}
		}
		nowPlaying.setText(text);
	}

	/**
	 * Shows dialog 3 while the info is read; a remote track is not read, it shows its title and
	 * location only.
	 */
	private void showTrackInfo(AudioItem item) {
		// An earlier load is ended first, so its result cannot replace this one.
		stopTrackInfoLoading();
		showDialog(3);
		if (item.isRemote()) {
			// Posted instead of run directly, so it runs on a later pass of the main loop, after
			// showDialog(3) has returned.
			handler.post(new NoMetadataTrackInfo(this, item));
		} else {
			trackInfoLoader = new TrackInfoLoader(item);
			trackInfoLoader.execute();
		}
	}

	/**
	 * Ends the current info load; a load that was ended delivers nothing.
	 */
	void stopTrackInfoLoading() {
		if (trackInfoLoader != null) {
			// cancel(false) does not interrupt the retriever, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so the result is dropped.
			trackInfoLoader.cancel(false);
			trackInfoLoader = null;
		}
	}

	void updateTrackInfo() {
		trackInfoText = getString(R.string.track_info_text, orEmpty(infoTitle), orEmpty(infoArtist),
			orEmpty(infoAlbum), orEmpty(infoGenre), orEmpty(infoComment), orEmpty(infoLocation));
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Created once and then reused by the Activity until removeDialog; later showings get
			// their text from onPrepareDialog.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			// Backing out of the progress dialog ends the load, so no info dialog follows.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopTrackInfoLoading();
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Needed because the cached dialog would otherwise keep the first track's text.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}

	/**
	 * Reads the artist, album and genre of a track that is not remote; null where it has none.
	 */
	private final class TrackInfoLoader extends AsyncTask<Void, Void, TrackInfo> {

		private final AudioItem item;
		/**
		 * Set on the worker thread and read in onPostExecute; AsyncTask makes the background
		 * result visible there.
		 */
		private boolean failed;

		TrackInfoLoader(AudioItem item) {
			this.item = item;
		}

		@Override
		protected TrackInfo doInBackground(Void... params) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				try {
					if (item.isLocalFile()) {
						// A local file is read by its path, an asset by its descriptor with offset
						// and length (assets share one package file), and any other uri through
						// the content resolver.
						retriever.setDataSource(TrackLoader.localPath(item.uri));
					} else if (item.isAsset()) {
						try (AssetFileDescriptor fd = getAssets().openFd(TrackLoader.assetName(item.uri))) {
							retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						}
					} else {
						retriever.setDataSource(Audioplayer_1595042605_921961a4cb.this, Uri.parse(item.uri));
					}
					TrackInfo info = new TrackInfo();
					info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					return info;
				} finally {
					// The inner finally releases the retriever on both success and failure, before
					// the outer catch runs.
					retriever.release();
				}
			} catch (IOException | RuntimeException e) {
				failed = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			if (failed) {
				// Clears the loader field; TrackInfoFailure then removes the progress dialog and
				// shows a toast.
				stopTrackInfoLoading();
				new TrackInfoFailure(Audioplayer_1595042605_921961a4cb.this).run();
			} else {
				// Reached only when failed is false, so info is the object built in
				// doInBackground.
				new TrackInfoHandler(Audioplayer_1595042605_921961a4cb.this, item).onTrackInfo(info);
			}
		}
	}

	private final class AudioServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Refreshed right away, so the text shows whatever the service was already playing
			// when it was bound.
			audioService = (AudioService) ((LocalBinder<?>) binder).serviceReference.get();
			refreshViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	}

	/**
	 * Shows the playlist the manager loaded or expanded, and has it expanded when none was saved.
	 */
	private final class PlaylistReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// On a first start the load answers NOT_LOADED. The expand then follows, and its
				// EXPANDED answer lands in the else branch and shows the list.
				expandPlaylist();
			} else {
				showPlaylist(Audioplayer_1595042605_921961a4cb_PlaylistManager.getCurrentPlaylist());
			}
		}
	}

	private final class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshViews();
		}
	}

	private static final class TrackLoadHandler implements TrackLoader.TrackLoadListener {

		TrackLoadHandler(Audioplayer_1595042605_921961a4cb player, AudioItem audioItem) {
			this.player = player;
			item = audioItem;
		}

		@Override
		public final void onTrackResult(TrackResult result) {
			player.handleTrackResult(item, result);
		}

		@Override
		public final void onTrackLoadError(String error, int errorCode) {
			// Only codes -3 and -1 are stored; any other code leaves trackLoadError unchanged.
			if (errorCode == -3 || errorCode == -1)
				player.trackLoadError = error;
		}

		final Audioplayer_1595042605_921961a4cb player;
		final AudioItem item;
	}

	private static final class TrackInfoHandler implements TrackInfoListener {

		TrackInfoHandler(Audioplayer_1595042605_921961a4cb player, AudioItem audioItem) {
			this.player = player;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Removed rather than dismissed, so the next long press builds a new progress dialog.
			player.removeDialog(3);
			player.stopTrackInfoLoading();
			player.infoTitle = item.title;
			// A null result is shown as empty artist, album and genre.
			if (trackInfo != null) {
				player.infoArtist = trackInfo.artist;
				player.infoAlbum = trackInfo.album;
				player.infoGenre = trackInfo.genre;
			} else {
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			player.infoComment = "";
			player.infoLocation = item.location;
			player.updateTrackInfo();
			player.showingTrackInfo = true;
			player.refreshViews();
			player.showDialog(2);
		}

		final Audioplayer_1595042605_921961a4cb player;
		final AudioItem item;
	}

	private static final class NoMetadataTrackInfo implements Runnable {

		NoMetadataTrackInfo(Audioplayer_1595042605_921961a4cb player, AudioItem audioItem) {
			this.player = player;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Follows the same steps as TrackInfoHandler with no metadata, for remote tracks that
			// are never read.
			player.removeDialog(3);
			player.stopTrackInfoLoading();
			player.refreshViews();
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoLocation = item.location;
			player.updateTrackInfo();
			player.showingTrackInfo = true;
			player.showDialog(2);
		}

		final Audioplayer_1595042605_921961a4cb player;
		final AudioItem item;
	}

	private static final class TrackInfoFailure implements Runnable {
		TrackInfoFailure(Audioplayer_1595042605_921961a4cb player) {
			this.player = player;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1595042605_921961a4cb player;
	}
}
