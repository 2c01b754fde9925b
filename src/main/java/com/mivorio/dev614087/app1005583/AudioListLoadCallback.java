package com.mivorio.dev614087.app1005583;

/**
 * Forwards the track load result for one item to the listing activity.
 */
final class AudioListLoadCallback implements TrackListener.Callback {

    final Audio565181 audio;
    final AudioItem item;

    AudioListLoadCallback(final Audio565181 audio1, final AudioItem audioItem) {
        audio = audio1;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final AudioData data) {
        Audio565181.access$3300(audio, item, data);
    }

    @Override
    public final void onStatus(final String message, final int resCode) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        switch (resCode) {
            case -3:
            case -1:
                audio.statusMessage = message;
                break;
        }
    }
}
