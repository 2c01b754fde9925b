package com.mivorio.dev614087.app1005583;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

/**
 * The common type of the track info tasks, so a screen keeps the running one in one field and can
 * cancel it. Each task reads in the background and reports to its callback in onPostExecute, on
 * the main thread; a cancelled task reports nothing.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Gives the retriever the track to read: the one step the tag-reading tasks differ in.
     */
    protected interface DataSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Reads the tags of the source's track, or null when it cannot be read. The retriever is
     * released and then closeAfter (when not null) closed, whatever the result.
     */
    protected static TrackInfo readTrackInfo(DataSource source, Closeable closeAfter) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a missing or unreadable file.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                if (closeAfter != null) {
                    closeAfter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
