/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age. EXPAND builds a full playlist from the static loadedPlaylist plus
 * four string-array resources, and can then save it. SAVE writes loadedPlaylist to a file. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so
 * readStatus and the isX helpers can report progress without a service instance. Results go out as
 * local broadcasts. EXPAND needs loadedPlaylist to be set first, by a successful LOAD or by
 * setLoadedPlaylist, and CANCEL is acted on in onStartCommand.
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

public class Audioplayer_1594139278_3d50229a7a_PlaylistManager
  extends IntentService
{
  /**
   * Every action and broadcast name begins with the string getActionPrefix returns; the EXTRA_
   * keys use a shorter prefix without the numbered segment and do not match it.
   */
  private static final String ACTION_LOAD = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.broadcast.ERROR";
  private static final String KEY_STATUS = "STATUS";
  private static final String PREFERENCES_NAME = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager";
  /**
   * 24 × 60 × 60 × 1000; used as the maximum age only when a LOAD intent carries no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long MILLISECS_PER_DAY = 86400000L;
  /**
   * These fields are written on the main thread by onStartCommand and onDestroy and read on the
   * worker thread, so volatile makes a cancel visible to the running job.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives each service instance, since an IntentService stops once its queue is
   * empty; it is the input for both EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set in onCreate, which the framework runs before any onHandleIntent call; every broadcast in
   * this class goes through it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1594139278_3d50229a7a_PlaylistManager() {
    super("Audioplayer_1594139278_3d50229a7a_PlaylistManager");
  }

  /**
   * Return an Intent to start the service to perform action LOAD with the
   * given parameters.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // A max age of 0 makes loadPlaylist accept a stored playlist of any age, so a LOAD started
    // this way never reports STALE.
    final Intent intent = new Intent(Audioplayer_1594139278_3d50229a7a_PlaylistManager.ACTION_LOAD, null,
        context, Audioplayer_1594139278_3d50229a7a_PlaylistManager.class);
    intent.putExtra(Audioplayer_1594139278_3d50229a7a_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audioplayer_1594139278_3d50229a7a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The framework passes null when it restarts the service with no pending intent; nothing is
    // done then.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
        // A missing or empty filename fails at once without creating a store; the error broadcast
        // carries ERROR_LOADING and omits the filename when it is null.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // If the playlist was loaded but then cancelled, treat it as if there were an error.
          if ((cancelled) || ((store != null) && (store.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // Null here means loadPlaylist stopped early, so EXTRA_STATUS carries the status it
            // left, such as NOT_FOUND or STALE, letting receivers decide whether to expand.
            if (playlist == null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            } else { // We found the playlist in the filesystem and it was not stale
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so a receiver that calls getLoadedPlaylist sees this
              // playlist.
              loadedPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a setLoadedPlaylist call during expansion does not change the
        // playlist being expanded.
        Playlist intermediatePlaylist = loadedPlaylist;
        String playlistId;
        if (intermediatePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {

          playlistId = intermediatePlaylist.id;

          // Each of the four ids must be supplied; 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null, which passes the empty-string test, so shouldSave can be
          // true; savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
          boolean shouldSave = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          final Playlist playlist;
          // The flag is checked only before building, and the early return skips the cancel and
          // result checks below.
          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, intermediatePlaylist.id);
            return;
          } else {
            if (intermediatePlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Kept in the field rather than only in a local so onStartCommand and onDestroy
                // can cancel it while addTracks runs.
                builder = new Playlist.PlaylistBuilder(intermediatePlaylist.id
                    , intermediatePlaylist.title);
                if (builder != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistBuilder expandingBuilder = builder;
                  // The id and title go in through the constructor; these four header fields are
                  // copied so the expanded playlist keeps the loaded one's metadata.
                  expandingBuilder.description = intermediatePlaylist.description;
                  expandingBuilder.language = intermediatePlaylist.language;
                  expandingBuilder.author = intermediatePlaylist.author;
                  expandingBuilder.version = intermediatePlaylist.version;
                  playlist = expandingBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                } else  {
                  playlist = null;
                }

              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }

          }

          // If the playlist was loaded but then cancelled, treat it as if there were an error.
          if ((builder != null) && (builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which loadedPlaylist becomes too.
            AudioService.onPlaylistExpanded(playlist);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
            // Saving happens after the EXPANDED broadcast, so receivers learn of the expansion
            // before the file is written.
            if (shouldSave) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds when this intent is handled, which may be a playlist
        // from an earlier LOAD or EXPAND.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand(), so there is nothing more to do here.
      }
    }
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a missing or empty filename is rejected before any store is created.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the store field, so a cancel now targets this save; onDestroy leaves the store
    // alone while status is SAVING.
    store = new Playlist.PlaylistStore(playlist);
    if (store == null) {
      return;
    }
    try {
      // On success the status becomes SAVED and a saved broadcast follows; an IOException gives
      // ERROR_SAVING and an error broadcast instead.
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // A fresh store per load, assigned to the field before load runs so a CANCEL arriving
    // meanwhile can mark it.
    store = new Playlist.PlaylistStore();
    if (store != null) {
      try {
        // The clock is read before loading, so the age is measured from the start of the request
        // and excludes the time spent reading.
        long currentTimeMillis = System.currentTimeMillis();
        store.load(this, filename);
        if (store.isCancelled() || store.hasFailed()) {
          // Cancelled or failed: nothing to return
        } else {
          long ageMillis = currentTimeMillis - store.timestamp;
          // Example: with a max age of 86400000 and a timestamp 30 hours old, ageMillis is
          // 108000000, so the result is STALE and null is returned. A timestamp later than now
          // gives a negative age, which is also STALE unless maxAgeMillis ≤ 0.
          if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
            playlist = store.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent runs its cancel check, so it can
            // receive a playlist that is then reported as CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // Not a problem. We'll just expand from the resource files:
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The current status always goes in EXTRA_STATUS; the filename and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The field serves this instance's broadcasts, and the preference serves readStatus callers
   * elsewhere.
   */
  private void setStatus(final PlaylistStatus playlistStatus) {
    status = playlistStatus;
    writeStatus(KEY_STATUS, playlistStatus);
  }

  private void writeStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes before returning, so the value is stored by the time setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever written; a stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(KEY_STATUS))) {
      status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * These helpers read the stored preference, not the service field, so they work from any
   * ContextWrapper even when the service is not running.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1594139278_3d50229a7a.PlaylistManager.";
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // If it's saving, leave it alone:
    if (status != PlaylistStatus.SAVING) {
      // A store is cancelled by setting its state directly, while the builder has its own cancel
      // method.
      if ((store != null) && ((store.isPending()) || (store.isRunning()))) {
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) {
      builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while the worker is still inside onHandleIntent. The super call still queues the CANCEL
    // intent, which onHandleIntent then ignores.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
