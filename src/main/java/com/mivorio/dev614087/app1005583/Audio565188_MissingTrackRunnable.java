/*
 * When track info cannot be fetched, closes dialog 3 and shows a long toast instead of the info
 * dialog.
 */
package com.mivorio.dev614087.app1005583;

import android.widget.Toast;

final class Audio565188_MissingTrackRunnable implements Runnable {

    @Override
	public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Toast's Context, so Audio565188 must be a Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Audio565188 owner;

	Audio565188_MissingTrackRunnable(Audio565188 owner) {
		this.owner = owner;
	}
    
}
