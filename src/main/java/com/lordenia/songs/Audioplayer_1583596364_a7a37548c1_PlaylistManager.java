/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each action records its progress as a PlaylistStatus, both in a field and in private
 * shared preferences, so the static isLoading, isBusy and isExpanding checks can read it from
 * other components through readStatus. Results go out as local broadcasts, and a loaded or
 * expanded playlist is also kept in the static currentPlaylist, which later expand and save
 * requests read. A cancel request is handled in onStartCommand as it arrives, and flags whatever
 * loader or expander is running.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583596364_a7a37548c1_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.lordenia.songs.Audioplayer_1583596364_a7a37548c1.PlaylistManager.";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MSEC = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = "com.lordenia.songs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_FILENAME = "com.lordenia.songs.Audioplayer_1583596364_a7a37548c1.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when a load intent has no
	 * max-age extra, and createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_FRESHNESS_MSEC = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it outlives each service instance; set by each successful load or expand
	 * broadcast and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once a cancel sets this it stays true for the rest of this service instance, so later queued
	 * loads and expands also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted status; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1583596364_a7a37548c1_PlaylistManager() {
		super("Audioplayer_1583596364_a7a37548c1_PlaylistManager");
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; } 

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(final String name, final PlaylistStatus status) {
		
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences == null) return;
		
		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		
		editor.putString(name, status.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows it.
		editor.commit();
	}
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so a load started this way
	 * never reports STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583596364_a7a37548c1_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);

		return intent;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a cancel
	 * reaches a load or expand that is already running; the cancel intent is still passed on and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels anything that is still
				// running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A save is left to finish; a load or expand that is running or pending is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the intent carries no max-age extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, DEFAULT_MAX_FRESHNESS_MSEC);
			
			// With no filename the error broadcast carries no filename extra, because
			// broadcastError skips null values.
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Any cancel flag wins over a finished load: the playlist is dropped and
			// currentPlaylist keeps its old value, since only broadcastPlaylistLoaded sets it.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null result means loadPlaylist already set NOT_FOUND, STALE or ERROR_LOADING, or
			// left LOADING after a cancel, and the not-loaded broadcast carries that status.
			if (playlist != null)
				broadcastPlaylistLoaded(filename, playlist);
			else {
				
				broadcastPlaylistNotLoaded(filename);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion starts from the playlist kept by the last load or expand.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			
			// A missing extra yields resource id 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the filename is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					
					// Kept in the field so a cancel request or onDestroy can stop it while
					// addTracks and build run.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The expander takes the current playlist's four properties; its tracks come
						// from the resource arrays alone.
						playlistExpander.artwork = playlist.artwork;
						playlistExpander.author = playlist.author;
						playlistExpander.description = playlist.description;
						playlistExpander.genre = playlist.genre;
						
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
				
			// A cancel that lands during the build wins over any playlist it produced.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				
				// On success the status is set, AudioService is told, and the broadcast replaces
				// currentPlaylist, all before the optional save runs.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				broadcastPlaylistExpanded(expandedPlaylist);
				
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME); 
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		
		if (playlist == null)
			return;
		
		final Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending, so receivers that call getCurrentPlaylist already see the new
		// playlist.
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		
		if (playlist == null)
			return;
		
		final Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		
		final Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra tells receivers which step failed or was cancelled; filename and playlist
	 * id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Shared by the save action and by expand-then-save; it reports every outcome by status plus a
	 * saved or error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field, so a cancel request can mark it while the save runs.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null on every failure, after setting a status that names the cause, and on success
	 * sets FRESH and tells AudioService before returning.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		
		try {
			
			// Taken before the load, so the time spent reading the file does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			// A cancelled or failed load yields no playlist. A failed one is ERROR_LOADING; on a
			// cancel no status is set here, so the status stays LOADING.
			if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return null;
			
			final long age = now - playlistLoader.timestamp;
			// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
			// exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
			// age, also STALE.
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			final Playlist playlist = playlistLoader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * These read the persisted status, so they reflect the last status written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and as busy below along with SAVING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
