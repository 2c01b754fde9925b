/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app1005583;

import android.widget.Toast;

final class AudioListInfoErrorTask implements Runnable {

    final Audio565181 audio;

    AudioListInfoErrorTask(final Audio565181 audioListing) {
        audio = audioListing;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
