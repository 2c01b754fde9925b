package com.mivorio.dev614087.app1005583;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the playlist that the screen's playlist manager loads, or builds from the track arrays and
 * saves when nothing is saved yet, and shows a track's info from its row's menu. Audio565181 and
 * Audio565186 differ only in what the hooks below give.
 */
public abstract class TrackInfoListActivity extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.";

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private final Handler handler = new Handler();

    /**
     * Dialog 2 shows these; the AudioList* or AudioDetail* classes and showTrackInfo fill
     * them. infoGenre is shown in the layout's third field, infoDetails (the stream's figures) in
     * its stream field.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDetails;
    String infoDescription;

    /**
     * The URL of the stream whose statistics page failed for good (ERROR_FORMAT or
     * ERROR_NO_STATISTICS): it is not asked again.
     */
    String lastBadUrl;

    private AudioItem infoItem;
    private MetadataTask infoTask;
    private View infoView;

    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getManagerPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                playlist = getCurrentPlaylist();
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new PlaylistAdapter(TrackInfoListActivity.this, TrackInfoListActivity.this, TrackInfoListActivity.this, playlist, getRowLayoutResId()));
                } else {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing saved yet: the manager builds the playlist from the arrays and saves it.
                expandPlaylist();
            }
        }
    }

    /**
     * What each screen gives: its own manager (whose statics these reach) and action prefix, e.g.
     * "com.mivorio.dev614087.app1005583.Audio565181.PlaylistManager.", and its file, key, arrays,
     * row layout and title.
     */
    abstract String getManagerPrefix();

    abstract Class<?> getManagerClass();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    abstract String getPlaylistFilename();

    abstract String getPlaylistKey();

    abstract int getFilesResId();

    abstract int getTitlesResId();

    abstract int getDescriptionsResId();

    abstract int getTrackTypesResId();

    abstract int getRowLayoutResId();

    abstract int getTitleResId();

    /**
     * The screen's own AudioList* or AudioDetail* classes, which take it as their owner.
     */
    abstract Runnable createInfoErrorTask();

    abstract Runnable createFallbackTask(AudioItem item);

    abstract RemoteMetadataTask.Callback createLoadCallback(AudioItem item);

    abstract TrackInfoCallback createMetadataCallback(AudioItem item);

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_list_screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getTitleResId());

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = getManagerPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);

        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Cancelled so no result opens a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    /**
     * The manager expands the playlist it holds, so it is first given an empty one with this
     * screen's key and id.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = getPlaylistKey();
        builder.id = getClass().getName();
        setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", getFilesResId());
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", getTitlesResId());
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", getDescriptionsResId());
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", getTrackTypesResId());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // This screen has no player; a row's menu gives its track info.
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int viewId) {
        // viewId is the track index, which the menu item carries as its id.
        if (playlist != null && playlist.hasIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            int trackIndex = item.getItemId();
            infoItem = (playlist != null && playlist.hasIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for infoItem.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) infoView.findViewById(R.id.year_heading)).setText(R.string.genre);
                return new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, so no result opens dialog 2 later.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                        }
                        infoItem = null;
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is made when dialog 2 is first shown, after the fields were bound.
            if (showingTrackInfo) {
                bindTrackInfo();
            }
        } else if (id == 3) {
            // Dialog 3 is still being shown here, so the runnables that remove it are posted.
            final AudioItem item = infoItem;
            if (item == null) {
                handler.post(createInfoErrorTask());
            } else if (item.stream.isLive()) {
                if (item.uri.equals(lastBadUrl)) {
                    // This stream's statistics page failed for good: its info shows without it.
                    showTrackInfo(item, StreamMetadata.empty());
                } else {
                    RemoteMetadataTask task = new RemoteMetadataTask(createLoadCallback(item));
                    infoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(createMetadataCallback(item));
                infoTask = task;
                try {
                    // An asset track is a path under the playlist's folder, e.g. "Audio565181/a.wav".
                    String folder = playlist.folder;
                    task.execute(getAssets().openFd((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    infoItem = null;
                    handler.post(createFallbackTask(item));
                }
            } else {
                FileMetadataTask task = new FileMetadataTask(createMetadataCallback(item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a live stream's info with its server's figures, or without them for
     * StreamMetadata.empty(). Posted, since it may be called while dialog 3 is being shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                clearTrackInfo();
                infoTitle = item.title;
                infoDetails = "";
                if (metadata != StreamMetadata.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // A stream's current title follows the track title after a blank line.
                    if (metadata.getName().length() > 0) {
                        infoTitle = item.title + lineSeparator + lineSeparator + metadata.getName();
                    }
                    infoDetails = getString(metadata.online ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoDescription = item.description;
                bindTrackInfo();
                showingTrackInfo = true;
                prepareTrackInfo();
                showDialog(2);
            }
        });
    }

    /**
     * Ends the fetch and clears the fields left from an earlier track.
     */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
        infoTitle = null;
        infoArtist = null;
        infoAlbum = null;
        infoGenre = null;
        infoDetails = null;
        infoDescription = null;
    }

    /**
     * Dialog 2 is kept between tracks, so it is scrolled back to its top.
     */
    void prepareTrackInfo() {
        if (infoView != null) {
            infoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Puts the fields into dialog 2's view, once it exists; an empty field hides its heading, line
     * and text.
     */
    void bindTrackInfo() {
        if (infoView == null) {
            return;
        }
        ((TextView) infoView.findViewById(R.id.title_text)).setText((infoTitle == null || infoTitle.length() == 0) ? getString(R.string.track_has_no_title) : infoTitle);
        bindField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        bindField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        bindField(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
        bindField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoDetails);
        bindField(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }

    private void bindField(int headingId, int lineId, int textId, String value) {
        int visibility = (value == null || value.length() == 0) ? View.GONE : View.VISIBLE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) infoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}
