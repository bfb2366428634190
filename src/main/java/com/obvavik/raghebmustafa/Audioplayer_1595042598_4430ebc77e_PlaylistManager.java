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
 * Manages playlist (currently supports one global playlist in memory) and playlist file operations
 * Runs in a separate thread, status is stored in shared preferences - can be queried by isLoadingOrExpanding()
 * Sends out local broadcasts to indicate when to refresh
 * Also serves as a passive data store for the in-memory global playlist
 */
public class Audioplayer_1595042598_4430ebc77e_PlaylistManager extends IntentService {

    /**
     * The default no-argument constructor.
     */
    public Audioplayer_1595042598_4430ebc77e_PlaylistManager() {
        // The name passed to IntentService names its worker thread; all intents are handled one at
        // a time on that thread.
        super("Audioplayer_1595042598_4430ebc77e_PlaylistManager");
    }

    public static final String ACTION_LOAD = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.example.musicapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";

    private static Playlist currentPlaylist; // current playlist, loaded into memory, cached here for access from outside

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    private volatile Playlist.PlaylistExpander expander; // playlist expander, could be running on worker thread
    private volatile Playlist.PlaylistLoader loader; // playlist loader, could be running on worker thread

    // use volatile (for all) cause accessed from multiple threads
    private volatile boolean cancelled = false; // thread safe

    /**
     * Reads playlist manager status from shared preferences
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file as saveStatus, so status written by the service is visible here;
        // an absent key yields UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Status comes from shared preferences, not the service field, so callers outside the service
     * can query it without a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Matches the preferences file name used for status, followed by a dot.
     */
    static public String getPreferenceKeyPrefix() {
        return "com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager.";
    }

    /**
     * Custom intent to load playlist from file in background, without expanding tracks etc
     * @param context context
     * @param filename filename of playlist
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595042598_4430ebc77e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the age check in loadPlaylist, so even an old cache is accepted.
    	final long INFINITE = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, INFINITE); // try to load even from old, expired cache
        return intent;
    }

    // helpers, setters

    private void setStatus(PlaylistStatus value) {
        // The field is set first so broadcasts built on this thread read the new value; the commit
        // then makes it visible to readStatus.
        status = value;
        saveStatus(STATUS, value);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current in-memory playlist
     * @param value playlist
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    // status

    private final String STATUS = "STATUS"; // preference keys

    private void saveStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences preferences = getSharedPreferences("com.example.musicapp.Audioplayer_1595042598_4430ebc77e.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so a status read right after this call already sees
                // the new value.
                editor.commit();
            }
        }
    }

    // manager

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread; a queued
        // cancel intent would only be seen after the current job ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) { // handled here to cancel as soon as possible
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel

            if (expander != null)
                expander.cancel(); // stop work thread

            // Stopping the service leads to onDestroy, which also stops any loader or expander
            // still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // A loader created for saving is not cancelled, so a save in progress can finish writing
        // the file.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel
        if ((expander != null) && ((expander.isExpanding()) || (expander.isAssembling())))
            expander.cancel(); // stop work thread
        super.onDestroy();
    }

    /**
     * Loads playlist from file, and if it is not stale then passes it to the audio service
     * @param filename filename of playlist
     * @param maxAgeMillisecs max allowed age in millisecs for playlist cache, 0 for no limit
     * @return playlist loaded, or null if failed or stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        	try {
        		// The time is taken before loading, so the age is measured against when the load
        		// started.
        		long currentTimeMillisecs = System.currentTimeMillis();
        		loader.load(this, filename);
        		if ((!loader.isCancelled()) && (!loader.hasFailed())) {
        			long ageMillisecs = currentTimeMillisecs - loader.timestamp;
        			// With maxAgeMillisecs 0 any age passes; otherwise a timestamp in the future
        			// (negative age) or older than the limit is stale. Example: limit 86400000,
        			// age 90000000 gives STALE.
        			if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
        				setStatus(PlaylistStatus.STALE);
        			else {
    					loadedPlaylist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
        				// The audio service is notified only for a fresh playlist; stale, missing
        				// or failed loads return null.
        				AudioService.onPlaylistLoaded(loadedPlaylist);
        			}
        		} else if (loader.hasFailed())
        			setStatus(PlaylistStatus.ERROR_LOADING);
        	} catch (FileNotFoundException e) {
        		// A missing file is reported as NOT_FOUND rather than as a load error.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        return loadedPlaylist;
    }

    /**
     * Main method, handles loading, expanding and saving a playlist, stores playlist status in shared preferences,
     * and broadcasts results and errors
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // load playlist
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge); // null if failed or stale

                    // if (not cancelled || not already cancelling) then broadcast either loaded or not loaded
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) { // load
                        setCurrentPlaylist(loadedPlaylist); // set current playlist
                        if (loadedPlaylist != null) {
                            // WARNING: Avoid sending big loads of data out in broadcast
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            // send out local broadcast to interested ones for this application
                            broadcaster.sendBroadcast(intentBroadcast);
                        }
                    } else { // not load
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason for the failed load, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        // send out local broadcast to interested ones for this application
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                } else { // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistRef = getCurrentPlaylist(); // get current playlist
                String playlistId = "";
                if (playlistRef != null) {
                	playlistId = playlistRef.id;

	                // A missing resource id defaults to 0, which getStringArray cannot resolve.
	                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypeLabelsResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving after expansion also needs the flag set; a null filename passes this
	                // test but savePlaylist then reports a save error.
	                final boolean saveAfter = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	                Playlist playlist = null;
	
	                // expand playlist
	                if (cancelled) {
	                    expander = null; // an earlier request's cancelled expander must not report this one again
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId); // pass on playlist id
	                } else if (playlistRef != null) {
	
	                    Resources resources = getResources();
	                    if (resources != null) {
		                    // Kept in a field so onStartCommand and onDestroy can stop it from
		                    // another thread.
		                    expander = new Playlist.PlaylistExpander(playlistRef.id, playlistRef.title);
		                    if (expander != null) {
			                    String[] sourceFiles = resources.getStringArray(filesResourceId);
			                    String[] sourceTitles = resources.getStringArray(titlesResourceId);
			                    String[] sourceDescriptions = resources.getStringArray(descriptionsResourceId);
			                    String[] sourceTrackTypeLabels = resources.getStringArray(trackTypeLabelsResourceId);
			                    expander.source = playlistRef.source;
			                    expander.defaultTitle = playlistRef.defaultTitle;
			                    expander.name = playlistRef.name;
			                    expander.albumName = playlistRef.albumName;
			                    expander.description = playlistRef.description;
			                    playlist = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypeLabels).assemble();
		                    }
	                    }
	                }
	
	                // Checked after expansion, since a cancel can arrive while expand is running.
	                if ((expander != null) && (expander.isCancelled())) { // if stopping or already stopped
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId); // pass on playlist id
	                } else if (playlist != null) { // expand done
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // The audio service is passed the expanded playlist, which becomes current
	                    // just below.
	                    AudioService.onPlaylistExpanded(playlist);
	                    // WARNING: Avoid sending big loads of data out in broadcast
	                    if (playlist != null) {
	                        Intent intentBroadcast = new Intent();
	                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED); // newly expanded in memory
	                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(playlist); // set newly expanded playlist in memory
	                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        // send out local broadcast
	                        broadcaster.sendBroadcast(intentBroadcast);
	                    }
	                    // save expanded playlist
	                    if (saveAfter) // auto save expanded playlist to file
	                        savePlaylist(playlist, filename);
	                } else if (!cancelled) { // expand failed
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId); // on error pass on playlist id
	                }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // save current playlist to filename
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistRef = getCurrentPlaylist(); // use current playlist
                savePlaylist(playlistRef, filename);
            } else if (ACTION_CANCEL.equals(action)) { // cancelling
                // handled in onStartCommand()
            }
        }
    }
    /**
     * Always ends in a broadcast: PLAYLIST_SAVED on success, otherwise ERROR with status
     * ERROR_SAVING, including for a null playlist or empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a saving loader and leaves it running
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
	            try {
	                loader.save(this, filename);
	                saved = true;
	                setStatus(PlaylistStatus.SAVED);
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
        }
        if (saved) // saved
            broadcastPlaylistSaved(filename);
        else { // save failed
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); // saving error
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status set just before, so receivers learn why the request failed.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // send out local broadcast to interested ones for this application
        broadcaster.sendBroadcast(intentBroadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);

        // send out local broadcast to interested ones for this application
        broadcaster.sendBroadcast(intentBroadcast);
    }
}
