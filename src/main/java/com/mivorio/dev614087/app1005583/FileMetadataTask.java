package com.mivorio.dev614087.app1005583;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a local audio file. execute(path) with the file's absolute path; the callback
 * gets null when the file cannot be read.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        return readTrackInfo(new DataSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                retriever.setDataSource(paths[0]);
            }
        }, null);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
