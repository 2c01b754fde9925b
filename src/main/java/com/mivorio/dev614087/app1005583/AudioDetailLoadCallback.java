package com.mivorio.dev614087.app1005583;

/**
 * Forwards the track load result for one item to the detail activity.
 */
final class AudioDetailLoadCallback implements RemoteMetadataTask.Callback {

    final Audio565186 audio;
    final AudioItem item;

    AudioDetailLoadCallback(final Audio565186 audio1, final AudioItem audioItem) {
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
        new AudioDetailInfoErrorTask(audio).run();
    }
}
