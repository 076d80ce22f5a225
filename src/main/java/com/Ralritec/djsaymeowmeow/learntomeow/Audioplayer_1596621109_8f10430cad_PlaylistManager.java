/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field that other components read and write through the static accessors. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static getStatus, isLoading and isSaving helpers can check progress from outside the service. A
 * cancel intent is caught on the main thread in onStartCommand and flags the running store or
 * builder, which the worker checks when a load or expand returns.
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

public class Audioplayer_1596621109_8f10430cad_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the most recent loaded or expanded playlist for the whole process and is the input to
	 * expand and save requests; if it is null, expand reports ERROR_EXPANDING and save reports
	 * ERROR_SAVING.
	 */
	private static Playlist sharedPlaylist;
	private static final String ACTION_PREFIX = "com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1596621109_8f10430cad.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.STATUS";
	private static final String STATUS = "STATUS";
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError and the not-loaded broadcast send its current name, so it must be set before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set by a cancel intent it stays set for this service instance, so any later load or
	 * expand handled by the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a
	 * playlist of any age; without this extra the handler would apply its one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596621109_8f10430cad_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the stored playlist only if the read finished, was neither cancelled nor failed, and
	 * passed the age check; every other path returns null, and a cancelled or failed store leaves
	 * the status at LOADING for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistStore();

		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so the age is measured from when the request
				// started rather than after a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAge 86,400,000 ms and a playlist stamped 90,000,000 ms
					// before now, age exceeds maxAge and the status is STALE; a timestamp later
					// than now gives a negative age, which is also STALE.
					long age = now - loader.timestamp;

					// A non-positive maximum age accepts a playlist of any age.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is already persisted when AudioService is told, and both happen
						// before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error; this catch
				// must come before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it works from any component and after the service has
	 * stopped; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1596621109_8f10430cad.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS))
			{
				// The stored value is an enum name written by saveStatus; valueOf throws
				// IllegalArgumentException for any string that is not a constant name.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(final Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename; success returns early after SAVED and
	 * the saved broadcast, and every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The store goes into the loader field so a cancel intent can reach it, while
			// onDestroy skips it as long as the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory and persisted status in step; commit writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String name, final PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.Ralritec.djsaymeowmeow.learntomeow.Audioplayer_1596621109_8f10430cad.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status, so the status that explains the error
	 * must be set before calling; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand request may
	 * end with a save.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1596621109_8f10430cad_PlaylistManager()
	{
		super("Audioplayer_1596621109_8f10430cad_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left running so a write in progress is not cut off; a pending
		// or running load and any pending or running expand are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age defaults to 24*60*60*1000 = 86,400,000 ms, one
				// day; the int product is widened to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result: the cancel flag, a cancelled store or a
					// builder left cancelled by an earlier expand all give CANCELLED_LOADING even
					// if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// A null result that was not cancelled, such as STALE, NOT_FOUND or
						// ERROR_LOADING, is reported with that status on the not-loaded broadcast
						// rather than as an error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources;
				// The shared playlist is read once into a local, so the whole expansion uses one
				// source even if another component replaces the static field meanwhile.
				Playlist source = sharedPlaylist;

				if (source != null)
				{
					Playlist result = null;
					String sourcePlaylistId = source.id;
					// Missing resource ids default to 0; the four ids must name string arrays,
					// since getStringArray throws Resources.NotFoundException otherwise.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename turns saving off whatever the extra says, while a
					// null filename leaves it to the extra and savePlaylist then rejects the null
					// name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started stops here without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null && (resources = getResources()) != null)
					{
						expander = new Playlist.PlaylistBuilder(source.id, source.title);

						if (expander != null)
						{
							String[] trackFiles = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackComponentTypes = resources.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							expander.language = source.language;
							result = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackComponentTypes).build();
						}
					}

					// A builder cancelled during addTracks or build is reported as cancelled even
					// if it still returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and the save all use the expanded result.
						AudioService.onPlaylistExpanded(result);
						// This also replaces the shared playlist with the result, so a later save
						// request writes the expanded playlist.
						broadcastPlaylistExpanded(result);

						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and writes the shared playlist under the given
				// name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread before the intent is queued, so it can reach a load
				// or expand already running on the worker; the flags set here are checked there
				// once that step returns.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with it
		// when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so a receiver that calls
			// getSharedPlaylist gets the playlist this broadcast names.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
}
