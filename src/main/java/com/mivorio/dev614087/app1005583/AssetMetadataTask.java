package com.mivorio.dev614087.app1005583;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track. execute(descriptor) with the descriptor from
 * AssetManager.openFd, which the task closes; the callback gets null when the track cannot be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor afd = descriptors[0];
        return readTrackInfo(new DataSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // An asset is a slice of the APK, so the retriever is given its offset and length.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        }, afd);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
