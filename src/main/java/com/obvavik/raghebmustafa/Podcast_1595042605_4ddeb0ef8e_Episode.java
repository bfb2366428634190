/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel or delete it. On start the activity takes the playlist from
 * Podcast_1595042605_4ddeb0ef8e_PlaylistManager and picks the track from its own field, saved
 * state or the TRACK_INDEX extra. It then binds to AudioService for playback and to
 * AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers. User actions go out either as direct calls on the bound services or as intents
 * started on them. The services answer through the receivers, which refresh the status text, seek
 * bar, play/pause buttons and menu items. onStop undoes every binding and registration, so each
 * onStart builds them again from scratch.
 */
package com.obvavik.raghebmustafa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one index of the playlist. trackIndex is the episode on screen, which need not
 * be the one the service is playing, so most checks compare both the playlist and the service's
 * currentTrackIndex before touching playback.
 */
public class Podcast_1595042605_4ddeb0ef8e_Episode extends AndromoActivity {
    /**
     * Static and never reassigned in this class. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and onCreateContextMenu leaves out both download entries.
     */
    private static boolean downloadsEnabled = true;
    private static AndromoActivity.ParentNavigation navigationHelper = new AndromoActivity.ParentNavigation();
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop. It is null
     * whenever the service is not bound, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * audioCacheBound and audioCacheBinding work as a pair. onStart sets Binding before calling
     * bindService, so a second onStart cannot bind again before the connection arrives. onStop
     * resets both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flipped on every blinker tick so that currentTimeText alternates between shown and hidden
     * while playback is paused.
     */
    private boolean statusVisible;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown here and also handed to AudioService. When the service already holds a
     * matching playlist, this field is replaced by the service's own instance so that current
     * index and state are read from one object.
     */
    private Playlist playlist;
    /**
     * These four menu references are captured in onCreateOptionsMenu and stay null until the
     * options menu is first built. That is why every update method checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Same bound/binding pair as for the cache service. serviceBinding blocks a second bindService
     * call before onServiceConnected has set serviceBound.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * -1 means no match was found. onCreate fills it in by scanning the parent class names array,
     * and the value is then passed to ActivityNames.get.
     */
    int parentClassIndex = -1;
    /**
     * -1 means no episode is shown. showTrack changes it only when the playlist has an item at the
     * requested index. onSaveInstanceState stores it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences. The play button
     * and context item 15 use it, while item 14 always streams.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A Handler created with no arguments posts to the looper of the thread that builds the
     * activity. It runs the delayed status reset after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Color used for the play/pause icons and the text views. applyAccentColor overwrites it with
     * either the swatch accent or a contrast color derived from the theme.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Both listeners are created once and reused. updateControls switches the click listener of
     * the controls area between them, so tapping the area does the opposite of the current playing
     * state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Brings this screen and the service into line as soon as the binding completes. It adopts,
     * hands over or leaves the service's playlist depending on what the service is doing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder and the service is taken from its
            // serviceReference. If that reference yields null, the method returns early,
            // serviceBound stays false and the screen acts as if unbound.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three cases. If the service is empty, this playlist is handed to it. If the
                // service holds a matching playlist, the service's instance is adopted. If it
                // holds a different one, that playlist is replaced only when it is not preparing,
                // playing or paused, so another playlist's active playback is never cut off here.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // service is playing current playlist, sync with it
                        playlist = currentPlaylist;
                    } else {
                        // service holds a different playlist, so hand it the displayed one unless it is active
                        AudioService.PlayerState state = currentPlaylist.state;
                        if (!(state == AudioService.PlayerState.Preparing
                                || state == AudioService.PlayerState.Playing
                                || state == AudioService.PlayerState.Paused)) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this class puts in every PLAY and START
                            // intent. AudioServiceReceiver accepts state broadcasts only when they
                            // carry this same number.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // service playlist is empty, so start currently displayed playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so that the goto-current-track and download items
                // reflect the playlist state just settled above.
                Podcast_1595042605_4ddeb0ef8e_Episode.this.supportInvalidateOptionsMenu();
                // Blinking starts only when the service is paused on this playlist's current track
                // and the service's current item is the same item, so a different paused episode
                // does not make this screen blink.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
                    // current track is paused, so blink the time
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                        startStatusBlink();
                    }
                }
            } else {
                // get playlist from service
                final Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen takes the service's playlist only if it
                // is non-empty, uses player type 2 and was created for this screen. Ownership
                // holds when ownerClassName equals this class's name or when this class's name
                // contains ownerName. The screen then shows the service's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String thisClassName = Podcast_1595042605_4ddeb0ef8e_Episode.this.getClass().getName();
                    if (thisClassName.equals(servicePlaylist.ownerClassName) || thisClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBinding is left as it is here. onStop clears both flags when it unbinds, and
            // the next onStart binds again.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Once the cache service is bound, it loads both cache files, refreshes the status line and
     * restores the saved position, unless the service is positioned on this very track. In that
     * case the live position reported by the playback service wins.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            // Marked bound even if the reference yields null, so onStart will not try to bind
            // again until onStop resets the flag.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The same two file names are reloaded in onStart when the service is already
                // bound, and are the names AudioCacheServiceReceiver accepts in a LOADED
                // broadcast.
                audioCacheService.preloadCache("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1595042605_4ddeb0ef8e_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        // This checks only that the service is on this playlist and index, not
                        // whether it is actually playing. A paused or stopped service on this
                        // track still skips the restore.
                        boolean serviceOnThisTrack = (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!serviceOnThisTrack) {
                            restoreSavedPosition(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick applies statusVisible to currentTimeText and then flips the flag, so the time
     * shows and hides in turn. stopStatusBlink forces it back to visible.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * Polls the service once a second while this track is playing. The runnable reposts itself on
     * the seek bar only while isPlaying is true, so pausing or stopping ends the chain. Clearing
     * the seekBar field in onStop also ends it on the next run.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getPosition();
                        // A position of zero or below resets the bar and shows "0:00" instead of
                        // passing a non-positive value to formatMillis.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // repost handler to update in 1 second
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily. onStop nulls seekBar, so the first call after a restart finds the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache status is preferred over the player-derived fallback. For example, with no cache
     * service or a NONE status while the player reports Playing, the result is PLAYING. If the
     * cache says DOWNLOADED, DOWNLOADED is shown instead.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = this.audioCacheService.getStatus(fromUri);
        }
        return (cacheStatus != CacheItem.CacheStatus.NONE) ? cacheStatus : fallback;
    }

    /**
     * A color of -1 means no swatch color: the toolbar_theme attribute is resolved, its color is
     * read, and the contrast color of that is used. If the attribute resolves to 0, accentColor
     * keeps its previous value. onCreate calls this with -1 and onToolbarSwatchReady calls it with
     * the swatch accent.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int toolbarTheme = DisplayUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarColor = DisplayUtils.getThemeColor(this, toolbarTheme);
                color = DisplayUtils.getContrastColor(toolbarColor);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // buttons
        ImageView imageView = findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and alpha and replaces all of its color with accentColor,
        // so the icons stay readable against the toolbar-colored controls background.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // text
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * startService is called every time so that playback can outlive the binding, which onStop
     * drops. It binds only when not yet bound. When already bound, onServiceConnected will not
     * fire again, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id already present in the menu, so an id requested more than once while one context
     * menu is built still gives a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY clear the line. Every other status shows the text from its getLabel.
     * setStatusMessage is the variant for free-form text such as errors or download progress.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Writes free text over whatever label is showing. Later status updates replace it again. The
     * DELETED handler relies on that by scheduling a reset 4.5 seconds later.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Decides how the shown track is played. Local files and assets play directly. A remote item
     * plays its cached copy if one exists, otherwise it streams in STREAM mode and in any other
     * mode starts a download. An item that is neither a local file nor an asset, and is either a
     * raw resource or not remote, makes the method return without acting.
     */
    private void playTrack(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service before the PLAY intent is sent, so that
            // TRACK_INDEX in the intent refers to this playlist. If the service is not bound yet,
            // the intent is still sent and the binding comes afterwards through startAudioService.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistChanged(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isRawResource() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(audioItem.uri)) {
                                // Play the downloaded copy
                                Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                // Each PLAY intent carries the track index, player type 2 and the
                                // seek bar position in milliseconds. For example, a slider at
                                // 65000 resumes 65 seconds in, and the same value is saved in the
                                // cache so that it survives a restart.
                                intent.putExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.obvavik.raghebmustafa.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // This is a provisional status until the service broadcasts its
                                // own state. A cached copy normally shows PLAYING, and shows
                                // STREAMING only when the service is already streaming this same
                                // uri.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            // Only reached when there is no cached copy. Any playback mode other
                            // than STREAM falls through to the download branch below.
                            if (mode == PlaybackMode.STREAM) {
                                // Stream from the remote location
                                Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.obvavik.raghebmustafa.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // canDownload is false while the item is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. In those states the method returns without
                            // starting anything, which keeps a second download of the same file
                            // from being queued.
                            if (canDownload(audioItem.uri)) {
                                // Download first, playback starts once it is cached
                                String fromUri = audioItem.uri;
                                // A null or empty uri exits without a message. When external
                                // storage is unavailable, a toast explains that nothing was
                                // started.
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        // A false result from download is reported only as a
                                        // toast, and the method returns in both cases. Nothing is
                                        // sent to the audio service from this branch.
                                        if (!audioCacheService.startDownload(fromUri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without a bound cache service a remote item can be neither checked
                            // nor cached, so the user only gets a toast and nothing plays.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local item, play directly
                    Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Local items skip the cache checks. Their position is saved only when the
                    // cache service is bound, and the status is set to PLAYING straight away.
                    intent.putExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.obvavik.raghebmustafa.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. For example, playing=true hides play,
     * shows pause and routes taps on the controls area to pausePlayback. Views are looked up
     * lazily and any that are missing are skipped.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache service is unbound. Any status not listed below, such as NONE,
     * STOPPED or STREAMING, allows a download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
        boolean canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING;
        return canDownload;
    }

    /**
     * Fills every episode view from the item at the given index and makes it the shown track. An
     * index with no item leaves the screen and trackIndex unchanged. Status, saved position, total
     * time, menus and buttons are refreshed at the end.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date releaseDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (releaseDate != null) {
                        // The date is shown relative to now, with minutes as the smallest unit and
                        // abbreviated wording and month. A date string that DateParser cannot
                        // parse is shown as it is, and an empty one hides the date view.
                        date = DateUtils.getRelativeTimeSpanString(
                                releaseDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView episodeTitleTextView = findViewById(R.id.title_text);
                if (episodeTitleTextView != null) {
                    episodeTitleTextView.setText(title);
                }

                TextView trackTextView = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The track label is one-based. For example, index 2 in a 10-item playlist is
                    // formatted with x_of_y as 3 and 10.
                    String trackOfTrackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackOfTrackCount);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateStatus(audioItem.uri);
                // The download bar stays only while this item is DOWNLOADING. Afterwards the saved
                // position for the uri, if above zero, is put back into the seek bar and time
                // text.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSavedPosition(audioItem.uri);
                // duration is in seconds, but the seek bar works in milliseconds. For example,
                // 1800 seconds shows as total time and sets the bar's max to 1800000. A duration
                // of zero or less leaves both as they were.
                if (audioItem.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                updateButtonsState();
                String activityTitle = getActivityTitleForAnalytics();
                String analyticsTitle = "Podcast (" + ActivityNames.get(this, parentClassIndex) + ")";
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whichever track it is on. Stop and rewind
     * need only this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track. isCurrentPlaying asks the
     * service instead.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
        return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Requires the service to be on this playlist and on the shown index, but checks no player
     * state. Callers add isPlaying or isPaused where the state matters.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && this.playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty uri never counts as current. This matters because getCurrentFileUri returns
     * an empty string when no track is shown.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = this.audioCacheService.getStatus(fromUri);
        }
        return cacheStatus;
    }

    /**
     * Acts only when the service is positioned on the shown track, so pausing from here never
     * stops a different episode. The cache entry is marked PAUSED before the PAUSE intent goes
     * out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the slider value in milliseconds, since setMax always uses milliseconds. It returns
     * 0 when the seek bar view is missing.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so uri comparisons elsewhere can call equals on a broadcast uri without a null check.
     */
    private String getCurrentFileUri() {
        String currentUri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentUri = audioItem.uri;
            }
        }
        return currentUri;
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps whatever it showed
     * before.
     */
    private void updateStatus(String fromUri) {
        if (audioCacheService != null) {
            setStatusText(this.audioCacheService.getStatus(fromUri));
        }
    }

    private void hideDownloadProgress() {
        // hide download progress
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreSavedPosition(String fromUri) {
        // Get progress if we have it
        if (audioCacheService != null) {
            // Only a positive saved position is applied. A saved 0, or a missing entry, leaves the
            // seek bar and time text as they are.
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0) {
                // Update progress
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
            }
        }
    }

    /**
     * The item is shown when the service is on this playlist but the playlist's current track is
     * another episode, offering a jump to it. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean menuItemVisible = gotoCurrentTrackItem.isVisible();
            boolean menuItemNeedsVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (menuItemVisible != menuItemNeedsVisible) {
                gotoCurrentTrackItem.setVisible(menuItemNeedsVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * canCache means the item is remote and not cached yet. For example, an uncached remote item
     * that is idle shows Download. While it is DOWNLOADING, Download hides and Cancel shows.
     * Without a cache service or playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canCache = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean needsVisible = canCache && canDownload(currentUri);
                if (visible != needsVisible) {
                    downloadItem.setVisible(needsVisible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean needsVisible = canCache && isDownloading(currentUri);
                if (visible != needsVisible) {
                    cancelDownloadItem.setVisible(needsVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean needsVisible = audioCacheService.isDownloaded(getCurrentFileUri());
                if (visible != needsVisible) {
                    deleteItem.setVisible(needsVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        // Several changes are collected into one invalidation, so the menu is rebuilt at most once
        // per call.
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Sets the buttons and status line from the service's current state, following the same rules
     * as the STATE_CHANGED branch of AudioServiceReceiver. Playing starts seek polling, Paused
     * blinks, Stopped resets the bar, and Preparing shows buffering for an uncached remote item.
     * Any state other than Playing, Paused or Stopped returns without changing the status label.
     */
    private void updateButtonsState() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());
            AudioService.PlayerState audioState = audioService.getState();
            CacheItem.CacheStatus cacheStatus;
            if (audioState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopStatusBlink();
                cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            } else if (audioState == AudioService.PlayerState.Paused) {
                startStatusBlink();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
            } else if (audioState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            } else {
                if (audioState == AudioService.PlayerState.Preparing) {
                    stopStatusBlink();
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (audioItem != null) {
                        if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                            // Streaming. Display buffering message until stream is ready.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            // Update status text
            setStatusText(cacheStatus);
        }
    }

    /**
     * Unlike getSeekBar, this assigns the field and then resets both the bar and the time text to
     * "0:00". It is used when playback stops.
     */
    private void resetSeekBar() {
        // Reset progress
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the view up again. If the service is prepared and on this track, it takes
     * duration and position live and starts one-second polling while playing. Otherwise it shows
     * the position saved in the cache. Each call installs a fresh change listener and syncs the
     * buttons.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                if (audioService.isPrepared() && isCurrentTrack) {
                    // Max is the service duration in milliseconds, replacing the value showTrack
                    // derived from the item's seconds, so the slider matches what the player
                    // actually loaded.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String timeText = duration > 0 ? FormatUtils.formatMillis(duration) : "0:00";
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Update progress in a second
                        final int updateProgressDelay = 1000;
                        // Update after delay
                        seekBar.postDelayed(seekBarUpdater, updateProgressDelay);
                    }
                } else {
                    // restore the saved position
                    AudioItem audioItem = null;
                    // When the track is not the one the service has prepared, the bar shows where
                    // playback would resume. A missing saved position shows the start.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && audioItem != null) {
                        int savedPosition = audioCacheService.getProgress(audioItem.uri);
                        if (savedPosition > 0) {
                            seekBar.setProgress(savedPosition);
                            setCurrentTime(FormatUtils.formatMillis(savedPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // A new listener replaces the previous one on each call. It is installed only when
                // the audio service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; programmatic setProgress calls are ignored. A
                        // drag seeks the player only when the service is on this track, but the
                        // time text and the saved position always follow the slider, so dragging
                        // on an idle episode sets where the next play starts.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isCurrentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                                if (isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(FormatUtils.formatMillis(progress));
                                if (audioCacheService != null) {
                                    // Store new progress
                                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                                }
                            }
                        }
                    }
                });
                // Shows pause only when the service is playing this very track. Another episode
                // playing leaves the play button here.
                updateControls(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * The blinker is started on Paused, both from the service connection and from state updates,
     * and stopped on any other state.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up. When it acts, it also forces the time
     * visible, since a stop during a blink can leave it hidden.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595042605_4ddeb0ef8e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array that onCreate scans to find parentClassIndex.
     */
    @Override
    public String [] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed straight to the shared ParentNavigation helper, which
        // decides whether Up navigation has a parent to return to.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The ids 11 to 19 match those added in onCreateContextMenu. Cases that break fall through to
     * the shared return true at the end, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The PendingIntent lets the cache side start playback of this track once
                        // the download finishes. The request code from UniqueIds.next is passed
                        // along, and PendingIntents that differ in request code are kept apart by
                        // the system.
                        final int requestCode = UniqueIds.next();
                        PendingIntent intent = Podcast_1595042605_4ddeb0ef8e.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // When the cache service is bound, the call goes to it directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent to
                            // AudioCacheService, carrying the uri, AUTOPLAY and the PendingIntent.
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, intent);
                        } else {
                            Intent downloadIntent = new Intent("com.obvavik.raghebmustafa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // Plain download with no autoplay. It uses the same direct-call-or-intent
                    // fallback as item 11, but the intent has AUTOPLAY set to false and no
                    // PendingIntent.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.obvavik.raghebmustafa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // Stream
                playTrack(PlaybackMode.STREAM);
                // Stream ignores the preferred playbackMode. Item 15 uses the preference, which in
                // non-stream modes may start a download instead of playing.
                break;
            case 15:
                // Play
                playTrack(playbackMode);
                break;
            case 16:
                // Pause
                if (isCurrentPlaying()) {
                    // Pause is guarded by isCurrentPlaying, so it applies only when the service is
                    // on the shown track.
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    // Stop needs only the playlist to be active, so it also stops another episode
                    // of this playlist that is playing.
                    Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0 and saves 0 for the playlist's current item,
                    // which may differ from the shown episode. The seek bar is reset only when the
                    // shown track is the one playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.obvavik.raghebmustafa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through a break, that is by cases 11, 14 and 15, before returning true.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1595042605_4ddeb0ef8e_activity_title);

        // Find view stub
        ViewStub controlsViewStub = findViewById(R.id.music_controls);

        // The stub is inflated with the episode_controls layout. NO_ID lets the inflated root keep
        // its own id, and if inflation produced no root, the stub is hidden.
        if (controlsViewStub != null) {
            // Set layout to type specific layout
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsViewRoot = controlsViewStub.inflate();
            // Hide if we are now missing the correct layout
            if (controlsViewRoot == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the controls area are registered for the context menu, so
        // a long press opens the audio actions built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Determine parent class
        if (parentClassIndex == -1) {
            // Each class name is prefixed with the package name and compared with the list
            // screen's full class name. For example, with entries {"A",
            // "Podcast_1595042605_4ddeb0ef8e"} the second one matches and parentClassIndex becomes
            // 1. The labeled break stops at the first match.
            int [] classArrays = {
                    R.array.activity_000_classes
            };

            loop: for (int classArray : classArrays) {
                int matchIndex = 0;
                String[] classNames = getResources().getStringArray(classArray);
                String packageName = getPackageName() + '.';
                for (String className : classNames) {
                    className = packageName + className;
                    if ("com.obvavik.raghebmustafa.Podcast_1595042605_4ddeb0ef8e".equals(className)) {
                        parentClassIndex = matchIndex;
                        break loop;
                    }
                    ++matchIndex;
                }
            }
        }

        // Restore saved state
        if (savedState != null) {
            // getInt returns 0 when "Track" is missing from the bundle. onStart later shows this
            // index once the playlist is loaded.
            trackIndex = savedState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // init
                showTrack(this.trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is taken from the shared PlaylistManager, and the TRACK_INDEX extra
                // chooses the episode. showTrack ignores -1 because no item exists at that index.
                playlist = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, layout);
        // set volume controls to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyAccentColor derive a contrast color from the toolbar theme. A later swatch
        // callback can replace it.
        applyAccentColor(-1);
    }

    /**
     * Builds the long-press menu each time from the current cache and player state. Nothing is
     * added without both a bound cache service and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // canStream means an uncached remote item. Local, asset and already cached items, or a
            // missing item, take the first branch, which offers only play, pause and stop.
            boolean canStream = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri());
            // When the audio service is unbound, isCurrentPlaying is false, so the play condition
            // is true before audioService is ever dereferenced, and only Play is added.
            if (!canStream) {
                // Playing, stopped or downloaded
                if (audioService == null) {
                    // No audio service connected
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Buffering, streaming or available for streaming
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    // Both download entries appear only while downloads are enabled and the item
                    // is not queued, downloading, downloaded or playing.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, so an item already streaming or playing does not
                // offer it twice.
                int visibility = View.GONE;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                    if (cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING
                            && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                        visibility = View.VISIBLE;
                    }
                }
                if (visibility == View.VISIBLE) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentPlaying is true only with a bound service, so the isPlaying and
                // isPaused calls here run only when audioService is non-null.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind needs a seek bar already past zero. Delete needs a cached copy, and this
            // check applies in both branches.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references are kept so that updateMenuItems and updateGotoTrackItem can toggle
        // visibility later without searching the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // showShareOption is always true in this class, so share is pinned to the action bar with
        // the share icon.
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The superclass overload gets the inflater and true, and its result becomes the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // The manager's playlist replaces the current one only when it is non-null. A
            // TRACK_INDEX of -1 keeps the episode already shown.
            Playlist newPlaylist = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                // init
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Jumps to the playlist's current index. Toasts report when there is no current track
            // or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        int message = R.string.no_current_track;
                        Toast.makeText(Podcast_1595042605_4ddeb0ef8e_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(Podcast_1595042605_4ddeb0ef8e_Episode.this, message, Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.preferences: {
                final Intent preferencesIntent;
                preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            }
            case R.id.share:
                // Builds "title (artist, album, date) uri" from whichever fields are present. For
                // example, title Ep5, no artist, album B and a parseable date give "Ep5 (B,
                // <formatted date>) <uri>". With none of the three the result is "Ep5 <uri>".
                // Dates that DateParser cannot parse are dropped.
                String itemToShare = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem !=null) {
                        String artist = null;
                        String title = audioItem.title;
                        artist = audioItem.artist;
                        String album = null;
                        album = audioItem.album;
                        String date = null;
                        date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        itemToShare = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemToShare += " (";
                            if (hasArtist) {
                                itemToShare += artist;
                                if (hasAlbum) {
                                    itemToShare += ", " + album;
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        itemToShare += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemToShare += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        itemToShare += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    itemToShare += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemToShare += ")";
                        }
                        itemToShare += " ";
                        itemToShare += audioItem.uri;
                    }
                    // With a playlist, the built text replaces the activity title even when it is
                    // empty because no item exists at trackIndex. Without a playlist the window
                    // title is used.
                    shareTitle = itemToShare;
                }
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND, leaving the choice of target app to the system.
                String share = getString(R.string.listening_to, shareTitle);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                return true;
            case R.id.download: {
                // Download
                if (audioCacheService != null) {
                    // Same direct-call-or-DOWNLOAD-intent fallback, with AUTOPLAY false, as
                    // context item 12.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.obvavik.raghebmustafa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.obvavik.raghebmustafa.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service. There is no intent fallback, so with
                    // the service unbound nothing happens.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.obvavik.raghebmustafa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.obvavik.raghebmustafa.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                break;
            }
            case R.id.stop: {
                // Stop and rewind behave as context items 17 and 18. They need only the playlist
                // to be active in the service and may act on a different episode of it.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.obvavik.raghebmustafa.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called before the menu is shown, it recomputes visibility from scratch each time. Goto is
     * visible when the service holds this playlist and its current index is a valid track other
     * than the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update goto menu item state
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, Cancel here is visible for QUEUED as well as DOWNLOADING, and
        // downloadsEnabled hides all three items when false.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Update download menu item state
            boolean visible;
            String currentUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canCache = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                visible = canCache && canDownload(currentUri);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                visible = canCache && isQueuedOrDownloading(currentUri);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                visible = audioCacheService.isDownloaded(getCurrentFileUri());
                deleteItem.setVisible(visible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // trackIndex is stored under "Track", the key onCreate reads. The playlist itself is not
        // saved and is fetched again from PlaylistManager in onStart.
        super.onSaveInstanceState(savedInstanceState);
        // Save track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reuses the playlist already held from an earlier start, or adopted from the service, and
        // otherwise asks PlaylistManager.
        if (playlist == null) {
            // Get loaded playlist (if any)
            playlist = Podcast_1595042605_4ddeb0ef8e_PlaylistManager.getLoadedPlaylist();
        }
        // The field index, set by showTrack, saved state or onNewIntent, takes priority over the
        // launch intent's TRACK_INDEX.
        if (playlist != null) {
            int trackIndex;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                // init
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        // init view
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Find out playback mode
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindService with BIND_AUTO_CREATE creates the audio service if needed but does not start
        // it. Playback later starts it through startAudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to service if not already running
            Intent intent = new Intent("com.obvavik.raghebmustafa.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Set starting player type
            intent.putExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 2);
            // onServiceConnected finishes the setup asynchronously and reconciles the playlist.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // Start and bind to cache service
            Intent intent = new Intent("com.obvavik.raghebmustafa.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding so that it keeps running after onStop
            // unbinds, which lets downloads continue while the screen is hidden. BIND_IMPORTANT
            // raises its priority while bound.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, for example because onStart ran again before onStop, the cache
            // files are reloaded instead of binding a second time.
            if (audioCacheBound && audioCacheService != null) {
                // Reload cache files
                audioCacheService.preloadCache("audio_cache.dat");
                audioCacheService.selectCache("Podcast_1595042605_4ddeb0ef8e_cache.dat");
            }
        }
        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts from the audio service. The receiver is created only when the field is
            // null, which onStop ensures by clearing it.
            IntentFilter audioServiceFilter = new IntentFilter("com.obvavik.raghebmustafa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obvavik.raghebmustafa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obvavik.raghebmustafa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obvavik.raghebmustafa.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obvavik.raghebmustafa.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register for broadcasts from FileDownloader
        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancellation and errors come from the file
            // downloader. The filter lists the DOWNLOADED action, but FileDownloaderReceiver has
            // no branch for it.
            IntentFilter fileDownloaderFilter = new IntentFilter("com.obvavik.raghebmustafa.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.obvavik.raghebmustafa.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // Register for broadcasts from AudioCacheService
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.obvavik.raghebmustafa.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.obvavik.raghebmustafa.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceFilter);
            }
        }

        // Runs after the bindings are requested and usually before they complete. It shows the
        // saved position until onServiceConnected calls it again with live data.
        updateSeekBar();
    }

    /**
     * AudioCacheService.requestSave receives the cache instance while it is still set, before the
     * unbind below clears it, so a null is passed only if the service was never bound.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Make sure we save the AudioCache
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from AudioService
        if (serviceBound) {
            // Resetting both flags and the service field lets the next onStart bind again, and
            // makes every handler that runs after this treat the service as absent.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Unbind from AudioCacheService
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Unregister for broadcasts from AudioService
        if (audioServiceReceiver != null) {
            // All three receivers are unregistered and their fields nulled, so onStart creates and
            // registers fresh ones and none is registered twice.
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for FileDownloaderReceiver broadcasts
        if (fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister for broadcasts from AudioCacheService
        if (audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are dropped so that they are looked up again after a restart.
        // Clearing seekBar also makes any pending seekBarUpdater run finish without reposting
        // itself.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the backgrounds untouched. Otherwise the controls area and
        // the episode header get the toolbar color, and the accent, or a theme-derived contrast
        // for -1, is applied to the controls.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Apply derived toolbar color to the controls and the episode header

            LinearLayout musicControlsBackground = findViewById(R.id.music_controls);
            if (musicControlsBackground != null) {
                musicControlsBackground.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeaderBackground = findViewById(R.id.episode_header);
            if (episodeHeaderBackground != null) {
                episodeHeaderBackground.setBackgroundColor(this.toolbarColor);
            }

        }
        // Apply accent color to the controls
        applyAccentColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Tapping pause, or the controls area while playing, pauses only when the service is on this
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {

        PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Tapping play, or the controls area while not playing, uses the playback mode read from
     * preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {

        PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            playTrack(playbackMode);
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Every branch acts only when the broadcast's uri equals the shown episode's uri, so cache
     * events for other episodes leave the screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.raghebmustafa.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILENAME");
                if (filename != null) {
                    // A LOADED event matters only for the two files this screen asks the cache
                    // service to load. After them the menu items are recomputed.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1595042605_4ddeb0ef8e_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.obvavik.raghebmustafa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A DOWNLOADED or ALREADY_IN_CACHE event for this episode hides the progress bar,
                // shows DOWNLOADED and refreshes the menus, since Download becomes unavailable.
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Hide progress
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        // store the downloaded status, with the current position if known
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks an unknown position. With the audio service on this
                            // episode, its current position is stored together with DOWNLOADED.
                            // Otherwise only the status is stored and any saved position is left
                            // alone.
                            int playbackPosition = -1;
                            if (isCurrentPlaying()) {
                                playbackPosition = audioService.getPosition();
                            }
                            if (playbackPosition != -1) {
                                audioCacheService.setStatusWithProgress(fromUri, playbackPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.obvavik.raghebmustafa.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The deleted message appears right away, and the real status follows 4500
                        // ms later.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Set a runnable to restore the correct status after 4.5 seconds
                        if (handler != null) {
                            // After the delay the status is rebuilt from the player first, so
                            // PLAYING or PAUSED win. Only an idle player falls back to the cache
                            // status. Then the menus are refreshed.
                            Runnable resetStatusRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                            };
                            // The runnable is posted on the activity's handler and is not
                            // cancelled in onStop, so it may run after the services are unbound.
                            // In that case it finds both fields null and only updates the menus.
                            handler.postDelayed(resetStatusRunnable, 4500);
                        }
                        Toast.makeText(Podcast_1595042605_4ddeb0ef8e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Show message
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A non-empty error message from the cache is shown through the
                        // error_message format. An empty or missing one shows the generic ERROR
                        // label instead.
                        String message = intent.getStringExtra("com.obvavik.raghebmustafa.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Get data from intent
                String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILE");
                // This action carries its uri in the FILE extra rather than FROM_URI.
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("com.obvavik.raghebmustafa.extra.STATUS");
                        if (statusString != null) {
                            // valueOf needs the exact enum constant name. A name that is not a
                            // CacheStatus constant throws IllegalArgumentException inside
                            // onReceive.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is applied only for player type 2, with a playlist, when the
            // playlist's current index is the shown track and the broadcast item is that same
            // item. Any other state change resets this screen to idle with the play button
            // showing.
            if ("com.obvavik.raghebmustafa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.raghebmustafa.extra.STATE");
                final int playerType = intent.getIntExtra("com.obvavik.raghebmustafa.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.obvavik.raghebmustafa.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null) {
                    // Both the index check and isSameItem are needed. The index alone would also
                    // match when the service is playing a different playlist at the same position.
                    if (audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem())) {
                        final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                        updateControls(playerState == AudioService.PlayerState.Playing);
                        CacheItem.CacheStatus statusToShow;
                        if (playerState == AudioService.PlayerState.Playing) {
                            updateSeekBar();
                            stopStatusBlink();
                            statusToShow = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        } else if (playerState == AudioService.PlayerState.Paused) {
                            startStatusBlink();
                            statusToShow = CacheItem.CacheStatus.PAUSED;
                        } else if (playerState == AudioService.PlayerState.Stopped) {
                            resetSeekBar();
                            stopStatusBlink();
                            statusToShow = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        } else {
                            if (playerState == AudioService.PlayerState.Preparing) {
                                stopStatusBlink();
                                if (playlist != null) {
                                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                                    if (currentAudioItem != null) {
                                        if (currentAudioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(currentAudioItem.uri))) {
                                            // Streaming. Display buffering message until stream is ready.
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            // Preparing, and any state not handled above, leaves the status label
                            // unchanged apart from the possible buffering message. The blinker is
                            // stopped so that the time stays visible while loading.
                            return;
                        }
                        setStatusText(statusToShow);
                        // Only a Playing state refreshes the goto-current-track item, since this
                        // is the moment the service's current track becomes this screen's track.
                        if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                            updateGotoTrackItem();
                        }
                        return;
                    }
                }
                // Reached for other player types, other tracks, other items or when there is no
                // playlist. The seek bar is cleared, the play button shown and the blink stopped,
                // so another episode's state does not show here.
                resetSeekBar();
                updateControls(false);
                stopStatusBlink();
            } else if ("com.obvavik.raghebmustafa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position broadcast names its file by uri in the FILE extra. Only the shown
                // episode's position moves this seek bar and is saved to the cache.
                String filename = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.obvavik.raghebmustafa.extra.SEEK_POSITION", 0);
                    // Update current time
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.obvavik.raghebmustafa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.obvavik.raghebmustafa.broadcast.TRACK_CHANGED".equals(action)) {
                // An index different from the shown one means the service moved on, for example to
                // the next episode, so the screen follows it. A -1 extra also differs but changes
                // nothing, because showTrack finds no item at -1.
                int newTrackIndex = intent.getIntExtra("com.obvavik.raghebmustafa.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    // This was not called by us, so update display
                    showTrack(newTrackIndex);
                }
            } else if ("com.obvavik.raghebmustafa.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound. It is applied whichever track failed,
                // since the broadcast is not checked against the shown uri.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress for the shown episode updates the status text and the progress bar.
            // Progress for other episodes is ignored.
            if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long bytesRead = intent.getLongExtra("com.obvavik.raghebmustafa.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.obvavik.raghebmustafa.extra.TOTAL_BYTES", 0);
                        // With a known total, the message shows bytes read of total and the bar is
                        // scaled in kilobytes, which fits the int arguments of ProgressBar. For
                        // example, 1000 of 2000 kilobytes shows a half-full, visible bar, and 2000
                        // of 2000 hides it.
                        if (totalBytes > 0) {
                            setStatusMessage(FormatUtils.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int readSize = FormatUtils.toKilobytes(bytesRead);
                            int totalSize = FormatUtils.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSize);
                                downloadProgress.setProgress(readSize);
                                downloadProgress.setVisibility(readSize < totalSize ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // When the server gave no total size, only the bytes read so far are
                            // shown, and the progress bar keeps its previous state.
                            setStatusMessage(FormatUtils.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A cancel or error from the downloader hides the progress bar. Both then
                        // refresh the menus so that Download can be offered again.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        // Hide progress
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.obvavik.raghebmustafa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.raghebmustafa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("com.obvavik.raghebmustafa.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // Hide progress
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
