/*
 * An IntentService that loads, expands and saves playlists on its worker thread for LOAD, EXPAND
 * and SAVE intents, and reports each outcome as a local broadcast. Progress is kept in a volatile
 * status field and mirrored into shared preferences, so the static helpers can read it from other
 * components. The static currentPlaylist is shared state. It is set by setCurrentPlaylist and by
 * successful load or expand broadcasts, and it is the input that EXPAND and SAVE read. CANCEL is
 * handled on the main thread in onStartCommand, which flags the running loader or expander while
 * onHandleIntent may still be working.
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

public class Audioplayer_1583596197_9968078c04_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing actions, this string is the shared preferences file name used by getStatus
	 * and saveStatus.
	 */
	private static final String ACTION_PREFIX = "com.lordenia.songs.Audioplayer_1583596197_9968078c04.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.lordenia.songs.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ ".broadcast.ERROR";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences key under which the status enum's name is stored.
	 */
	public static final String STATUS_STATUS = "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	/**
	 * Static, so it outlives a single service instance and is visible to any caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	/**
	 * Within this class the flag is only ever set to true, in onStartCommand, so it stays set for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1583596197_9968078c04_PlaylistManager() {
		super(Audioplayer_1583596197_9968078c04_PlaylistManager.class.getSimpleName());
		// Only the in-memory status starts as UNKNOWN; the preferences value keeps whatever was
		// last written until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method dereferences this, so they may only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled during SAVING, so tearing down the service does not
		// flag a save that is in progress.
		if ((status != PlaylistStatus.SAVING) && (null != fileLoader)
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	static Intent createLoadIntent(Context context,
			String resourcesFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1583596197_9968078c04_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, resourcesFileName);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the
		// one-day default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, throws, or is older than maxAgeMilliSecs;
	 * the status is then left as STALE, NOT_FOUND, ERROR_LOADING or, on a cancel, the caller's
	 * LOADING.
	 */
	private Playlist loadPlaylist(String resourcesFileName,
			long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Kept in a field rather than a local so that onStartCommand and onDestroy can cancel it
		// mid-load.
		fileLoader = new Playlist.PlaylistLoader();

		if (null != fileLoader) {
			try {
				// The time is taken before loading, so age counts from the start of the load.
				// Example: timestamp 1000, currentTime 5000 gives an age of 4000, and with a max
				// of 3000 the result is STALE.
				final long currentTime = System.currentTimeMillis();
				fileLoader.load(this,
						resourcesFileName);
				if (fileLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				if (fileLoader.isCancelled() || fileLoader.isFailed()) {
					playlist = null;
				} else {
					// A timestamp later than currentTime gives a negative age, which fails the
					// range check and yields STALE unless the max age is non-positive.
					long resultAgeMilliSecs = currentTime
							- fileLoader.timestamp;
					// A non-positive maximum age accepts a stored playlist of any age.
					if (maxAgeMilliSecs <= 0
							|| (resultAgeMilliSecs >= 0 && resultAgeMilliSecs <= maxAgeMilliSecs)) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context
				.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		// The stored name goes through valueOf, so it must match a PlaylistStatus constant.
		if (null != preferences && preferences.contains(STATUS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					STATUS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (null == fileLoader) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				success = true;
			} catch (final IOException exception) {
				exception.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String id, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX,
				MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(id, status.name());
				// commit writes synchronously, so other components calling getStatus see the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell a cancel, a bad filename or a failed save apart by this status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Resources resources;
		String[] titles;
		String[] urls;
		String[] descriptions;
		String[] trackTypes;
		Playlist playlist;
		boolean saveAfterExpansion;
		if (null != intent) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename,
							maxAgeMilliSecs);

					// Cancellation is checked after loadPlaylist returns because CANCEL can arrive
					// from the main thread at any point during the load. It wins even when a
					// playlist came back: loadPlaylist has then already set FRESH and notified
					// AudioService, and the status is overwritten to CANCELLED_LOADING.
					if (cancelled || (null != fileLoader && fileLoader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The broadcast carries the status loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// A local snapshot keeps this expansion on one source even if currentPlaylist is
				// replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (null != sourcePlaylist) {
					final String playlistId = sourcePlaylist.id;
					resources = getResources();
					// Each resource id defaults to 0 when its extra is missing.
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int urlsResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true, so the flag then
					// follows the extra alone. savePlaylist later turns that null filename into
					// ERROR_SAVING.
					saveAfterExpansion = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

					// This pre-check stops the work before any resources are read or an expander
					// is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (null != resources) {
						// Assigned to the field so a concurrent CANCEL or onDestroy can reach it
						// while addTracks is running.
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.name);
						if (null != expander) {
							urls = resources.getStringArray(urlsResId);
							titles = resources
									.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expanded playlist inherits the source's metadata; only the
							// tracks come from the resource arrays.
							expander.description = sourcePlaylist.description;
							expander.artwork = sourcePlaylist.artwork;
							expander.author = sourcePlaylist.author;
							expander.genre = sourcePlaylist.genre;
							playlist = expander
									.addTracks(urls, titles, descriptions,
											trackTypes).build();
						}
					}

					// Catches a cancel that arrived while tracks were being added. It is checked
					// before the null test, so a built playlist is discarded.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist, which
							// broadcastPlaylistExpanded then makes current.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpansion) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on its valid path, or replaces it with
				// ERROR_SAVING if the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);

				playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// This method also has the side effect of making the playlist current, so later EXPAND
			// and SAVE requests use it.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, a successful load replaces the shared current playlist before
			// receivers are told.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Here status is whatever loadPlaylist left, which explains why nothing was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches the active
	 * loader or expander at once instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != fileLoader) {
					fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// CANCEL intents are still passed on and queued, and onHandleIntent ignores them because
		// no branch matches that action.
		return super.onStartCommand(intent, flags, startId);
	}
}
