/*
 * Playlist and cache both flow through broadcasts. onCreate registers for the manager's playlist
 * broadcasts, binds AudioCacheService and starts the manager's load. PLAYLIST_NOT_LOADED leads to
 * expandPlaylist, while LOADED or EXPANDED shows getCurrentPlaylist. A tap on a file track shows a
 * progress dialog while Downloader fetches the file. handleDownloadResult then reads the tags and
 * posts the info callback or the error callback to the UI thread, and these fill the info fields
 * and show the info dialog. A long press goes to the bound cache service, whose answers are heard
 * only between onResume and onPause.
 */
package com.lordenia.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio-player screen that every Audioplayer_&lt;id&gt; screen extends: its playlist in a column
 * grid, track info on a tap and the offline cache on a long press. A screen gives its manager's
 * static calls, its four playlist arrays and its own four track-info callbacks; the callbacks
 * AudioplayerActivity_DownloadListenerImpl, _InfoCallbackImpl, _RefreshRunnable and _ToastRunnable
 * and the fields below serve the screens that have none of their own.
 */
public abstract class AudioplayerActivity extends Activity {

    /**
     * Keys of the EXPAND extras; they are the same for every screen, unlike the screen's action
     * prefix.
     */
    private static final String EXTRA_PREFIX = "com.lordenia.songs.PlaylistManager.extra.";
    /**
     * Cache answers use one prefix for all screens, which is why only the resumed screen listens
     * to them.
     */
    private static final String CACHE_PREFIX = "com.lordenia.songs.AudioCache.broadcast.";

    /**
     * Written by the default download listener from certain error statuses.
     */
    String lastErrorMessage;
    /**
     * Filled by the info callbacks before applyTrackInfo joins them into the dialog text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;

    /** Dialog 2's text, composed by the screen's applyTrackInfo or its named equivalent. */
    String infoDialogText = "";

    /**
     * The running tag fetch, or null. The progress dialog's cancel stops it, and so does
     * onDestroy; resetTrackInfoRequest only forgets it.
     */
    private Downloader downloader;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Registered from onCreate to onDestroy, so the answer to the load started in onCreate is not
     * missed while the screen is paused.
     */
    private final Receiver receiver = new Receiver();
    /** The cache's answers, received only while the screen is in front. */
    private final Receiver cacheReceiver = new Receiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    /**
     * Null until the connection is made and after it is lost; toggleCached does nothing while it
     * is null.
     */
    AudioCacheService cacheService;

    /** The manager's load intent for the playlist file. */
    protected abstract Intent createLoadIntent(String filename);

    /** The prefix of the manager's actions and broadcasts, ending with a dot. */
    protected abstract String getActionPrefix();

    protected abstract Class<?> getManagerClass();

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /** The ids of the files, titles, descriptions and track types arrays, in that order. */
    protected abstract int[] getPlaylistArrays();

    /**
     * The four create methods are a screen's hooks. Each call makes a new object bound to this
     * activity and, except for the error one, to the tapped item.
     */
    protected Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioplayerActivity_DownloadListenerImpl(this, item);
    }

    protected InfoCallback createInfoCallback(AudioItem item) {
        return new AudioplayerActivity_InfoCallbackImpl(this, item);
    }

    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioplayerActivity_RefreshRunnable(this, item);
    }

    protected Runnable createErrorRunnable() {
        return new AudioplayerActivity_ToastRunnable(this);
    }

    String getPlaylistFileName() {
        // A screen class Audioplayer_7 gets "Audioplayer_7.playlist" here and
        // "Audioplayer_7.cache" below, so every screen has files of its own.
        return getClass().getSimpleName() + ".playlist";
    }

    String getCacheFileName() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        String prefix = getActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Binding is asynchronous; cacheService stays null until CacheConnection is told.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Started after the receiver is registered, so the manager's answer cannot arrive before
        // anyone listens.
        startService(createLoadIntent(getPlaylistFileName()));
    }

    /** The screen in front owns the cache: its own cache file, and only it shows the answers. */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CACHE_PREFIX + "DOWNLOADED");
        filter.addAction(CACHE_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(CACHE_PREFIX + "DELETED");
        filter.addAction(CACHE_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, filter);
        // When the binding is not done yet, onServiceConnected makes the switch instead.
        if (cacheService != null)
            cacheService.switchToFile(getCacheFileName());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: the playlist receiver, the binding and any running tag fetch.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        if (downloader != null)
            downloader.cancel();
        super.onDestroy();
    }

    final void showPlaylist(Playlist playlist) {
        // A null playlist shows an empty list; otherwise the adapter shows the playlist's own
        // list, not a copy.
        adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        adapter.notifyDataSetChanged();
    }

    /** First run: the manager found no playlist file, so the screen's arrays are expanded. */
    final void expandPlaylist() {
        String name = getClass().getSimpleName();
        // The current playlist is replaced by an empty one named after the screen before the
        // manager is asked to expand.
        setCurrentPlaylist(new Playlist(name, name));
        int[] arrays = getPlaylistArrays();
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this,
                getManagerClass());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName());
        // The manager is asked to save the expanded playlist to getPlaylistFileName(), the file
        // that onCreate loads.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** A stream has no file to read, anything else is fetched and its tags read. */
    final void showTrackInfo(AudioItem item) {
        // Calling equals on the constant means a null trackType is treated as a file.
        if (AudioItem.TYPE_STREAM.equals(item.trackType)) {
            createNoInfoRunnable(item).run();
            return;
        }
        // The progress dialog comes first, so that cancelling it can stop this fetch.
        showDialog(3);
        downloader = new Downloader(item.path, createDownloadListener(item));
        downloader.start();
    }

    /** A long press downloads a track, cancels its download or deletes it from the cache. */
    final void toggleCached(AudioItem item) {
        if (cacheService == null)
            return;
        // One long press does one step, checked in this order: a complete track is deleted, a
        // pending download is cancelled, and anything else is downloaded.
        if (cacheService.isComplete(item.path))
            cacheService.deleteCache(item.path);
        else if (cacheService.isDownloadPending(item.path))
            cacheService.cancelDownload(item.path);
        else
            cacheService.downloadFile(item.path);
    }

    /**
     * Runs on the fetching thread: reads the tags from the fetched bytes and hands them to the
     * screen's info callback, or runs its error callback when the fetch or the read failed.
     */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // The error callback is the default. It is replaced only when data arrived and its tags
        // parsed, so a file without tags still gets the info callback, with null info.
        Runnable done = createErrorRunnable();
        if (result.data != null) {
            try {
                done = new InfoDelivery(createInfoCallback(item), readTrackInfo(result.data));
            } catch (UnsupportedTagException | InvalidDataException e) {
                // The error callback tells the user.
            }
        }
        // The callbacks touch dialogs and views, so they run on the UI thread.
        runOnUiThread(done);
    }

    /** The ID3v2 tag, else the ID3v1 tag at the end; null when the file has neither. */
    static TrackInfo readTrackInfo(byte[] data)
            throws UnsupportedTagException, InvalidDataException {
        // ID3v2 tags of mp3agic also implement ID3v1, so one variable holds either kind.
        ID3v1 tag;
        try {
            tag = ID3v2TagFactory.createTag(data);
        } catch (NoSuchTagException e) {
            // An ID3v1 tag is the last 128 bytes. For 1000 bytes of data those are bytes 872 to
            // 999, and shorter data cannot hold one.
            if (data.length < 128)
                return null;
            try {
                tag = new ID3v1Tag(Arrays.copyOfRange(data, data.length - 128, data.length));
            } catch (NoSuchTagException e1) {
                return null;
            }
        }
        TrackInfo info = new TrackInfo();
        info.title = tag.getTitle();
        info.artist = tag.getArtist();
        info.album = tag.getAlbum();
        info.year = tag.getYear();
        info.genre = tag.getGenreDescription();
        info.comment = tag.getComment();
        return info;
    }

    /** The fetch is over. */
    void resetTrackInfoRequest() {
        // Only forgets the fetch; it does not cancel it.
        downloader = null;
    }

    /** Dialog 2 is made anew, with the text of the track now shown. */
    void prepareTrackDialog() {
        // showDialog reuses a dialog made earlier with the same id, so removing it makes
        // onCreateDialog build it again with the current infoDialogText.
        removeDialog(2);
    }

    /** Dialog 2's text from the info fields; a screen with fields of its own composes its own. */
    void applyTrackInfo() {
        infoDialogText = joinLines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment,
                infoDescription);
    }

    /** The fields that are set, one a line. */
    static String joinLines(String... fields) {
        // For "Song", null, "" and "2001" the result is "Song", a newline and "2001"; with no
        // field set it is the empty string.
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field == null || field.isEmpty())
                continue;
            if (text.length() > 0)
                text.append('\n');
            text.append(field);
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The text is read only when the dialog is built, which is why prepareTrackDialog
            // removes the old one first.
            return new AlertDialog.Builder(this).setMessage(infoDialogText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.fetching_track_info));
            // Cancelling the progress dialog stops the fetch and forgets it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (downloader != null)
                        downloader.cancel();
                    resetTrackInfoRequest();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Carries the callback and its info, which may be null, to the UI thread.
     */
    private static final class InfoDelivery implements Runnable {
        private final InfoCallback callback;
        private final TrackInfo info;

        InfoDelivery(InfoCallback callback, TrackInfo info) {
            this.callback = callback;
            this.info = info;
        }

        @Override
        public void run() {
            callback.onTrackInfo(info);
        }
    }

    /**
     * One class serves both receivers; each instance only gets the actions its own filter allows.
     */
    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getActionPrefix();
            // NOT_LOADED also starts with the prefix, so it must be tested before the catch-all
            // for LOADED and EXPANDED.
            if (action.equals(prefix + "broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.startsWith(prefix)) {
                showPlaylist(getCurrentPlaylist());
            } else if (action.equals(CACHE_PREFIX + "DOWNLOADED")) {
                Toast.makeText(context, R.string.track_downloaded, Toast.LENGTH_SHORT).show();
            } else if (action.equals(CACHE_PREFIX + "ALREADY_IN_CACHE")) {
                Toast.makeText(context, R.string.track_already_in_cache, Toast.LENGTH_SHORT).show();
            } else if (action.equals(CACHE_PREFIX + "DELETED")) {
                Toast.makeText(context, R.string.track_deleted, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(intent.getStringExtra("com.lordenia.songs.extra.FILE"))) {
                // An ERROR that names no track (a cache file not there yet) answers no long press.
                String message = intent.getStringExtra("com.lordenia.songs.extra.ERROR_MESSAGE");
                Toast.makeText(context, message != null ? message : getString(R.string.cache_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The switch is repeated here because onResume may run before the binding is done.
            cacheService.switchToFile(getCacheFileName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Replaced whole by showPlaylist, which then redraws the entire list.
         */
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audioplayer_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are reused, so each bind stores the track that the tap and the long press
            // will act on.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            showTrackInfo(item);
        }

        @Override
        public boolean onLongClick(View view) {
            toggleCached(item);
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }
    }
}
