/*
 * Fills in the hooks of TrackInfoListActivity for one screen. The playlist accessors go to the
 * static methods of Audio565186_PlaylistManager, and the resource getters name this screen's
 * arrays, row layout and title. The four factories at the end return AudioDetail helpers, where
 * Audio565181 returns AudioList ones. The class keeps no per-instance state.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Intent;

/**
 * Lists the playlist that Audio565186_PlaylistManager loads, or builds from the track arrays and
 * saves when nothing is saved yet, and shows a track's info from its row's menu.
 */
public class Audio565186 extends TrackInfoListActivity {
    private static final String PLAYLIST_FILENAME = "Audio565186_playlist.json";
    /**
     * Ends in a dot and carries this screen's name, so it differs from the other screens'
     * prefixes.
     */
    private static final String MANAGER_PREFIX = "com.mivorio.dev614087.app1005583.Audio565186.PlaylistManager.";

    @Override
    String getManagerPrefix() {
        return MANAGER_PREFIX;
    }

    @Override
    Class<?> getManagerClass() {
        return Audio565186_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Static calls on the manager, so the current playlist is shared by every instance of this
        // screen.
        return Audio565186_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio565186_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio565186_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getPlaylistFilename() {
        return PLAYLIST_FILENAME;
    }

    @Override
    String getPlaylistKey() {
        // A key of its own, distinct from the playlist file name above.
        return "Audio565186/playlist";
    }

    @Override
    int getFilesResId() {
        return R.array.Audio565186_track_files;
    }

    @Override
    int getTitlesResId() {
        return R.array.Audio565186_track_titles;
    }

    @Override
    int getDescriptionsResId() {
        return R.array.Audio565186_track_descriptions;
    }

    /**
     * The entries are the strings AudioItem.typeOf maps: live, remote, asset or file; any other
     * string counts as remote.
     */
    @Override
    int getTrackTypesResId() {
        return R.array.Audio565186_track_types;
    }

    @Override
    int getRowLayoutResId() {
        return R.layout.audio_list_row_audio565186;
    }

    @Override
    int getTitleResId() {
        return R.string.Audio565186_activity_title;
    }

    /**
     * Each factory builds a new helper bound to this screen and, where given, to the item, so a
     * late result still refers to the item it was asked for.
     */
    @Override
    Runnable createInfoErrorTask() {
        return new AudioDetailInfoErrorTask(this);
    }

    @Override
    Runnable createFallbackTask(AudioItem item) {
        return new AudioDetailFallbackTask(this, item);
    }

    @Override
    RemoteMetadataTask.Callback createLoadCallback(AudioItem item) {
        return new AudioDetailLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createMetadataCallback(AudioItem item) {
        return new AudioDetailMetadataCallback(this, item);
    }
}
