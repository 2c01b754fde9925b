package com.mivorio.dev614087.app1005583;

/**
 * The figures of a stream server's statistics page, as RemoteMetadataTask reads them.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public boolean online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String name = "";

    /**
     * The one instance that stands for "no figures"; callers compare with ==.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The stream's current title, "" when the server gives none.
     */
    public String getName() {
        return name;
    }
}
