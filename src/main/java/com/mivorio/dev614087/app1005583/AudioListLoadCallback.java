package com.mivorio.dev614087.app1005583;

/**
 * Forwards the track load result for one item to the listing activity.
 */
final class AudioListLoadCallback implements RemoteMetadataTask.Callback {

    final Audio565181 audio;
    final AudioItem item;

    AudioListLoadCallback(final Audio565181 audio1, final AudioItem audioItem) {
        audio = audio1;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onFailure(final String message, final int resCode) {
        // Only codes -3 and -1 store the message; every other code may pass, so is not stored.
        switch (resCode) {
            case -3:
            case -1:
                audio.statusMessage = message;
                break;
        }
        // Every failure ends the fetch: the progress dialog closes with the toast.
        audio.clearTrackInfo();
        new AudioListInfoErrorTask(audio).run();
    }
}
