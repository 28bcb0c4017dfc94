/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in memory and also commits it to private SharedPreferences, so the static readers can
 * query it from any context. The static mCurrentPlaylist carries a playlist from one request to
 * the next: a successful load or expand stores it, and a later expand or save reads it. A cancel
 * intent is caught in onStartCommand on the main thread, which sets flags that the running job
 * checks between steps.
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

public class Audioplayer_1583596314_1339c87811_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the status; readStatus opens the same name, so a status
	 * written here is visible from any context in the app.
	 */
	private final static String PREFS = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager";

	private final static String PREFS_KEY_STATUS = "STATUS";
	public static final String EXTRA_PLAYLIST_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Private key, set only on ERROR and PLAYLIST_NOT_LOADED broadcasts, whose value is the
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = "com.lordenia.songs.PlaylistManager.extra.STATUS";

	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent has no max-age extra; createLoadIntent
	 * always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String BROADCAST_PLAYLIST_LOADED = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.broadcast.ERROR";      
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_LOAD = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager.action.CANCEL";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * only ever set to true here, so it stays set for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy reach it from the main thread
	 * to mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistFile;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;

	/**
	 * In-memory copy of the last status set; the broadcasts read it for their status extra.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; expand and save take their input from
	 * here.
	 */
	private static Playlist mCurrentPlaylist;
	private LocalBroadcastManager mLocalBroadcastManager;

	public Audioplayer_1583596314_1339c87811_PlaylistManager() {
		super("Audioplayer_1583596314_1339c87811_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, // no URI
				ctx, Audioplayer_1583596314_1339c87811_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// Max age 0 = never consider the saved playlist stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the file is not
	 * stale; then it sets FRESH and hands the playlist to AudioService before returning. Every
	 * other path returns null with status NOT_FOUND, ERROR_LOADING or STALE, or unchanged on
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		mPlaylistFile = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (mPlaylistFile != null) {

			PlaylistStatus status = PlaylistStatus.UNKNOWN;

			try {
				// Read before the load, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				// Load or reload the playlist from file ...
				mPlaylistFile.load(this, filename);
				if (mPlaylistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				boolean loadCancelled = mPlaylistFile.isCancelled();
				boolean loadFailed = mPlaylistFile.isFailed();

				if (!loadCancelled && !loadFailed) {
					long age = now - mPlaylistFile.timestamp;

					// A maxAgeMillis of zero or less turns the check off. Example: maxAge 86400000
					// and a timestamp 25 hours old gives age 90000000, which is over the limit, so
					// the result is STALE. A timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
						return result;
					}

					result = mPlaylistFile.getPlaylist(this);

					status = PlaylistStatus.FRESH;
					setStatus(status);

					// Use the playlist as the data source for the music
					// service
					AudioService.onPlaylistLoaded(result);
				}
				// On a cancelled load the status is left as it was, which is LOADING
				// when called from onHandleIntent.
				return result;

			} catch (FileNotFoundException e) {
				// We couldn't find the playlist on the local filesystem
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Only reached from the catch blocks, since every path through the try returns.
			setStatus(status);
		}
		return result;
	}
	
	/**
	 * A missing key gives UNKNOWN; stored values come only from saveStatusPref as enum names, so
	 * valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The same text as PREFS plus a dot, which is the leading part of every ACTION_ and BROADCAST_
	 * string, so a caller can match on it.
	 */
	public static String getActionPrefix() {
		return "com.lordenia.songs.Audioplayer_1583596314_1339c87811.PlaylistManager" + ".";
	}

	/**
	 * Lets a caller supply the source for a later EXPAND or SAVE without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1583596314_1339c87811_PlaylistManager.mCurrentPlaylist = currentPlaylist;		
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING. The error broadcast then omits the filename if it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update the status
			setStatus(PlaylistStatus.SAVING);
			
			// While the status is SAVING, onDestroy leaves this loader alone, so a write in
			// progress is not marked cancelled.
			mPlaylistFile = new Playlist.PlaylistLoader(playlist);

			if (mPlaylistFile == null) {
				return;
			}

			try {
				mPlaylistFile.save(this, filename);
				// Update the status
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Something failed, report a saving error
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is persisted before callers send their
	 * broadcast, and receivers that call readStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		
		saveStatusPref(PREFS_KEY_STATUS, status);
	}

	/**
	 * Broadcast that a playlist has been saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast a PLAYLIST_SAVED
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		
		// mLocalBroadcastManager is set in onCreate, which runs before any onHandleIntent call.
		mLocalBroadcastManager.sendBroadcast(intent);		
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancels a loader that is running or pending, except during SAVING, and any active
		// expander.
		if (mStatus != PlaylistStatus.SAVING && mPlaylistFile != null && (mPlaylistFile.isRunning() || mPlaylistFile.isPending())) {
			mPlaylistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
			mPlaylistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this for one intent at a time, so a LOAD queued behind an EXPAND
		// waits until the EXPAND finishes.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel takes precedence over the result: a playlist that loaded is still
					// reported as CANCELLED_LOADING.
					if (this.cancelled || 
							(mPlaylistFile != null && mPlaylistFile.isCancelled()) ||
							(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						// Broadcast that the playlist has been loaded
						// successfully
						if (playlist != null) {
							// Broadcast a PLAYLIST_LOADED
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Then use the playlist as the basis for the
							// playlist being expanded and saved
							mCurrentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							// Receivers get the id of the loaded playlist along with the filename
							// it came from.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							mLocalBroadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						// We were NOT able to load the playlist
						// Broadcast a PLAYLIST_NOT_LOADED
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_PLAYLIST_STATUS, mStatus.name());
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						mLocalBroadcastManager.sendBroadcast(broadcast);
					}
										
					
				} else {
					// A null or empty filename is a load error; broadcastError leaves out the
					// filename when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Update the status
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read into a local once, so a setCurrentPlaylist during the expansion cannot
				// change the source part-way through.
				final Playlist mSource = mCurrentPlaylist;
				
				String playlistId = null;
				Playlist expanded = null;

				if (mSource != null) {
					playlistId = mSource.id;

					// All four ids must be given: the default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					
					// An empty filename turns saving off. A null filename still follows the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveResult = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the expansion starts is reported with the
					// source id and no filename.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, mSource.id);
						return;
					} else if (mSource != null) {

						final Resources res = getResources();

						if (res != null) {
							// A new expander per request, seeded with the source's id and name;
							// the author, description, artwork and genre are copied next, then the
							// tracks are added from the four arrays.
							mPlaylistExpander = new Playlist.PlaylistExpander(mSource.id, mSource.name);

							if (mPlaylistExpander != null) {
								// Get the string arrays from the resources ids
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								mPlaylistExpander.author = mSource.author;
								mPlaylistExpander.description = mSource.description;
								mPlaylistExpander.artwork = mSource.artwork;
								mPlaylistExpander.genre = mSource.genre;

								// Do the actual expanding
								expanded = mPlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();

							}

						}

					}

					// Conditional cancellation
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						// Checked even when build() returned a result, so a late cancel wins over
						// success.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// The error carries the source id captured before expanding.
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						// Broadcast that the playlist has been expanded
						// successfully
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before the broadcast goes
						// out. mCurrentPlaylist is then replaced, so a later SAVE writes the
						// expanded version.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							// Broadcast a PLAYLIST_EXPANDED
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Then use the expanded playlist as the basis for the
							// playlist being expanded and saved
							mCurrentPlaylist = expanded;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							mLocalBroadcastManager.sendBroadcast(broadcast);
						}						

						// The save runs in the same worker call, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING after the expanded broadcast.
						if (saveResult) {
							savePlaylist(expanded, filename);
						}

						return;
					}

					// Expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Reached when getResources() returned null or build() returned null.
					broadcastError(null, playlistId);
					return;					
				}
				
				// There is no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// With no current playlist there is neither a filename nor an id to report.
				broadcastError(null, null);
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and ends in ERROR_SAVING if the source is
				// null or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist mSource = mCurrentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				
				savePlaylist(mSource, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Request cancellation of any running task
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, rather than waiting in the worker
		// queue, so the flags reach a job that is already running. That job checks them after its
		// load or expansion step.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (mPlaylistFile != null) {
				mPlaylistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}

			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			
			stopSelf();
		}
		// The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// Synchronous write, so the status is on disk when setStatus returns.
				editor.commit();
			}
		}		
	}

	/**
	 * Broadcast that an error occurred
	 * @param playlistId ID of the playlist, if known
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an ERROR with status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra is whatever setStatus last stored, so callers set the status before
		// calling this.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		mLocalBroadcastManager.sendBroadcast(intent);		
	}

	/**
	 * @return the mCurrentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	/**
	 * @return true if we're currently expanding the playlist 
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so it works without a reference to the service and still
		// returns the last written status after the service has stopped.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if we're currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Both checks read one stored status, so the result reflects a single read rather than two
		// that could differ.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if we're currently saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Same single read of the persisted status, checked against SAVING and EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
