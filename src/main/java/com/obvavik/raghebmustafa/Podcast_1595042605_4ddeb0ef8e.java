package com.obvavik.raghebmustafa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast's launcher screen: the list of its episodes. The playlist is the one that
 * Podcast_1595042605_4ddeb0ef8e_PlaylistManager holds, else its saved file, else one expanded from
 * the resource arrays and saved for the next start. A tap opens the episode's screen.
 */
public class Podcast_1595042605_4ddeb0ef8e extends AndromoActivity {

	private static final String NAME = "Podcast_1595042605_4ddeb0ef8e";
	private static final String PLAYLIST_FILE = NAME + ".playlist";

	private final EpisodeAdapter adapter = new EpisodeAdapter();

	/**
	 * Shows the manager's playlist once loaded or expanded; a playlist that could not be loaded is
	 * built anew from the resources.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				showPlaylist(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist());
			}
		}
	};

	/**
	 * Asks AudioService to play a track of this podcast, for the episode screen (player type 2).
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 2);
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast_1595042605_4ddeb0ef8e_activity_title);
		RecyclerView list = findViewById(R.id.episode_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);

		String prefix = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		Playlist playlist = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist();
		if (playlist != null) {
			showPlaylist(playlist);
		} else {
			startService(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Hands the manager an empty playlist and has it filled from the resource arrays and saved.
	 */
	private void expandPlaylist() {
		Playlist playlist = new Playlist(NAME);
		playlist.title = getString(R.string.Podcast_1595042605_4ddeb0ef8e_activity_title);
		Podcast_1595042605_4ddeb0ef8e_PlaylistManager.setLoadedPlaylist(playlist);

		String extra = "com.example.podcasts.PlaylistManager.extra.";
		Intent intent = new Intent(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, Podcast_1595042605_4ddeb0ef8e_PlaylistManager.class);
		intent.putExtra(extra + "FILES_RES_ID", R.array.Podcast_1595042605_4ddeb0ef8e_files);
		intent.putExtra(extra + "TITLES_RES_ID", R.array.Podcast_1595042605_4ddeb0ef8e_titles);
		intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast_1595042605_4ddeb0ef8e_descriptions);
		intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast_1595042605_4ddeb0ef8e_track_types);
		intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		intent.putExtra(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		startService(intent);
	}

	/**
	 * Marks the playlist as this screen's, which the episode screen checks, and lists it.
	 */
	private void showPlaylist(Playlist playlist) {
		playlist.ownerClassName = Podcast_1595042605_4ddeb0ef8e.class.getName();
		playlist.ownerName = NAME;
		adapter.playlist = playlist;
		adapter.notifyDataSetChanged();
	}

	private void openEpisode(int trackIndex) {
		Intent intent = new Intent(this, Podcast_1595042605_4ddeb0ef8e_Episode.class);
		intent.putExtra("TRACK_INDEX", trackIndex);
		startActivity(intent);
	}

	/**
	 * One row for each episode: its title over its description.
	 */
	private class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		Playlist playlist;

		@Override
		public int getItemCount() {
			return playlist == null ? 0 : playlist.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
			};
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openEpisode(holder.getAdapterPosition());
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AudioItem item = playlist.getItem(position);
			((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
			((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
		}
	}
}
