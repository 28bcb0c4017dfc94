/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. LOAD reads a file through PlaylistLoader, may reject it
 * as too old, and on success stores the result in the static currentPlaylist. EXPAND rebuilds that
 * playlist with tracks from four string-array resources, and SAVE or save-after-expand writes it
 * out through a new PlaylistLoader. Each status change goes through setStatus, which also persists
 * the status so static helpers can read it from other components. CANCEL is handled in
 * onStartCommand on the main thread by setting volatile flags that the worker checks after each
 * long step.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lordenia.songs.Playlist.PlaylistExpander;
import com.lordenia.songs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583596218_b8ab4bb26e_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance and thread. It is written by a successful load or
	 * expand and by setCurrentPlaylist, and it is read as the input of EXPAND and SAVE. It is null
	 * until one of those writes happens.
	 */
	private static Playlist currentPlaylist = null;
	
	public static final String ACTION_PREFIX = "com.lordenia.songs.Audioplayer_1583596218_b8ab4bb26e.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_ARRAY_RES_ID = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_ARRAY_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTION_ARRAY_RES_ID = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPE_ARRAY_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds the same key string as EXTRA_FILENAME, so an EXPAND intent's save target is read from
	 * the filename extra.
	 */
	public static final String EXTRA_SAVING_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.lordenia.songs.PlaylistManager.extra.STATUS";
	/**
	 * Equals 86,400,000 ms, and the int product fits before it is widened to long. It is the
	 * default age limit when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Nothing clears cancelled once it is set on
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;



	public Audioplayer_1583596218_b8ab4bb26e_PlaylistManager()
	{
		super("Audioplayer_1583596218_b8ab4bb26e_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583596218_b8ab4bb26e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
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
		// While the status is SAVING the loader is writing a file, so it is left running. A loader
		// that is loading is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.FileState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, not found, unreadable, cancelled or failed. If the
	 * loader cancels, the status is left as it was; a failure without an exception is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the time spent reading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					long age = now - loader.timestamp;
					// A max age of 0 or less skips this check. Otherwise, a timestamp in the
					// future (negative age) or one older than the limit is stale. Example: with a
					// limit of 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so the
					// status becomes STALE and null is returned.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation, so it receives the playlist even when the load is then
						// reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit, while createLoadIntent sends 0 to turn the
			// limit off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation takes priority over a loaded playlist. If any of the three flags is
			// set, the result is dropped and CANCELLED_LOADING is reported instead of
			// BROADCAST_LOADED.
			if (cancelled || 
				((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a stale or failed load keeps
					// the previous playlist for later EXPAND and SAVE requests.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist does not
			// change the input partway through the expansion.
			Playlist original = currentPlaylist;
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalId = original.id;
			Playlist expandedPlaylist = null;
			// Each id defaults to 0, which is not a valid resource, so getStringArray would throw
			// Resources.NotFoundException. Callers must therefore supply all four ids.
			int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTION_ARRAY_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPE_ARRAY_RES_ID, 0);
			String savingFilename = intent.getStringExtra(EXTRA_SAVING_FILENAME);
			// Saving requires the boolean extra to be true and the filename not to be empty. A
			// null filename passes this test and is then rejected by savePlaylist with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(savingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if (original != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new PlaylistExpander(original.id, original.name);
					if (expander != null)
					{
						String[] filenames = resources.getStringArray(filesArrayResId);
						String[] titles = resources.getStringArray(titlesArrayResId);
						String[] descriptions = resources.getStringArray(descriptionsArrayResId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
						// The local copy shadows the field, so the setup below works on the
						// instance just created even if the field is reassigned.
						PlaylistExpander expander = this.expander;
						expander.description = original.description;
						expander.artwork = original.artwork;
						expander.author = original.author;
						expander.genre = original.genre;
						// The result is built from the original's id and name, takes its
						// description, artwork, author and genre, and adds tracks from the four
						// resource arrays, matched by index.
						expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// This check comes after building, so a cancel that arrives during the expansion
			// discards the result even when build returned a playlist.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalId);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, not the original one.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the original, so a later SAVE writes the
					// expanded version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast. The status then moves to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, savingFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment. A null playlist or a missing
			// filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// The cancel was already applied in onStartCommand before this intent was queued, so
			// nothing is left to do here.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
		// effect while an earlier request is still running on the worker thread.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.FileState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist saving, String saveAsFilename)
	{
		if ((saving == null) || (saveAsFilename == null) || "".equals(saveAsFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so onStartCommand can mark it cancelled. onDestroy leaves it
		// alone while the status is SAVING.
		loader = new PlaylistLoader(saving);
		if (loader == null) return;
		try
		{
			loader.save(this, saveAsFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(saveAsFilename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
		}
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status name, so callers must set the status before calling. The filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every change is also written to SharedPreferences with commit, which blocks until the value
	 * is stored, so readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(PREF_KEY_STATUS, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.lordenia.songs.Audioplayer_1583596218_b8ab4bb26e.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status stored by setStatus, and returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus statusFromPref = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lordenia.songs.Audioplayer_1583596218_b8ab4bb26e.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) statusFromPref = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusFromPref;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers see the last stored status. Nothing resets that value when the service stops,
	 * so it can stay LOADING or EXPANDING after the service ends.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
