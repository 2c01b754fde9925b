package com.mivorio.dev614087.app1005583;

/**
 * Forwards the track load result for one item to the listing activity.
 */
final class AudioListLoadCallback implements RemoteMetadataTask.Callback {

    final Audio565181 audio;
    final AudioItem item;

    AudioListLoadCallback(final Audio565181 audio, final AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onFailure(final String streamUrl, final int errorCode) {
        // Only these two codes store the URL; every other code may pass, so is not stored.
        switch (errorCode) {
            case RemoteMetadataTask.ERROR_FORMAT:
            case RemoteMetadataTask.ERROR_NO_STATISTICS:
                audio.lastBadUrl = streamUrl;
                break;
        }
        // Every failure ends the fetch: the progress dialog closes with the toast.
        audio.clearTrackInfo();
        new AudioListInfoErrorTask(audio).run();
    }
}
