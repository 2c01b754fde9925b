package com.mivorio.dev614087.app1005583;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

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
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a missing or unreadable file.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
