/*
 * Runs playlist load, expand, save and cancel requests as a queued background service and reports
 * each outcome through in-app local broadcasts. Requests arrive as intents, and onHandleIntent
 * handles them one at a time on the worker thread. Meanwhile onStartCommand catches cancel
 * requests on the main thread, so they take effect before the queue reaches them. Progress is
 * recorded as a PlaylistStatus both in a field and in private shared preferences, and the static
 * status helpers read only the stored copy. The last loaded or expanded playlist is kept in a
 * static field that expand and save then act on.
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

/**
 * IntentService gives one worker thread and a queue, so intents passed to startService are handled
 * in order, and the service stops itself once the queue is empty.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1583596154_1d2f9dd230_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, while the extra keys below use a
	 * shorter fixed prefix and cannot be rebuilt from this constant.
	 */
	public static final String PACKAGE_PREFIX = "com.lordenia.songs.Audioplayer_1583596154_1d2f9dd230";
	
	public static final String ACTION_LOAD = PACKAGE_PREFIX + ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + ".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".PlaylistManager.action.CANCEL";
	
	/**
	 * Results go out through LocalBroadcastManager, so only receivers registered in this process
	 * get them, and each carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX + ".PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a long; a value of 0 or less accepts a saved playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.lordenia.songs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This preferences file holds the status under the STATUS key, so other components can read it
	 * after this instance is gone.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + ".PlaylistManager";
	private static final String PROPERTY_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Kept static so it outlives any one service instance; LOAD and EXPAND replace it on success,
	 * and SAVE writes whatever it holds at that time.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1583596154_1d2f9dd230_PlaylistManager() {
		super("Audioplayer_1583596154_1d2f9dd230_PlaylistManager");
	}
	
	static Intent newLoadIntent(Context context, String filename) {
		// The action string equals ACTION_LOAD, and a max age of 0 makes loadPlaylist accept any
		// timestamp, so this intent never yields STALE.
		Intent intent = new Intent(PACKAGE_PREFIX + ".PlaylistManager.action.LOAD", null, context, Audioplayer_1583596154_1d2f9dd230_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the load is stale, missing, failed or cancelled. FRESH is set only on
	 * success. A failure without an exception is ERROR_LOADING; a cancel leaves LOADING. Example:
	 * t1=10000, timestamp=4000 and max age 5000 give an age of 6000, which is STALE. A timestamp
	 * later than t1 is also STALE unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxageMilliSeconds) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		
		if (loader != null) {
		
			// Stays null when loading was cancelled
			PlaylistStatus status = null;
			
			// The loader is published before loading starts, so a cancel arriving on the main
			// thread can mark it CANCELLED while it runs.
			this.storage = loader;
	
			try {
				// The time is taken before loading, so the load itself does not count toward the
				// age.
				long t1 = System.currentTimeMillis();
				
				this.storage.load(this, filename);
				if (storage.isFailed()) status = PlaylistStatus.ERROR_LOADING;
				
				if (storage.isCancelled() == false && storage.isFailed() == false) {
			
					long t2 = storage.timestamp;
					
					long ageMilliSeconds = t1 - t2;
					
					// Example: the default max age of 86,400,000 ms and a file written 7,200,000
					// ms before t1 give an age of 7,200,000, so the playlist is taken and the
					// status becomes FRESH.
					if ((maxageMilliSeconds <= 0) || (ageMilliSeconds >= 0 && ageMilliSeconds <= maxageMilliSeconds)) {
						playlist = this.storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException ignore) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			if (status != null) {
				setStatus(status);
			}
		}
		
		return playlist;
	}

	// Reads the status persisted by the service
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored, and valueOf throws
		// IllegalArgumentException if the stored text names no PlaylistStatus constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PROPERTY_PLAYLIST_MANAGER_STATUS)) {
				String statusString = sharedPreferences.getString(PROPERTY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return result;
	}
	
	public static String getPackagePrefix() {
		// Unlike PACKAGE_PREFIX, this ends with a dot after PlaylistManager, ready for an action
		// or broadcast suffix.
		return PACKAGE_PREFIX + ".PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// A null playlist, such as a SAVE before any load, or a null or empty filename skips
		// saving and falls through to ERROR_SAVING.
		if (playlist != null && filename != null && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
		
			Playlist.PlaylistLoader storage = new Playlist.PlaylistLoader(playlist);
			
			this.storage = storage;
			
			if (storage == null) return;
			
			try {
				storage.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				broadcastSaved(filename);
			} catch (IOException e) {
	    		e.printStackTrace();
			}
		}
		
		// This is also reached when save throws IOException; the error broadcast then carries
		// ERROR_SAVING and the filename when it is not null.
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcast extras, while the stored copy feeds the static status
		// helpers.
		this.status = status;
		persistStatus(PROPERTY_PLAYLIST_MANAGER_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences == null) return;

		SharedPreferences.Editor edit = sharedPreferences.edit();
		
		if (edit == null) return;
		
		edit.putString(key, status.name());
		// commit writes synchronously, so readStatus sees the new status as soon as this returns.
		edit.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current field value, so setStatus must run before this call for the extra
		// to name the failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * It reads the stored status rather than the field, so any context can ask without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcaster is created before any intent reaches onHandleIntent, and every broadcast
		// method relies on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in use while the status is SAVING is left untouched, so a save under way is not
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	         if (ACTION_LOAD.equals(action)) {
	        	 // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
	        	 // load.
	        	 setStatus(PlaylistStatus.LOADING);
	        	 String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	 // A missing extra means one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
	        	 long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
	        	 if (filename == null || "".equals(filename)) {
	        		 setStatus(PlaylistStatus.ERROR_LOADING);
	        		 broadcastError(filename, null);
	        	 } else {
		        	 Playlist loaded = loadPlaylist(filename, milliseconds);
		        	 // Cancellation is checked before the result, so a cancel wins even when
		        	 // loadPlaylist returned a playlist.
		        	 if (cancelled == true || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
		        		 setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		 broadcastError(filename, null);
		        	 } else {
		        		 if (loaded == null) {
		        			 Intent notloaded = new Intent();
		        			 notloaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		        			 notloaded.addCategory(Intent.CATEGORY_DEFAULT);
		        			 // Here status is STALE, NOT_FOUND or ERROR_LOADING.
		        			 notloaded.putExtra(EXTRA_STATUS, status.name());
		        			 notloaded.putExtra(EXTRA_FILENAME, filename);
		        			 broadcaster.sendBroadcast(notloaded);
		        		 } else {
		        			 if (loaded != null) {
		        				 Intent intentLoaded = new Intent();
		        				 intentLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		        				 intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		        				 // The playlist is stored before the broadcast, so receivers
		        				 // calling getCurrentPlaylist get this one.
		        				 currentPlaylist = loaded;
		        				 intentLoaded.putExtra(EXTRA_FILENAME, filename);
		        				 intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		        				 broadcaster.sendBroadcast(intentLoaded);
		        			 }
		        		 }
		        	 }
	        	 }
	         } else if (ACTION_EXPAND.equals(action)) {
	        	 setStatus(PlaylistStatus.EXPANDING);
	        	 Playlist loaded = currentPlaylist;
	        	 String playlistId = null;
	        	 if (loaded != null) {
	        		 playlistId = loaded.id;
	        		 Resources resources = null;
	        		 // Resource ids default to 0 when absent, and the four arrays are passed to
	        		 // addTracks in this same order.
	        		 int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		 int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		 int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		 int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		 String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		 boolean saveAfterExpanding = false;
	        		 
	        		 // Only an empty filename turns saving off here; a null one leaves the extra
	        		 // in effect, and savePlaylist then reports ERROR_SAVING.
	        		 if ("".equals(filename) == false) {
	        			 saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		 }
	        		 
	        		 Playlist expanded = null;
	        		 // This flag is set by an earlier cancel from onStartCommand, and the error
	        		 // broadcast carries the id and no filename.
	        		 if (cancelled) {
	        			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			 broadcastError(null, loaded.id);
	        			 return;
	        		 } else if (loaded != null && (resources = getResources()) != null) {
	        			 // The expander is assigned to the field before use, so onStartCommand or
	        			 // onDestroy can cancel it mid-build.
	        			 expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
	        			 if (expander != null) {
		        			 String[] files = resources.getStringArray(filesResourceId);
		        			 String[] titles = resources.getStringArray(titlesResourceId);
		        			 String[] descriptions = resources.getStringArray(descriptionsResourceId);
		        			 String[] types = resources.getStringArray(trackTypesResourceId);
		            		 // Metadata is copied from the loaded playlist; only the tracks come
		            		 // from the resource arrays.
		            		 expander.description = loaded.description;
		            		 expander.genre = loaded.genre;
		            		 expander.author = loaded.author;
		            		 expander.artwork = loaded.artwork;
		            		 expanded = expander.addTracks(files, titles, descriptions, types).build();
	        			 }
	        		 }
	        		 // A cancel during building takes precedence over both a null and a built
	        		 // result.
	        		 if (expander != null && expander.isCancelled()) {
	        			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			 broadcastError(null, playlistId);
	        		 } else if (expanded == null) {
		        		 setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		 broadcastError(null, playlistId);
	        		 } else {
	             		// EXPANDED is stored before any save, so with saveAfterExpanding the
	             		// status then moves on to SAVING and then SAVED or ERROR_SAVING.
	             		setStatus(PlaylistStatus.EXPANDED);
	        			 AudioService.onPlaylistExpanded(expanded);
	        			 
	        			 if (expanded != null) {
	        				 Intent intentLoaded = new Intent();
	        				 intentLoaded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        				 intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        				 currentPlaylist = expanded;
	        				 intentLoaded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	        				 broadcaster.sendBroadcast(intentLoaded);
	        			 }

	        			 if (saveAfterExpanding) savePlaylist(expanded, filename);
	        		 }
	        	 } else {
            		// No playlist was loaded yet, so there is nothing to expand and the error
            		// carries no id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
	        	 }
	         } else if (ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again when its inputs are valid; this earlier write
	            // covers the case where they are not, which then ends as ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));    
	         } else if (ACTION_CANCEL.equals(action)) {
	        	 // Cancelling is handled in onStartCommand
	         }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running loader or expander instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which repeats the cancel for anything still pending
				// or running.
				stopSelf();
			}
		}
		
		// Cancel intents are passed on too, so they are also queued and reach onHandleIntent,
		// where they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
