package com.mivorio.dev614087.app1005583;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread. The info is
 * null when the track could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
