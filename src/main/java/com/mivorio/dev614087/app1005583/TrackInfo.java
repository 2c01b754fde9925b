package com.mivorio.dev614087.app1005583;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or file track. A tag the track does not have is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the retriever's data source, which must be set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
