/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled separately in onStartCommand on the main thread. Every step calls
 * setStatus, which keeps a PlaylistStatus in a volatile field and in private shared preferences,
 * so static helpers such as isLoading can read it from any context. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which a later expand or save request reads, so those need an
 * earlier load or a setCurrentPlaylist call.
 */
package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595042605_921961a4cb_PlaylistManager extends IntentService
{
	/**
	 * Every ACTION_ constant below begins with this prefix, so receivers can match all of this
	 * service's actions and broadcasts through getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.";

	private static final String ACTION_LOAD =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, sent only through the LocalBroadcastManager and so delivered only inside
	 * this application.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a namespace different from the action names; senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.obvavik.raghebmustafa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file; PREFS_STATUS holds the enum name of the latest status.
	 */
	private static final String PREFERENCES_KEY =
			"com.obvavik.raghebmustafa.Audioplayer_1595042605_921961a4cb.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Applies only when a load intent lacks the max-age extra; createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy reach the current one from the
	 * main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1595042605_921961a4cb_PlaylistManager()
	{
		super("Audioplayer_1595042605_921961a4cb_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
				new Intent(ACTION_LOAD,
						null, context, Audioplayer_1595042605_921961a4cb_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when loading is cancelled or failed, the file is missing, reading fails, or the
	 * playlist is older than maxAgeMillis; status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{
			try
			{
				// record time before loading playlist
				long timeBeforeLoading = System.currentTimeMillis();

				// Blocks on the worker thread; a cancel request can set the loader's state to
				// CANCELLED meanwhile.
				playlistLoader.load(this, filename);

				// On cancel, status is left as LOADING here; onHandleIntent checks the
				// cancelled flags afterwards.
				if(playlistLoader.isCancelled() ||
						playlistLoader.hasFailed())
				{
					// don't change status here if loading was cancelled
					if(playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// see how old the playlist is
					long playlistAge = timeBeforeLoading - playlistLoader.timestamp;

					// Age is measured from the saved timestamp to the start of loading. Example:
					// start 1,000,000 and timestamp 900,000 give age 100,000, accepted under the
					// one-day default. A timestamp later than the start gives a negative age,
					// which is STALE unless maxAgeMillis is 0 or less.
					if( (maxAgeMillis <= 0) ||
							(playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						// AudioService is told about the playlist here, before onHandleIntent
						// sends its own broadcast.
						playlist = playlistLoader.getPlaylist(this);

						// set status so it can be queried by consumers
						setStatus(PlaylistStatus.FRESH);

						// notify AudioService that playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
					// playlist is too old
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnf)
			{
				// Caught before IOException, its superclass; in the other order NOT_FOUND could
				// never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if( (sharedPrefs != null) &&
				(sharedPrefs.contains(PREFS_STATUS)))
		{
			status =
					PlaylistStatus.valueOf(sharedPrefs.
							getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers provide the playlist that ACTION_EXPAND and ACTION_SAVE work on without a load
	 * request.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1595042605_921961a4cb_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input sets ERROR_SAVING and sends ERROR without touching the loader;
		// broadcastError leaves out a null filename.
		if( playlist == null ||
				filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if(playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Sent only when save returned without an IOException.
				broadcastPlaylistSaved(filename);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set before the write, so a broadcastError right after reports the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREFS_STATUS, this.status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent statusIntent = new Intent();

		statusIntent.setAction(ACTION_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(statusIntent);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs =
				getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent statusIntent = new Intent();

		statusIntent.setAction(ACTION_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field's current value, so callers set the failure status before calling
		// this.
		statusIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(statusIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * All three checks read the stored status, so an EXPANDING value makes isExpanding, isLoading
	 * and isSaving all return true.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set before any onHandleIntent call; every broadcast below depends on it.
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not marked cancelled while status is SAVING, so a save still running is
		// left to finish.
		if( status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isLoading() ||
						playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if( playlistExpander != null &&
				(playlistExpander.isExpanding() ||
						playlistExpander.isAssembling()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so isLoading is true for the whole request,
				// including the validation.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null ||
						"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist =
							loadPlaylist(filename, maxAgeMilliSecs);

					// intent was cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Cancellation takes precedence: a playlist returned by loadPlaylist is
						// dropped and not stored if the flag was set meanwhile.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// playlist loading was successful
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Send a LOCAL broadcast so only the receiver in this application
							// will pick it up
							Intent statusIntent = new Intent();

							statusIntent.setAction(ACTION_PLAYLIST_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							currentPlaylist = playlist;

							statusIntent.putExtra(EXTRA_FILENAME, filename);
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(statusIntent);
						}
					}
					// playlist could not be loaded
					else
					{
						Intent statusIntent = new Intent();

						statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(statusIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static playlist from an earlier load, setCurrentPlaylist
				// or expansion.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				Resources resources = null;

				String originalPlaylistId = null;
				boolean savePlaylist = false;
				String filename = null;
				// A missing extra yields 0, which is not a valid resource id, so getStringArray
				// would throw; callers must supply all four ids.
				int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// validate current playlist and attributes
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);

					return;
				}

				originalPlaylistId = playlist.id;
				filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here; a null filename passes and
				// savePlaylist then fails with ERROR_SAVING.
				savePlaylist =
						(!"".equals(filename)) &&
								(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// intent was cancelled
				if (cancelled)
				{
					// an earlier request's cancelled expander must not report this one again
					playlistExpander = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if(playlist != null &&
						(resources = getResources()) != null)
				{
					// expand playlist
					playlistExpander =
							new Playlist.PlaylistExpander(playlist.id,
									playlist.title);

					if(playlistExpander != null)
					{
						// load updated tracklist from the resources
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);


						// set variables in expander
						Playlist.PlaylistExpander expander = playlistExpander;
						// Copies the metadata into the expander so the assembled playlist keeps it
						// alongside the new track arrays.
						expander.name = playlist.name;
						expander.creator = playlist.creator;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.coverImage = playlist.coverImage;

						// expand and assemble playlist
						expandedPlaylist =
								expander.expand(files, titles, descriptions, trackTypes).assemble();
					}
				}

				// intent was cancelled
				if(playlistExpander != null &&
						playlistExpander.isCancelled())
				{
					// Checked after expansion, because onStartCommand may cancel the expander
					// while expand or assemble is running.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				// playlist was expanded
				else if (expandedPlaylist != null)
				{
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced and the broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					// notify AudioService with the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						// Send a LOCAL broadcast so only the receiver in this application
						// will pick it up
						Intent statusIntent = new Intent();

						statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Later expand and save requests now act on the expanded playlist.
						currentPlaylist = expandedPlaylist;

						statusIntent.putExtra(EXTRA_PLAYLIST_ID,
								currentPlaylist.id);

						broadcastManager.sendBroadcast(statusIntent);
					}

					// save to file if necessary
					if (savePlaylist)
					{
						// Moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
						// with a separate broadcast for the outcome.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				// playlist expansion failed
				else if (!cancelled)
				{
					// Reached when the playlist had no id-bearing resources, getResources returned
					// null, or assemble returned null. The !cancelled guard avoids a second report
					// after the cancelled branch above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; a null playlist or a missing filename ends in
				// ERROR_SAVING and an ERROR broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy.
			String action = intent.getAction();
			// a cancel request for a running operation has been detected
			if( ACTION_CANCEL.equals(action))
			{
				// set cancellation flag first
				cancelled = true;

				// then mark the loader's current operation as cancelled
				if(playlistLoader != null)
				{
					// The loader sees this state through isCancelled once load returns, and
					// loadPlaylist then leaves the status unchanged.
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// terminate service
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent has no branch for it, so
		// it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
