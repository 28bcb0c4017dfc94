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
 * IntentService that loads, expands and saves the shared current playlist on one worker thread,
 * one intent at a time. Results go out as local broadcasts. Each status change is also committed
 * to shared preferences, so the static queries can read it without a service instance.
 */
public class PlaylistManager
		extends
			IntentService {
	private final static String ACTION_PREFIX = "com.lordenia.songs.Audioplayer_1583596176_4d49a7ad76.PlaylistManager.";
	private final static String ACTION_LOAD 
			= ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND 
			= ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE 
			= ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL
			= ACTION_PREFIX + "action.CANCEL";
	private final static String EXTRA_PREFIX 
			= "com.lordenia.songs.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME 
			= EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_FILES_RES_ID 
			= EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID 
			= EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID 
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID 
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID 
			= EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS 
			= EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING 
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String ACTION_BROADCAST_PREFIX 
			= ACTION_PREFIX + "broadcast.";
	private final static String ACTION_BROADCAST_PLAYLIST_LOADED 
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED 
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED 
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED 
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String ACTION_BROADCAST_ERROR 
			= ACTION_BROADCAST_PREFIX + "ERROR";
	private final static String PREFERENCES_PREFIX 
			= "com.lordenia.songs.Audioplayer_1583596176_4d49a7ad76.PlaylistManager";
    private final static String KEY_STATUS 
    		= "STATUS";
	/**
	 * This is worked out in int arithmetic: 1000*60*60*24 = 86,400,000, which fits in an int. A
	 * span of 25 days or more (2,160,000,000) would overflow before widening to long.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS
			= 1000*60*60*24;//1 day
	private static Playlist sCurrentPlaylist;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile boolean mCancelled;
	private volatile PlaylistStatus mStatus
		= PlaylistStatus.UNKNOWN;
	//================
	// Constructor.
	//================
	public PlaylistManager() {
		// The IntentService worker thread takes this name.
		super("Audioplayer_1583596176_4d49a7ad76_PlaylistManager");
	}//end constructor
	//================
	// Perform action.
	//================
	//The max age in milliseconds, if non-zero, is compared against the 
	//age of the file; 0 disables the check.
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				PlaylistManager.class);
		i.putExtra(PlaylistManager.EXTRA_FILENAME, 
				filename);
		// A value of 0 turns the age check off, so loads started from this intent never end as
		// STALE.
		i.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return i;
	}//end method
	//================
	// Perform action.
	//================
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			PlaylistStatus status;
			// The FileNotFoundException catch must stay ahead of the IOException catch; as a
			// subclass it would otherwise be unreachable and would not compile.
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				// A failed read ends as ERROR_LOADING. A cancelled read returns null without setting a
				// status; the caller reports it as CANCELLED_LOADING.
				if (mLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}//end if
				if (!(mLoader.isCancelled() || mLoader.isFailed())) {              
					long rawfileLastModifiedMillisecs 
							= mLoader.timestamp;
					// Example: with a max age of 86,400,000 and a file modified 2 days ago, the
					// age is 172,800,000 and the load ends as STALE. A negative age means the
					// modification time is after now.
					long rawfileAgeMillisecs 
							= (now - rawfileLastModifiedMillisecs);
					//The file is too old or dated in the future.
					if ((maxAgeMillisecs > 0) && ((rawfileAgeMillisecs < 0) 
							|| (rawfileAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}//end if
					playlist = mLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}//end if
				return playlist;
			}//end try
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}//end catch
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}//end catch
			setStatus(status);
		}//end if
		return playlist;
	}//end method
	//================
	// Getter method.
	//================
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences(
				PlaylistManager.PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		// This reads the persisted status, not mStatus, so it works from any component without a
		// service instance.
		if ((sharedPrefs != null) && sharedPrefs.contains(PlaylistManager.KEY_STATUS)) {
			// valueOf throws IllegalArgumentException unless the stored text is an exact constant
			// name; setStatus only ever writes status.name().
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
					PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}//end if
		return status;
	}//end method
	//================
	// Getter method.
	//================
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}//end method
	//================
	// Setter method.
	//================
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}//end method
	//================
	// Perform action.
	//================
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) 
				&& (filename != null) 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) { 
				return; 
			}//end if
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
                // Returning here skips the error path; only an IOException from write falls
                // through to it.
                return;
			}//end try
			catch (IOException e) {
				e.printStackTrace();
			}//end catch
		}//end if
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//end method
	//================
	// Setter method.
	//================
	private void setStatus(PlaylistStatus status) {
		// Keeps the in-memory status, used by broadcastError and onDestroy, in step with the
		// persisted copy read by getStatus.
		mStatus = status;
		saveStatus(KEY_STATUS, status);
	}//end method
	//================
	// Perform action.
	//================
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		String action = ACTION_BROADCAST_PLAYLIST_SAVED;
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(i);
	}//end method
	//================
	// Perform action.
	//================
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PlaylistManager.PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}//end if
		}//end if
	}//end method
	//================
	// Perform action.
	//================
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		String action = ACTION_BROADCAST_ERROR;
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries mStatus, so callers must call setStatus first; every caller here
		// does.
		i.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}//end if
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}//end if
		mBroadcastManager.sendBroadcast(i);
	}//end method
	//================
	// Getter method.
	//================
	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}//end method
	//================
	// Getter method.
	//================
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}//end method
	//================
	// Getter method.
	//================
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}//end method
	//================
	// Getter method.
	//================
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}//end method
	//================
	// Override method.
	//================
	@Override
	public void onCreate() { 
		//Called by the system when the service is first created. Do 
		//not call this method directly. If the service is already 
		//running, this method is not called.
		super.onCreate();
		// This must be set before any intent is handled, because every broadcast goes through it.
		mBroadcastManager 
			= LocalBroadcastManager.getInstance(this);
	}//end method
	//================
	// Override method.
	//================
	@Override
	public void onDestroy() { 
		//Called by the system to notify a service that it is no longer 
		//used and is being removed. The service should clean up any 
		//resources it holds (threads, registered receivers, etc.) at 
		//this point. Upon return, there will be no more calls in to this 
		//Service object and it is effectively dead. Do not call this 
		//method directly.
		if ((mStatus != PlaylistStatus.SAVING)
				&& (mLoader != null)
				&& (mLoader.isPending() 
						|| mLoader.isRunning())) {
			//Interrupt reading from or writing to the file.
			mLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}//end if
		// Only an expander that is still running or pending is cancelled.
		if ((mExpander != null)
				&& (mExpander.isRunning() 
						|| mExpander.isPending())) {
			mExpander.cancel();
		}//end if
		super.onDestroy();
	}//end method
	//================
	// Override method.
	//================
	@Override 
	protected void onHandleIntent(Intent intent) {
		//If all start requests are handled, the service terminates 
		//itself.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an empty filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename 
					= intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs 
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}//end if
				else {
					Playlist playlist = loadPlaylist(filename, 
							maxAgeMillisecs);
					// Any of the three cancel flags turns the result into CANCELLED_LOADING, even
					// when a playlist was read.
					if (mCancelled
							|| ((mLoader != null) && mLoader.isCancelled())
							|| ((mExpander != null) && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}//end if
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							String broadcastAction 
								= PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED;
							i.setAction(broadcastAction);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before broadcasting, so receivers that call
							// getCurrentPlaylist get the new one.
							sCurrentPlaylist = playlist;
							i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
							i.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							mBroadcastManager.sendBroadcast(i);
						}//end if
					}//end else
					else {
						Intent i = new Intent();
						String broadcastAction = PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
						i.setAction(broadcastAction);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(PlaylistManager.EXTRA_STATUS, mStatus.name());
						i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(i);
					}//else
				}//end else
			}//end if
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = sCurrentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//end if
				else {
					// The id is captured before expansion, so error broadcasts carry the id of the
					// playlist being expanded.
					String playlistId = currentPlaylist.id;
					boolean saveAfterExpanding = false;
					String filename = null;
					Playlist playlist = null;
					// All four resource IDs are required. The default 0 is never a valid resource
					// ID, and getStringArray throws Resources.NotFoundException for it.
					int filesResId 
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId 
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId 
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId 
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename 
						= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then ends as ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false)) {
						saveAfterExpanding = true;
					}//end if
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}//end if
					else {
						Resources res = getResources();
						if (res != null) {
							mExpander 
								= new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (mExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								mExpander.description = currentPlaylist.description;
								mExpander.artwork = currentPlaylist.artwork;
								mExpander.author = currentPlaylist.author;
								mExpander.genre = currentPlaylist.genre;
								mExpander.addTracks(files, titles, descriptions, trackTypes);
								//Build the expanded playlist, a new object.
								playlist = mExpander.build();
							}//end if
						}//end if
					}//end else
					if ((mExpander != null) && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}//end if
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded copy; sCurrentPlaylist is replaced with
						// it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							String broadcastAction 
									= PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED;
							i.setAction(broadcastAction);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = playlist;
							i.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(i);
						}//end if
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}//end if
					}//end if else
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}//end else
				}//end else
			}//end else if
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(sCurrentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}//end else if
			else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand().
			}//end else if
		}//end if
	}//end method
	//================
	// Override method.
	//================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//The system calls this method when another component, such 
		//as an activity, requests that the service be started, by 
		//calling startService().
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread ahead of the queue, so a cancel reaches a load or
			// expansion already running on the worker thread. The flag is never cleared and holds
			// for the rest of this service instance.
			mCancelled = true;
			if (mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}//end if
			if (mExpander != null) {
				mExpander.cancel();
			}//end if
			stopSelf();
		}//end if
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}//end method
}//end class
