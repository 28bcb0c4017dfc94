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

/**
 * A service for loading, saving, and expanding playlists in the background.
 * 
 * <p>
 * <tt>ACTION_LOAD</tt>, <tt>ACTION_SAVE</tt>, <tt>ACTION_EXPAND</tt>
 * and <tt>ACTION_CANCEL</tt> are the only supported actions. No other actions
 * should be used.
 * </p>
 * 
 */
public class Audioplayer_1583596242_5299154571_PlaylistManager extends IntentService {
	
	/** The base for all actions from this service. */
	private static final String ACTION_PREFIX = "com.lordenia.songs.Audioplayer_1583596242_5299154571.PlaylistManager.";

	/**
	 * Action that loads a playlist. The load can be cancelled with the
	 * <tt>ACTION_CANCEL</tt> action. 
	 * An extra <tt>EXTRA_MAX_AGE_MILLISECS</tt> of zero or less
	 * prevents this service from checking the age of the playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action that expands a playlist that was previously loaded with
	 * tracks from string-array resources. 
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action that saves the loaded playlist to the file named by
	 * <tt>EXTRA_FILENAME</tt>.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** 
	 * Action that cancels any running loads and expansions and stops
	 * the service.
	*/
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Maximum age beyond which a playlist is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Name of the playlist file to load or save. */
	private static final String EXTRA_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
	
	/** Indicates that after expanding the playlist, it should be saved to file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** ID of the playlist as a String. */
	private static final String EXTRA_PLAYLIST_ID = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Integer resource ID of the string array holding all file names that 
	 * need to be loaded into a playlist. 
	 */
	private static final String EXTRA_FILES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
	
	/** Integer resource ID of the string array holding all titles that 
	 * need to be loaded into a playlist. 
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Integer resource ID of the string array holding all descriptions that 
	 * need to be loaded into a playlist. 
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Integer resource ID of the string array holding all track types that 
	 * need to be loaded into a playlist. 
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/** 
	 * Intent broadcast after a playlist was loaded. The file name and the
	 * playlist ID are passed as extras.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** 
	 * Intent broadcast after a playlist could not be loaded. The status code
	 * and the file name are passed as extras.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	/** Intent broadcast after a playlist was saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Intent broadcast after a playlist was expanded. The playlist ID
	 * is passed as an extra.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** Intent broadcast when an error occurred, like when a playlist could not
	 * be saved. */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/** The status of this service at the time of a broadcast. */
	private static final String EXTRA_STATUS = "com.lordenia.songs.PlaylistManager.extra.STATUS";
	
	/** 
	 * Name of the shared preferences that hold this service's status, so that
	 * other components can tell whether it is loading, expanding or saving.
	 */
	private static final String PREFS_NAME = "com.lordenia.songs.Audioplayer_1583596242_5299154571.PlaylistManager";
	
	
	/**
	 * Returns the prefix of all actions that this service supports.
	 * @return A prefix. Never '<tt>null</tt>'.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** One centralized local broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	/** The playlist that was last loaded or expanded. */
	private static Playlist loadedPlaylist;
	/** One playlist task at a time. */
	private volatile Playlist.PlaylistLoader playlistIo;
	/** One playlist expander at a time. */
	private volatile Playlist.PlaylistExpander expander;
	/** Signal to cancel any immediate tasks. */
	private volatile boolean cancelled;
	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor.	
	 */
	public Audioplayer_1583596242_5299154571_PlaylistManager() {
		super("Audioplayer_1583596242_5299154571_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One centralized broadcast manager for this service.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// Just in case, stop any long-running tasks.
		if (status != PlaylistStatus.SAVING && playlistIo != null &&
				(playlistIo.isRunning() || playlistIo.isPending())) {
			playlistIo.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() ||
				expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) 
			return;
		// Get the action if any.
		final String action = intent.getAction();
		// Load the playlist.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Get the file name.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Maximum age of the file; defaults to one day.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// Load the playlist, if a file name was supplied.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			}
			// Cancel if a new signal was sent to cancel.
			if (cancelled ||
					(playlistIo != null && playlistIo.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Preserve the playlist if it exists.
			if (playlist != null) {
				// This field is static, so the playlist stays shared by the whole process after
				// this service is destroyed.
				loadedPlaylist = playlist;
				// Notify the receivers and include the playlist ID.
				final String playlistId = playlist.id;
				final Intent results = new Intent();
				results.setAction(BROADCAST_PLAYLIST_LOADED);
				results.addCategory(Intent.CATEGORY_DEFAULT);
				// Real-time send: one activity either gets the list right away,
				// or it doesn't receive it because it isn't listening.
				results.putExtra(EXTRA_FILENAME, filename);
				results.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				broadcastManager.sendBroadcast(results);
			}
			else {
				// Notify the receivers that this playlist was not loaded.
				final Intent results = new Intent();
				// EXTRA_STATUS reports whatever status loadPlaylist last set, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				results.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				results.addCategory(Intent.CATEGORY_DEFAULT);
				// Real-time send: one activity either gets the list right away,
				// or it doesn't receive it because it isn't listening.
				results.putExtra(EXTRA_STATUS, status.name());
				results.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(results);
			}
		} else
		// Expand the playlist.
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// This takes a local copy of the static field, so a concurrent setLoadedPlaylist
			// cannot change which playlist is expanded.
			final Playlist original = loadedPlaylist;
			// Nothing to expand if no playlist was loaded before.
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = original.id;
			// Read the resource IDs of the track arrays.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Whether to save the expanded playlist, and to which file.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test. savePlaylist then refuses it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpansion = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Cancel if a new signal was sent to cancel.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else
			// Expand only if we loaded something before.
			if (original != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Create an expander.
					expander = new Playlist.PlaylistExpander(
							original.id, original.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descrResId);
						final String[] trackTypes = resources.getStringArray(typesResId);
						// Copy over certain properties from the original.
						expander.description = original.description;
						expander.artwork = original.artwork;
						expander.author = original.author;
						expander.genre = original.genre;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// Cancel if a new signal was sent to cancel.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else 
			// Preserve the playlist if it exists.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Let the audio service know about the expansion.
				AudioService.onPlaylistExpanded(playlist);
				loadedPlaylist = playlist;
				if (playlist != null) {
					final Intent results = new Intent();
					results.setAction(BROADCAST_PLAYLIST_EXPANDED);
					results.addCategory(Intent.CATEGORY_DEFAULT);
					// Real-time send: one activity either gets the list right away,
					// or it doesn't receive it because it isn't listening.
					results.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(results);
				}
				// Save if requested.
				if (saveAfterExpansion) {
					// When saving follows, the final status is SAVED or ERROR_SAVING rather than
					// EXPANDED.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else
		// Save the playlist.
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is held process-wide at this moment. If there is none,
			// the result is ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else
		// Cancel activity.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	/**
	 * IntentService runs queued intents one at a time on a single worker thread, so a cancel
	 * queued behind a long load would wait for that load to finish. This method runs on the main
	 * thread as soon as the intent arrives. It can therefore flag the running loader and expander
	 * directly. super still queues the intent, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel right away instead of waiting in the intent queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist with a given file name.
	 * @param filename Relative path of the playlist to load.
	 * @param maxAgeMillisecs Acceptable age in milliseconds for the save file. 
	 * Pass zero or less 
	 * to let any file be loaded regardless of its last saved date.
	 * @return Either an instance with all data loaded up to successfully or
	 * '<tt>null</tt>' if too old, not found, cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillisecs) {
		// Keep track of the playlist IO task.
		playlistIo = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistIo != null) {
			// Deal with any load errors.
			PlaylistStatus status;
			try {
				// Get the time before loading.
				final long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (playlistIo.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// Proceed unless cancelled or failed.
				if (!playlistIo.isCancelled() && 
						!playlistIo.isFailed()) {
					// Check if the file is too old.
					final long fileAge = now - playlistIo.timestamp;
					// A negative age means the file is dated in the future, and it is treated as
					// stale too. Example: with maxAge 86400000 (one day), a file modified 90000000
					// ms ago is stale.
					if (maxAgeMillisecs > 0 && ((fileAge < 0) || 
							(fileAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// FRESH is set only after the playlist object was built from the loaded data.
					playlist = playlistIo.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);
				}
				// A cancelled load returns null here without changing the status.
				return playlist;
			} catch (final FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// The local status shadows the field. setStatus writes both the field and the
			// preference.
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Persists a new value.
	 * @param status A status type.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds broadcasts from this service. The preference lets other components read
		// the status through readStatus. commit() writes synchronously, so a reader sees the new
		// value once this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Saves a playlist to file. Broadcasts results when done.
	 * @param playlist An instance. Ignored if '<tt>null</tt>'.
	 * @param filename File name to save to. Ignored if '<tt>null</tt>'.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the tracked loader with the saver. onDestroy skips it while the status
			// is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends a message to anyone who cares that a playlist has just
	 * been saved to file.
	 * @param filename The file name.
	 */
	private void broadcastSaved(final String filename) {
		final Intent results = new Intent();
		results.setAction(BROADCAST_PLAYLIST_SAVED);
		results.addCategory(Intent.CATEGORY_DEFAULT);
		// Real-time send: one activity either gets the list right away,
		// or it doesn't receive it because it isn't listening.
		results.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(results);
	}
	
	/**
	 * Sends a message to anyone who cares that an error was encountered.
	 * @param filename The file name. Can be '<tt>null</tt>'.
	 * @param playlistId Unique ID of the erring-out playlist.  Can be '<tt>null</tt>'.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent results = new Intent();
		results.setAction(BROADCAST_ERROR);
		results.addCategory(Intent.CATEGORY_DEFAULT);
		// Real-time send: one activity either gets the list right away,
		// or it doesn't receive it because it isn't listening.
		results.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			results.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			results.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(results);
	}
	
	// STATIC ACCESSORS.
	
	/**
	 * Allows an outside component to read this service's status.
	 * @param context A context. Never '<tt>null</tt>'.
	 * @return One of the statuses of {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Saves the current status into a shared preference.
	 * @param key The preference key. 
	 * @param status The status to save.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist that was last loaded or expanded.
	 * @return An instance. May be '<tt>null</tt>'.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Replaces the playlist held by this process.
	 * @param playlist An instance.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Package-private method to check on the status from outside this service.
	 * It is specific to the EXPANDING state.
	 * @param context A context. Cannot be '<tt>null</tt>'.
	 * @return '<tt>true</tt>' or '<tt>false</tt>'.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Package-private method to check on the status from outside this service.
	 * @param context A context. Cannot be '<tt>null</tt>'.
	 * @return '<tt>true</tt>' or '<tt>false</tt>'.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, because expansion rebuilds the playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Package-private method to check on the status from outside this service.
	 * @param context A context. Cannot be '<tt>null</tt>'.
	 * @return '<tt>true</tt>' or '<tt>false</tt>'.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Package-private helper that creates an intent for loading a playlist.
	 * @param context A context. Cannot be '<tt>null</tt>'.
	 * @param filename File to load. 
	 * Cannot be '<tt>null</tt>'.
	 * @return An intent. Cannot be '<tt>null</tt>'.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Intents built here skip the age check. An intent without the extra falls back to the
		// one-day limit instead.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583596242_5299154571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
