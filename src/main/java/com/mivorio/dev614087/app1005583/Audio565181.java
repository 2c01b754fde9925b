/*
 * Fills in the hooks of TrackInfoListActivity for one screen. Each override returns a constant, a
 * resource ID or a new helper bound to this screen. The playlist accessors pass straight through
 * to the static methods of Audio565181_PlaylistManager. The base class decides when each hook
 * runs, and this class keeps no per-instance state.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Intent;

/**
 * Lists the playlist that Audio565181_PlaylistManager loads, or builds from the track arrays and
 * saves when nothing is saved yet, and shows a track's info from its row's menu.
 */
public class Audio565181 extends TrackInfoListActivity {
    private static final String PLAYLIST_FILENAME = "Audio565181_playlist.json";
    /**
     * Ends in a dot and carries this screen's name, so it differs from the other screens'
     * prefixes.
     */
    private static final String MANAGER_PREFIX = "com.mivorio.dev614087.app1005583.Audio565181.PlaylistManager.";

    @Override
    String getManagerPrefix() {
        return MANAGER_PREFIX;
    }

    @Override
    Class<?> getManagerClass() {
        return Audio565181_PlaylistManager.class;
    }

    /**
     * Goes through the manager's static methods rather than a field here, so every instance of
     * this screen sees the same playlist.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audio565181_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio565181_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio565181_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getPlaylistFilename() {
        return PLAYLIST_FILENAME;
    }

    /**
     * A key of its own, distinct from the playlist file name above.
     */
    @Override
    String getPlaylistKey() {
        return "Audio565181/playlist";
    }

    @Override
    int getFilesResId() {
        return R.array.Audio565181_track_files;
    }

    @Override
    int getTitlesResId() {
        return R.array.Audio565181_track_titles;
    }

    @Override
    int getDescriptionsResId() {
        return R.array.Audio565181_track_descriptions;
    }

    /**
     * The entries are the strings AudioItem.typeOf maps: live, remote, asset or file; any other
     * string counts as remote.
     */
    @Override
    int getTrackTypesResId() {
        return R.array.Audio565181_track_types;
    }

    @Override
    int getRowLayoutResId() {
        return R.layout.audio_list_row_audio565181;
    }

    @Override
    int getTitleResId() {
        return R.string.Audio565181_activity_title;
    }

    /**
     * Each call builds a new helper bound to this screen and, where given, to the item, so a
     * result arriving later still refers to the item it was asked for.
     */
    @Override
    Runnable createInfoErrorTask() {
        return new AudioListInfoErrorTask(this);
    }

    @Override
    Runnable createFallbackTask(AudioItem item) {
        return new AudioListFallbackTask(this, item);
    }

    @Override
    RemoteMetadataTask.Callback createLoadCallback(AudioItem item) {
        return new AudioListLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createMetadataCallback(AudioItem item) {
        return new AudioListMetadataCallback(this, item);
    }
}
