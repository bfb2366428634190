/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to listeners through local broadcasts. A load reads a stored playlist
 * file and rejects it when it is older than the requested maximum age. An expand builds a fuller
 * playlist from four string-array resources, starting from the playlist held in the static
 * loadedPlaylist field, and a save writes that static playlist to a file. Load, expand and save
 * record a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static helpers. Playlists reach receivers only through the
 * static field, not through Intent extras, so an expand or save works only after a load or
 * setLoadedPlaylist has filled it; a cancel intent is acted on in onStartCommand on the main
 * thread while the worker may still be busy.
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

public class Podcast_1595042605_4ddeb0ef8e_PlaylistManager extends IntentService {

        // FIELDS
        private static final String PREFS_NAME = "com.example.podcasts.Podcast_1595042605_4ddeb0ef8e.PlaylistManager";
        private static final String PREF_KEY_STATUS = "STATUS";

        private LocalBroadcastManager broadcastManager;

        /**
         * In-memory copy of the stored status; broadcastError and the not-loaded broadcast read it
         * to fill EXTRA_STATUS, so it must be set before they are called. It is volatile because
         * onDestroy reads it on the main thread while the worker thread writes it.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Static, so it outlives each service instance and acts as the hand-off point: a
         * successful load or expand stores its result here, and expand and save read their input
         * from here.
         */
        private static Playlist loadedPlaylist;
        /**
         * Volatile because onStartCommand and onDestroy cancel the current loader on the main
         * thread while onHandleIntent replaces it on the worker thread.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Kept after an expand finishes and cleared only in the cancelled-expand branch, so a
         * later load also checks whether this expander was cancelled.
         */
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Set by a cancel intent and not reset in this class, so for the rest of this instance's
         * life every later load reports CANCELLED_LOADING and every later expand of a loaded
         * playlist reports CANCELLED_EXPANDING.
         */
        private volatile boolean cancelled;

        // INTENT ACTIONS
        private static final String ACTION_PREFIX = "com.example.podcasts.Podcast_1595042605_4ddeb0ef8e.PlaylistManager.";
        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        // INTENT EXTRAS
        private static final String EXTRA_PREFIX = "com.example.podcasts.PlaylistManager.";
        /**
         * Package-visible so receivers of the broadcasts can read the filename and playlist id
         * they carry.
         */
        static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        /**
         * When this extra is absent the load defaults to one day; zero or a negative value turns
         * the staleness check in loadPlaylist off.
         */
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

        // BROADCAST ACTIONS PUBLISHED BY THIS SERVICE
        public static String getActionPrefix() {
                return ACTION_PREFIX;
        }
        /**
         * All broadcasts go through LocalBroadcastManager, so only receivers registered within
         * this app's process get them.
         */
        private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        // CONSTRUCTOR
        public Podcast_1595042605_4ddeb0ef8e_PlaylistManager() {
                super("Podcast_1595042605_4ddeb0ef8e_PlaylistManager");
        }

        // INTENT CREATION
        static Intent createLoadIntent(Context context, String filename) {
                // Builds an explicit request for this service with a maximum age of 0, which
                // disables the staleness check; a file saved a week earlier still loads as FRESH.
                Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1595042605_4ddeb0ef8e_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

        // LOAD
        private void setStatus(PlaylistStatus status) {
                // Updates the field and the stored copy together so getStatus callers and the
                // broadcasts agree; putStatus uses commit, which writes synchronously before the
                // next step runs.
                this.status = status;
                putStatus(PREF_KEY_STATUS, status);
        }

        /**
         * Returns null when the file is missing, stale, failed, cancelled or unreadable. The
         * outcome is recorded in status, except on cancel, where status is left as set by the
         * caller.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

                Playlist retPlaylist = null;

                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // Check file exists and when it was stored
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                if (!loader.isCancelled() && !loader.hasFailed()) {
                                        // Got the file OK; see if it is stale
                                        long playlistAge = now - loader.timestamp;
                                        // With maxAge 86,400,000 (one day) and a stored timestamp
                                        // 90,000,000 ms before now, the age exceeds the limit and
                                        // the status becomes STALE; a negative age, from a
                                        // timestamp in the future, is also stale, and a maxAge of
                                        // 0 skips both tests.
                                        if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                                                // Playlist is stale, do not perform the load
                                                setStatus(PlaylistStatus.STALE);
                                        }
                                        else {
                                                // Playlist is fresh
                                                retPlaylist = loader.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                // AudioService receives the playlist here, before
                                                // onHandleIntent sends the loaded broadcast.
                                                AudioService.onPlaylistLoaded(retPlaylist);
                                        }
                                } else if (loader.hasFailed()) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                        } catch (FileNotFoundException e) {
                                // This catch must stay ahead of the IOException catch; Java
                                // rejects the reverse order because FileNotFoundException is a
                                // subclass, and a missing file is reported as NOT_FOUND rather
                                // than ERROR_LOADING.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return retPlaylist;

        }

        // STATUS
        private void putStatus(String key, PlaylistStatus status) {
                // The enum is stored by name() so getStatus can rebuild it with valueOf; renaming
                // a PlaylistStatus constant would make valueOf throw IllegalArgumentException on a
                // value stored under the old name.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (settings != null) {
                        SharedPreferences.Editor editor = settings.edit();
                        if (editor != null) {
                                editor.putString(key, status.name());
                                editor.commit();
                        }
                }

        }

        static PlaylistStatus getStatus(ContextWrapper context) {

                // UNKNOWN is returned until any status has been stored; afterwards the value is
                // whatever an instance of this service last wrote, even one that has since been
                // destroyed.
                PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
                SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (settings != null) {
                        if (settings.contains(PREF_KEY_STATUS)) {
                                retStatus = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
                        }
                }
                return retStatus;
        }

        // BROADCAST
        private void broadcastError(String filename, String plId) {

                // Build the intent
                Intent intent = new Intent();
                // One error action covers load, expand and save failures; receivers tell them
                // apart by EXTRA_STATUS, so callers set the specific error status first. The
                // filename and playlist id are attached only when non-null.
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());

                if (filename != null) {
                        intent.putExtra(EXTRA_FILENAME, filename);
                }

                if (plId != null) {
                        intent.putExtra(EXTRA_PLAYLIST_ID, plId);
                }

                broadcastManager.sendBroadcast(intent);

        }

        static Playlist getLoadedPlaylist() {
                return loadedPlaylist;
        }
        /**
         * Lets other code supply the playlist that a later expand or save request will use.
         */
        static void setLoadedPlaylist(Playlist value) {
                loadedPlaylist = value;
        }

        static boolean isExpanding(ContextWrapper context) {
                // These helpers read the stored status, not the instance field, so they answer
                // even when no service instance is running.
                return getStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // Must be set before any request is handled, since every result path sends through
                // this manager.
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // Signal any working loader/expander to exit
                if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
                        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null && (expander.isExpanding() || expander.isAssembling())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {

                // IntentService calls this on a single worker thread, so load, expand and save
                // requests never overlap and run in the order received.
                if (intent != null) {

                        String action = intent.getAction();

                        if (ACTION_LOAD.equals(action)) {

                                // LOADING is stored before the filename is checked, so
                                // isLoadingOrExpanding reports true for the whole request.
                                setStatus(PlaylistStatus.LOADING);

                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                                if (filename != null && !"".equals(filename)) {

                                        // Load the playlist
                                        Playlist pl = loadPlaylist(filename, maxAge);
                                        // Cancellation can come from the service-wide flag, from
                                        // the loader used by this load, or from an expander left
                                        // cancelled by an earlier expand request.
                                        if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        } else {

                                                if (pl != null) {
                                                        if (pl != null) {
                                                                // Build the intent
                                                                Intent broadcastIntent = new Intent();
                                                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                                // Share the playlist through the static field rather than the Intent
                                                                Podcast_1595042605_4ddeb0ef8e_PlaylistManager.loadedPlaylist = pl;

                                                                // Receivers get only the filename and id and fetch
                                                                // the playlist itself through getLoadedPlaylist.
                                                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                                                broadcastManager.sendBroadcast(broadcastIntent);
                                                        }
                                                } else {
                                                        // Build the intent
                                                        Intent notLoadedIntent = new Intent();
                                                        // EXTRA_STATUS carries whichever status loadPlaylist
                                                        // set, such as STALE or NOT_FOUND, so receivers can
                                                        // tell why nothing was loaded.
                                                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                                                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                                        broadcastManager.sendBroadcast(notLoadedIntent);
                                                }
                                        }
                                } else {
                                        // A null or empty filename fails at once with
                                        // ERROR_LOADING, without creating a loader.
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                }
                        } else if (ACTION_EXPAND.equals(action)) {

                                // EXPANDING is stored first so isExpanding stays true while the
                                // resource arrays are read and assembled.
                                setStatus(PlaylistStatus.EXPANDING);

                                Playlist pl = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.loadedPlaylist;
                                if (pl != null) {
                                        String loadedId = pl.id;
                                        // Missing resource-id extras default to 0; getStringArray
                                        // is called on all four ids, and an id of 0 makes it throw
                                        // Resources.NotFoundException.
                                        int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                                        // Saving needs the flag and a filename that is not empty;
                                        // a null filename still passes this test, and savePlaylist
                                        // then rejects it with ERROR_SAVING.
                                        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                                        Playlist expandedPlaylist = null;
                                        if (this.cancelled) {
                                                // An earlier request's cancelled expander must not
                                                // report this request a second time below.
                                                this.expander = null;
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, pl.id);
                                        } else {

                                                if (pl != null) {

                                                        Resources resources = getResources();
                                                        if (resources != null) {
                                                                this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                                                if (this.expander != null) {
                                                                        String[] mediaUrls = resources.getStringArray(resFiles);
                                                                        String[] mediaTitles = resources.getStringArray(resTitles);
                                                                        String[] mediaDescriptions = resources.getStringArray(resDescriptions);
                                                                        String[] mediaTrackTypes = resources.getStringArray(resTrackTypes);
                                                                        Playlist.PlaylistExpander expanderLocal = this.expander;

                                                                        // Fields not passed to the constructor are copied
                                                                        // from the loaded playlist onto the expander before
                                                                        // expand runs.
                                                                        expanderLocal.description = pl.description;
                                                                        expanderLocal.imageUrl = pl.imageUrl;
                                                                        expanderLocal.author = pl.author;
                                                                        expanderLocal.link = pl.link;

                                                                        // onStartCommand and onDestroy may call
                                                                        // expander.cancel() on the main thread while this
                                                                        // runs, so the outcome is judged below by
                                                                        // isCancelled and not by the return value alone.
                                                                        expandedPlaylist = expanderLocal.expand(
                                                                                mediaUrls,
                                                                                mediaTitles,
                                                                                mediaDescriptions,
                                                                                mediaTrackTypes).assemble();
                                                                }
                                                        }
                                                }
                                        }
                                        // Cancellation is checked before the result, so a playlist
                                        // assembled after cancel() was called is dropped and
                                        // loadedPlaylist keeps the unexpanded one.
                                        if (this.expander != null && this.expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, loadedId);
                                        }
                                        else if (expandedPlaylist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);

                                                // Let the service know that the playlist has been expanded
                                                AudioService.onPlaylistExpanded(expandedPlaylist);

                                                if (expandedPlaylist != null) {
                                                        // Build the intent
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                        // Share the playlist through the static field rather than the Intent
                                                        Podcast_1595042605_4ddeb0ef8e_PlaylistManager.loadedPlaylist = expandedPlaylist;

                                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                                // The save runs after the expanded broadcast, so
                                                // receivers see EXPANDED first and then a separate
                                                // SAVED or error broadcast for the file.
                                                if (save) {
                                                        savePlaylist(expandedPlaylist, filename);
                                                }
                                        }
                                        else if (!this.cancelled) {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, loadedId);
                                        }
                                }
                                else {
                                        // Nothing has been loaded or set, so there is no playlist
                                        // to expand and no id to report.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                // The save uses whatever loadedPlaylist holds when this request is
                                // handled, not when it was sent, so an expand queued before it
                                // changes what is written.
                                setStatus(PlaylistStatus.SAVING);
                                savePlaylist(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        } else if (ACTION_CANCEL.equals(action)) {
                                // Cancelling is handled in onStartCommand
                        }
                }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        String action = intent.getAction();
                        // Cancel is handled here because onStartCommand runs on the main thread as
                        // soon as the intent arrives, while onHandleIntent would see it only after
                        // the current request had finished.
                        if (ACTION_CANCEL.equals(action)) {
                                cancelled = true;
                                if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
                                // Called without a start id, stopSelf stops the service even when
                                // other requests are queued; onDestroy then cancels work still
                                // running.
                                stopSelf();
                        }
                }
                // The super call queues every intent for onHandleIntent, including cancel intents,
                // which are ignored there.
                return super.onStartCommand(intent, flags, startId);
        }

        // SAVE
        private void savePlaylist(Playlist pl, String filename) {

                // The save fails with ERROR_SAVING and an error broadcast when the playlist is
                // null, the filename is null or empty, or the write throws; on success status
                // becomes SAVED and BROADCAST_PLAYLIST_SAVED is sent.
                boolean ok = false;
                if (pl != null && filename != null && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Replacing the field lets a cancel intent mark this saving loader
                        // CANCELLED, while onDestroy skips it because status is SAVING.
                        loader = new Playlist.PlaylistLoader(pl);
                        if (loader != null) {
                                try {
                                        loader.save(this, filename);
                                        ok = true;
                                        setStatus(PlaylistStatus.SAVED);
                                        broadcastPlaylistSaved(filename);
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }

                if (!ok) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }

        }

        private void broadcastPlaylistSaved(String filename) {

                // Build the intent
                Intent intent = new Intent();
                // Carries only the filename; the saved playlist remains in loadedPlaylist.
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

        }

}
