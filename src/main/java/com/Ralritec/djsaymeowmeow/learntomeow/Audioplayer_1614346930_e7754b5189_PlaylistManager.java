/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the latest loaded or expanded playlist in a static field that outlives any single
 * service instance. Every status change is also written to private shared preferences, so the
 * static helpers can answer queries without a running service. Load reads a file through a
 * PlaylistStore, checks the file's timestamp against a maximum age and hands the result to
 * AudioService; expand rebuilds the current playlist from four string-array resources and can then
 * save it; save writes the current playlist. Each path ends with a local broadcast, and cancel
 * requests arrive on the main thread through onStartCommand, which is why the shared fields are
 * volatile.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that saves, loads and expands playlists on a background thread.
 *
 * <p>To interact with this service, send it intents using one of the "action" constants:
 * {@link #ACTION_EXPAND}, {@link #ACTION_LOAD}, {@link #ACTION_CANCEL} or {@link #ACTION_SAVE}.</p>
 *
 * <p>When the service completes a save, load, or expand operation it sends a local broadcast with
 * one of the "broadcast action" constants: {@link #ACTION_BROADCAST_SAVED},
 * {@link #ACTION_BROADCAST_LOADED}, {@link #ACTION_BROADCAST_EXPANDED},
 * {@link #ACTION_BROADCAST_NOT_LOADED} or {@link #ACTION_BROADCAST_ERROR}.</p>
 *
 * @see AudioService
 * @see Playlist
 */
public class Audioplayer_1614346930_e7754b5189_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "Audioplayer_1614346930_e7754b5189_PlaylistManager";
    /**
     * The action and broadcast constants below all begin with this prefix, so callers of
     * actionPrefix() can match this service's actions by prefix.
     */
    private static final String ACTION_PREFIX =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.";
    /**
     * readStatus and writeStatus must open the same preferences file and use the same key, or the
     * static status checks would always see UNKNOWN.
     */
    private static final String SHARED_PREF_NAME =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager";
    /**
     * The value stored under this key is the enum constant's name(), which readStatus turns back
     * into a PlaylistStatus with valueOf.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Request actions; onHandleIntent handles load, expand and save, while cancel is acted on in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.action.CANCEL";

    /**
     * Result actions; NOT_LOADED is sent when a load ends without a playlist and without being
     * cancelled, for example a stale or missing file.
     */
    private static final String ACTION_BROADCAST_SAVED =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_LOADED =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_NOT_LOADED =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1614346930_e7754b5189.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME is used in both directions: it is read from request intents and echoed back in
     * result broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so the extra must be a long; when it is absent, the one-day default
     * applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can tell why an
     * operation ended.
     */
    private static final String EXTRA_STATUS =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays used by expand; each one is read with a default of 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read with a default of false, so expand saves only when the caller asks for it explicitly.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Maximum file age used when a load intent carries none (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /** State of the manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist survives the service being destroyed between requests; load and
     * expand replace it only on success, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /** Broadcast manager to send completion and error broadcasts */
    private LocalBroadcastManager broadcastManager;

    /** Set to true if the user cancelled the operation. */
    private volatile boolean cancelled;

    /**
     * Playlist store used while saving or loading. It is {@code volatile} so that it can be
     * cancelled from a different thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Playlist builder used while expanding. It is {@code volatile} so that it can be cancelled
     * from a different thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Creates an intent that loads the playlist stored in the given file into the "current
     * playlist". The maximum age is set to 0, so the file is loaded regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component class makes this intent resolve only to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614346930_e7754b5189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Put as a long on purpose: an int extra would not be returned by getLongExtra, and the
        // one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file. Sets the status to {@code NOT_FOUND} if the file doesn't
     * exist. Returns the playlist generated by the store, or null.
     * @param filename name of the file from which to load the playlist
     * @param maxAgeMillisecs if greater than 0, specifies the maximum age of the file in
     *                        milliseconds. If the timestamp is within the maximum age of the current
     *                        system time, the file will be loaded; otherwise, it will not. If this
     *                        parameter is 0, the file is always loaded.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local, so that onStartCommand and onDestroy can mark
        // this store cancelled while load runs.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return null;
        }
        try {
            // The time is taken before reading, so the time spent loading does not count toward
            // the file's age.
            long currMillisecs = System.currentTimeMillis();

            playlistStore.load(this, filename);

            // If the store was cancelled or failed, neither branch runs and null is returned
            // without changing status; onHandleIntent then checks for cancellation.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = currMillisecs - playlistStore.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
                // exceeds the limit and the result is STALE; a negative age (a future timestamp)
                // is also stale; with maxAge 0 the check is skipped entirely.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistStore.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist on the worker thread, before
                    // onHandleIntent stores it in currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Must be caught before IOException, its superclass; in the reverse order the code
            // would not compile.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper even when no service
     * instance exists; it returns UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PLAYLIST_STATUS)) {
                String name = sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other classes in the package seed the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Saves the given playlist to a file. Broadcasts the result at completion.
     * @param playlistFile name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
        // error broadcast.
        if ((playlist != null) && (playlistFile != null && !"".equals(playlistFile))) {
            updateStatus(PlaylistStatus.SAVING);

            // Stored in the field like the load store; onDestroy leaves it alone while status is
            // SAVING, so a save in progress completes.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, playlistFile);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFile);
                // Returning here means only an IOException, or the rejected input above, reaches
                // the error path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * The volatile field serves broadcastError and onDestroy within this instance, and the
     * preferences copy serves the static status checks.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PLAYLIST_STATUS, newStatus);
    }

    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows; blocking is acceptable because status is updated from onHandleIntent on
                // the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Includes the current status name, so callers must call updateStatus before this to report
     * the right reason.
     */
    private void broadcastError(final String playlistFile, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read preferences, not the field, so they report the last stored status even
     * after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService needs a public no-argument constructor so that the system can create the
     * service.
     */
    public Audioplayer_1614346930_e7754b5189_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Clean up when the service is destroyed, without interrupting a save in progress */
    @Override
    public void onDestroy() {
        // status is volatile and written by the worker thread, so this check sees whether a save
        // is currently running.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            // Cancel the store's in-progress operation
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // The builder is cancelled whatever the status, including during an expand that will save
        // afterwards.
        if ((playlistBuilder != null) &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Perform the queued save, load or expand requests. All actions start by updating the
     * {@link #status} and then complete (or cancel) their action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to dispatch, so it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means the one-day default; createLoadIntent passes 0 to disable the
            // age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty name fails before any store is created, and the error broadcast
            // carries ERROR_LOADING.
            if ((playlistFile == null) || "".equals(playlistFile)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            final Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
            // Checked after the load returns, so a cancel that arrived during the load is reported
            // as CANCELLED_LOADING; the builder field can still hold one left by an earlier
            // expand, and its cancelled state also counts.
            if (cancelled ||
                (playlistStore != null) && playlistStore.isCancelled() ||
                (playlistBuilder != null) && playlistBuilder.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            // A null result that was not cancelled becomes a NOT_LOADED broadcast whose status
            // extra is whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only on a successful load.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if (sourcePlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before building, so error and cancel broadcasts name the source playlist
            // even though currentPlaylist may change later.
            final String previousPlaylistId = sourcePlaylist.id;

            // Expand
            final int songResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Save
            final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test; if saving was requested, savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveExpandedPlaylist = !"".equals(playlistFile) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // A cancel already received before building starts ends the expand immediately.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylistId);
                return;
            } else {
                final Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Stored in the volatile field so that onStartCommand and onDestroy can cancel
                    // it; it starts from the source playlist's id and title.
                    playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistBuilder == null) {
                        playlist = null;
                    } else {
                        // The four arrays come from separate resources and are handed to addTracks
                        // together.
                        final String[] songs = resources.getStringArray(songResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypeResId);

                        // The volatile field is read once, and the local is used for the whole
                        // build chain.
                        final Playlist.PlaylistBuilder builder = playlistBuilder;
                        builder.type = sourcePlaylist.type;
                        builder.subtitle = sourcePlaylist.subtitle;
                        builder.description = sourcePlaylist.description;
                        builder.genre = sourcePlaylist.genre;
                        playlist = builder
                                .addTracks(songs, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Checked after build returns, so a cancel received during the build wins over a built
            // playlist.
            if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylistId);
                return;
            }
            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Saving comes after the expanded broadcast, so receivers get EXPANDED first and
                // then SAVED or an error broadcast.
                if (saveExpandedPlaylist) {
                    savePlaylist(playlist, playlistFile);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, previousPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // A null current playlist or a missing file name makes savePlaylist report
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand()
        }
    }

    /**
     * Cancel save, load or expand operations.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy; the cancel intent is still passed on below and reaches onHandleIntent as
        // a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent and returns the IntentService
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
